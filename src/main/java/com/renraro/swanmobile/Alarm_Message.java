package com.renraro.swanmobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Alarm passed between components as a Parcelable. It is filled either from an SMS by
 * parseMessage(SMS_Message) or from fields already set by the caller via parseMessage().
 */
public class Alarm_Message implements Parcelable
{
	// Alarm status values
	public enum AlarmStatus { ACCEPTED, AUTO_ACCEPTED, REJECTED, NEW_ALARM, UNKNOWN, TIMEDOUT, FINISHED, WITHDRAWED, REMOTE_ACCEPTED, OFFHOOK, ONHOOK, OFF_UI }
	
	/**
	 * The constructor drops its int, so the codes cannot be read back. DEFAULT and UNKNOWN both
	 * pass 0x00. Only the constant name travels through a parcel.
	 */
	public enum AlarmTypes 
    {		
		DEFAULT(0x00) {},				// Default alarm message	
		INFO_TECH(0x0A){},				// NetwService Med InfoTech		
		REMOTE_ACKNOWLEDGE(0x0B){},		// NetwService Med InfoTech
				
		PRESENCE(0x14){},				// Presence alarm message
		
		PATIENT_CALL(0x1E){},			// Patient call
		PATIENT_CALL_ACK(0x1F){},		//	Patient call acknowledge
		
		ASSISTANCE_CALL(0x28){},		// Assistance call
		
		ASSUALT(0x32){},				// Assualt
		FIRE(0x33){},					// Fire
		
		UNKNOWN(0x00) {};
		
		AlarmTypes(int val){}			
    };	 
	
	// Convert between date string and Date object
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// Alarm flags
	public static final int Navigation = 0;
	public static final int Sound = 1;
	public static final int IsCalled = 2;
	public static final int IsValid = 3;
	public static final int IsOldAlarm = 4;
	public static final int IsTimedOut = 5;
	public static final int IsOnUI = 6;
	public static final int IsViaIP = 7;
	public static final int IsNewFrontAlarm = 8;
	public static final int IsHighAlarm = 9;
	public static final int IsActive = 10;
	/**
	 * Equals IsActive, the last index. Flags is sized 11 to hold indexes 0..10.
	 */
	public static final int SizeOfFlags = 10;
	
	//******** Alarm fields ************//
	
	// Alarm types
	public AlarmTypes Alarm_Type = AlarmTypes.UNKNOWN;	
	public int Command_ID = 0;
	public byte TagSourceRcv = 0x00;
	
	// Alarm fields
	public long Db_Key = 0;
	public int Alarm_ID = 0;	
	public String UniqueID = "";
	public String Costumer_ID = "";
	public String Name = "";
	public String Address = "";
	public String ClientPhoneNumber = "";
	public String ClientPhoneNumber_UI = "";
	public String ClientPhoneNumber_Ext = "";
	public String AlarmDeliveryPhoneNumber = "";
	public String Details = "";	
	public String CancelCode = "0#";
	public String ExtendCode = "1#";
	public int SoundTime = 0;
	public int AlarmTime = 0;
	public int Vibrate = 0;
	public int Alarm_Flags = 0;
	
	// Alarm status
	public AlarmStatus Status = AlarmStatus.UNKNOWN;

	// Alarm time
	public Date ReceivedTime;
	
	// Alarm flags (indexes 0 to IsActive)
	public boolean[] Flags = new boolean[11];
	
	// Simple alarm mode
	public boolean[] Simple_Alarm_Mode = new boolean[1];
	/**
	 * In seconds. Used instead of AlarmTime when Simple_Alarm_Mode[0] is true, e.g. 600 gives a
	 * 600000 ms timeout.
	 */
	public int Simple_Alarm_Mode_Timeout = 600;
	public int Remaining_Time = 0;

	// Handler and runnable for timing out the alarm
	private Handler hTimeout = new Handler(Looper.getMainLooper());	
	/**
	 * Only sets IsTimedOut. Whoever polls the flag reacts to it.
	 */
	private Runnable rTimeout = new Runnable()
	{
		@Override
		public void run() 
		{
			// The alarm time out
			Flags[IsTimedOut] = true;
			hTimeout.removeCallbacks(this);
		}
	};	
	
	@Override
	public int describeContents() 
	{		
		return 0;
	}

	/**
	 * The write order here must match createFromParcel field for field. A new field needs the same
	 * position in both. ReceivedTime must be set before writing, and it is sent as a
	 * seconds-precision string. Status and Alarm_Type go as enum names.
	 */
	@Override
	public void writeToParcel(Parcel outParcel, int flags) 
	{
		// Write alarm to parcel
		outParcel.writeLong(Db_Key);
		outParcel.writeInt(Alarm_ID);
		outParcel.writeString(Name);
		outParcel.writeString(Address);
		outParcel.writeString(ClientPhoneNumber);
		outParcel.writeString(ClientPhoneNumber_UI);
		outParcel.writeString(ClientPhoneNumber_Ext);
		outParcel.writeString(AlarmDeliveryPhoneNumber);
		outParcel.writeString(Details);
		outParcel.writeInt(SoundTime);
		outParcel.writeInt(AlarmTime);
		outParcel.writeInt(Vibrate);
		outParcel.writeString(Status.toString());
		outParcel.writeString(DateFormat.format(ReceivedTime));
		outParcel.writeBooleanArray(Flags);
		outParcel.writeString(CancelCode);
		outParcel.writeString(ExtendCode);
		outParcel.writeBooleanArray(Simple_Alarm_Mode);
		outParcel.writeInt(Simple_Alarm_Mode_Timeout);		
		outParcel.writeInt(Remaining_Time);		
		outParcel.writeInt(Command_ID);
		outParcel.writeString(UniqueID);
		outParcel.writeString(Costumer_ID);
		outParcel.writeByte(TagSourceRcv);
		outParcel.writeString(Alarm_Type.toString());
		outParcel.writeInt(Alarm_Flags);
	}

	// Static Parcelable Creator
	public static final Parcelable.Creator<Alarm_Message> CREATOR =
          new Parcelable.Creator<Alarm_Message>()
		{
              @Override
              public Alarm_Message createFromParcel(Parcel in)
              {
            	  // A fresh instance with its own handler. No pending timeout is carried over,
            	  // only Remaining_Time.
            	  Alarm_Message amsg = new Alarm_Message();
            	  
            	  // Now read everything back
            	  amsg.Db_Key = in.readLong();
            	  amsg.Alarm_ID = in.readInt();
            	  amsg.Name = in.readString();
            	  amsg.Address = in.readString();
            	  amsg.ClientPhoneNumber = in.readString();
            	  amsg.ClientPhoneNumber_UI = in.readString();
            	  amsg.ClientPhoneNumber_Ext = in.readString();
            	  amsg.AlarmDeliveryPhoneNumber = in.readString();
            	  amsg.Details = in.readString();
            	  amsg.SoundTime = in.readInt();
            	  amsg.AlarmTime = in.readInt();
            	  amsg.Vibrate = in.readInt();
            	  // valueOf throws on a name it does not know, so sender and receiver must share
            	  // the enum constants.
            	  amsg.Status = AlarmStatus.valueOf(in.readString());
            	  
            	  // Read string and parse to DateTime object
          		  try 
          		  {
					// On a parse failure ReceivedTime stays null, but the string was still
					// consumed, so the reads that follow stay aligned.
					amsg.ReceivedTime = DateFormat.parse(in.readString());
				  } 
          		  catch (ParseException e) 
          		  {        				
          			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing string to DateTime object");        			
          		  }
          		          		  
          		  // Read flags
          	      in.readBooleanArray(amsg.Flags);
          	      
          	      // Read cancel code
          	      amsg.CancelCode = in.readString();
          	      
          	      // Read extend code
          	      amsg.ExtendCode = in.readString();
          	      
          	      // Read into the one-element array
          	      in.readBooleanArray(amsg.Simple_Alarm_Mode);
          	      
          	      // Simple alarm mode timeout
          	      amsg.Simple_Alarm_Mode_Timeout = in.readInt();
          	      
          	      // Remaining time
          	      amsg.Remaining_Time = in.readInt();
          	      
          	      // Command ID
          	      amsg.Command_ID = in.readInt();
          	      
          	      // Unique ID
          	      amsg.UniqueID = in.readString();
          	      
          	      // Costumer ID 
          	      amsg.Costumer_ID = in.readString();
          	      
          	      // Tag source
          	      amsg.TagSourceRcv = in.readByte();
          	      
          	      // Alarm type
          	      amsg.Alarm_Type = AlarmTypes.valueOf(in.readString());
          	      
          	      // Alarm flags
          	      amsg.Alarm_Flags = in.readInt();
          	      
                  return amsg;
              }

              @Override
              public Alarm_Message[] newArray(int size) 
              {
                  return new Alarm_Message[size];
              }
         };
         
         /**
          * Body format: §hexID§hexMinutes§name§address§phone§details. For example "§1A§5§Ann§Road
          * 1§123*45§text" gives Alarm_ID 26, AlarmTime 300000 ms, ClientPhoneNumber "123,45",
          * ClientPhoneNumber_UI "123-45" and Details "text". Fewer than five separators after the
          * first leaves IsValid false.
          */
         public void parseMessage(SMS_Message smsMessage)
         {        	                      
        	 // Copy message
        	 String message = smsMessage.Messagebody;
        	 
        	 // Set alarm sender
        	 this.AlarmDeliveryPhoneNumber = smsMessage.Sender;
        	 
        	 // Default alarm status
    		 this.Status = Alarm_Message.AlarmStatus.UNKNOWN;
    		                 
    		 // Alarm flags
    	     this.Flags[Alarm_Message.IsValid] = false;
    	     
             try
             {
             	// New alarm message
             	if(message.substring(0, 1).equals("\u00A7"))
            	{             		 
            		 // Temporary string
            		 String temp;
            		 
            		 // Massage chop
            		 int j = 0;
            		 int part = 0;
            		 // j holds the index of the previous separator, so each field lies between j+1
            		 // and i.
            		 for (int i = 1; i < message.length(); i++)
            		 {
            			 // New part avaliable
            			 temp = message.substring(i, i+1);
            			 if (temp.equals("\u00A7")) 
            			 {
            				 // Alarm Id
            				 if (part == 0) 
            				 {
            					 // Parsed as hex. A NumberFormatException ends parsing through the
            					 // outer catch, with IsValid still false.
            					 this.Alarm_ID = Integer.parseInt(message.substring(j+1, i), 16);         
                				 j=i;         		             				 
                			 }
            				 
                			 // Alarm time
                			 if (part == 1) 
                			 {         				 
                				 // Minutes to milliseconds
                				 this.AlarmTime = Integer.parseInt(message.substring(j+1, i), 16);
                				 // 5 minutes gives 300000 ms. Values above 35791 minutes exceed
                				 // int range.
                				 this.AlarmTime = (this.AlarmTime*1000*60);         				            		 
                				 j=i;
                			 }
                			 
                			 // Client name
                			 if (part == 2) 
                			 {
                				 this.Name = message.substring(j+1, i);
                				 j=i;
                			 }
                			 
                			 // Client address
                			 if (part == 3) 
                			 {
                				 this.Address = message.substring(j+1, i);                				 
                				 j=i;
                			 }
                			 
                			 // Client phonenumber
                			 if (part == 4) 
                			 {
                				 this.ClientPhoneNumber = message.substring(j+1, i);
                				 // Set display client number
                  				 this.ClientPhoneNumber_UI = this.ClientPhoneNumber;
                  				 
                  				 j=i;                				                				
                	  
                				 // The rest is the details
                				 this.Details = message.substring(j+1, message.length());
                  				 		
                  				 // The alarm is valid so set the flag
                  		    	 this.Flags[Alarm_Message.IsValid] = true;                  				                  				 
                			 }
                			 
                			 part++;
            			}    			   			 
            		 } 
            		
            		 // Only a message with all five fields gets a received time and a timer.
            		 if (this.Flags[Alarm_Message.IsValid] == true) 
            		 {
            			 // Chop phonenumber to see if there is an extension number in '*'
            			 // Client phonenumber is avaliable
	               		 if(!this.ClientPhoneNumber.equals(""))
	               		 {
		               		 try 
		               		 {
			               		 // Splits at the first '*' only. Without a '*' the number is kept
			               		 // as is and ClientPhoneNumber_Ext keeps its earlier value.
			               		 for(int i = 0;i < this.ClientPhoneNumber.length();i++)
				  		         {
				  		    		if(this.ClientPhoneNumber.substring(i, i+1).equals("*"))
				  		    		{
				  		    			// Copy extension
				  		    			this.ClientPhoneNumber_Ext = this.ClientPhoneNumber.substring(i+1, this.ClientPhoneNumber.length());
				  		    			this.ClientPhoneNumber = this.ClientPhoneNumber.substring(0, i);
				  		    			
				  		    			// This is the displayed client phonenumber
				  		    			this.ClientPhoneNumber_UI = this.ClientPhoneNumber + "-" + this.ClientPhoneNumber_Ext;
				  		    			
				  		    			// Add comma and ext number
				  		    			this.ClientPhoneNumber = this.ClientPhoneNumber + "," + this.ClientPhoneNumber_Ext;	
				  		    			
				  		    			break;
				  		    		}
				  		         }
		               		 } 
		               		 catch(Exception e) 
		               		 {
								LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing Client phonenumber in received alarm: " + e.getMessage());
		               		 }
	               		 }
	               		 		               		
            			 // New received time
                		 this.ReceivedTime = new Date(System.currentTimeMillis());
                		 		                		
                    	 // Reset needed flags
              			 this.Flags[Alarm_Message.IsCalled] = false;
              			 this.Flags[Alarm_Message.IsOldAlarm] = false;
              			 this.Flags[Alarm_Message.IsOnUI] = false;
                		 
                		 // Reset alarm timeout timer for the alarm in case it has not been removed yet
  			    		 hTimeout.removeCallbacks(rTimeout);
  			    		 
  			    		 // Remaining_Time is always in seconds. Simple mode uses its own timeout,
  			    		 // e.g. 600 s gives a 600000 ms delay.
  			    		 if(this.Simple_Alarm_Mode[0])
  			    		 {
  			    			 // Start alarm time out handler
	  						 hTimeout.postDelayed(rTimeout, (this.Simple_Alarm_Mode_Timeout*1000));
	  						 
	  						 this.Remaining_Time = this.Simple_Alarm_Mode_Timeout;
  			    		 }
  			    		 else
  			    		 {
  			    			 // Start alarm time out handler
	  						 hTimeout.postDelayed(rTimeout, this.AlarmTime);
	  						 
	  						 // AlarmTime is in ms here, so 300000 becomes 300.
	  						 this.Remaining_Time = (this.AlarmTime/1000);
  			    		 }
            		 }
            	}
             }
             catch(Exception e)
             {
            	 LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing new SMS Alarm: " + e.getMessage());
             }
         }
         
         /**
          * For IP alarms, with fields set by the caller beforehand and AlarmTime in minutes. It
          * converts AlarmTime in place, so call it only once per alarm.
          */
         public void parseMessage()
         {     
             try
             {            	             	            	 
            	 // Alarm flags
    	    	 this.Flags[Alarm_Message.IsValid] = false;
    	    	 
         		 // Set client phonenumber for display
         		 this.ClientPhoneNumber_UI = this.ClientPhoneNumber;
    	    	 
            	 // New received time
        		 this.ReceivedTime = new Date(System.currentTimeMillis());
        		
        		 // Minutes to milliseconds
				 this.AlarmTime = (this.AlarmTime*1000*60);
        		 
        		 // Clear alarm delivery phone number
        		 this.AlarmDeliveryPhoneNumber = "";
        		 
        		 // Default alarm status
 	    		 this.Status = Alarm_Message.AlarmStatus.UNKNOWN;
 	    		                 
 	    		// Alarm flags
 	    		this.Flags[Alarm_Message.IsViaIP] = true;
 	    		
            	// Reset needed flags
      			this.Flags[Alarm_Message.IsCalled] = false;
      			this.Flags[Alarm_Message.IsOldAlarm] = false;
      			this.Flags[Alarm_Message.IsOnUI] = false;
      			
        		// The alarm is valid
        	    this.Flags[Alarm_Message.IsValid] = true;
             }
             catch(Exception e)
             {
            	 LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing new IP Alarm: " + e.getMessage());
             }   
             
             if (this.Flags[Alarm_Message.IsValid] == true) 
      		 {
          		 // Chop phonenumber to see if there is an extension number in '*'
          		 // Client phonenumber is avaliable
          		 if(!this.ClientPhoneNumber.equals(""))
          		 {
	          		 try 
	          		 {
	               		 for(int i = 0;i < this.ClientPhoneNumber.length();i++)
		  		         {
		  		    		if(this.ClientPhoneNumber.substring(i, i+1).equals("*"))
		  		    		{
		  		    			// Copy extension
		  		    			this.ClientPhoneNumber_Ext = this.ClientPhoneNumber.substring(i+1, this.ClientPhoneNumber.length());
		  		    			this.ClientPhoneNumber = this.ClientPhoneNumber.substring(0, i);    
		  		    			
		  		    			// This is the displayed client phonenumber
		  		    			this.ClientPhoneNumber_UI = this.ClientPhoneNumber + "-" + this.ClientPhoneNumber_Ext;
		  		    			
		  		    			// Add comma and ext number
		  		    			this.ClientPhoneNumber = this.ClientPhoneNumber + "," + this.ClientPhoneNumber_Ext;	
		  		    			
		  		    			break;
		  		    		}
		  		         }
	          		 } 
	          		 catch(Exception e) 
	          		 {
						LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing Client phonenumber in received alarm: " + e.getMessage());
	          		 }
          		 }
            	
      			 // Reset alarm timeout timer for the alarm in case it has not been removed yet
			     hTimeout.removeCallbacks(rTimeout);
			     
			    if(this.Simple_Alarm_Mode[0])
      			{
			    	 // Start alarm time out handler
					 hTimeout.postDelayed(rTimeout, (this.Simple_Alarm_Mode_Timeout*1000));
					 
					 this.Remaining_Time = this.Simple_Alarm_Mode_Timeout;
      			}
				else
				{
					// Start alarm time out handler
					hTimeout.postDelayed(rTimeout, this.AlarmTime);
					
					this.Remaining_Time = (this.AlarmTime/1000);
				}
      		 }
         }
         
         /**
          * Ends timing for this object. It drops the handler and runnable, so the alarm must not
          * be parsed again afterwards. IsTimedOut is cleared first.
          */
         public void StopTimer()
         {
        	 // Set alarm timed out flag to false
 	    	 this.Flags[Alarm_Message.IsTimedOut] = false;
        	 			 
        	 // Stop timer and remove objects
        	 if(hTimeout != null)
        	 {
        		 hTimeout.removeCallbacks(rTimeout);
        		 hTimeout = null;
        		 rTimeout = null;
        	 }
         }	 
}
