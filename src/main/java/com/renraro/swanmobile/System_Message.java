/*
 * Parses an incoming SYS-category SMS into a system request and applies it, all from the
 * constructor. parseSMS splits the body on § separators into instance fields and reports whether
 * the fields for its subcategory are valid. The constructor then writes the matching shared
 * preferences, and for PHO and SMS-mode CON messages it starts Settings_Manager to request a
 * license or setup. An IP-mode CON message broadcasts SYSTEM_REQUEST and replies by SMS, while a
 * message that fails parsing gets a Configuration error reply. Messages of any other category are
 * ignored.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.ctlink.client.ctClient;

public class System_Message
{
	/**
	 * Preference keys shared with Settings_Manager, which reads system_request and
	 * system_request_system_phone when a new setup arrives.
	 */
	public static final String SYSTEM_REQUEST = "system_request";
	public static final String SYSTEM_REQUEST_SYSTEM_PHONE = "system_request_system_phone";
	public static final String SYSTEM_ALARM_SIMPLE_MODE = "system_alarm_simple_mode";
	public static final String SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT = "system_alarm_simple_mode_timeout";
	
	/**
	 * Creating an instance applies the message at once; the instance fields only carry parse
	 * results from parseSMS into the branches below.
	 */
	public System_Message(SMS_Message sms_message, Context context)
	{
		if (sms_message.Category == SMS_Message.SMSCategory.SYS)
		{
			if (parseSMS(sms_message))
			{
				// The subcategory checks are separate ifs, but Subcategory holds one value, so at
				// most one branch runs.
				if (Subcategory.equals("PHO"))
				{
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();
					editor.putString(SYSTEM_REQUEST_SYSTEM_PHONE, SetupPhone);
					editor.putBoolean(SYSTEM_REQUEST, true);
		    		editor.commit();
					
					Intent intent = new Intent(context, Settings_Manager.class);
	                // A PHO request starts with a license request to the new number;
	                // Settings_Manager follows a granted license with the setup request to that
	                // number.
	                intent.putExtra("getLicense", SetupPhone);
	                context.startService(intent);
				}
				if (Subcategory.equals("SAM"))
				{
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();
					editor.putBoolean(SYSTEM_ALARM_SIMPLE_MODE, mode);
		    		editor.commit();
				}
				if (Subcategory.equals("SAT"))
				{
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();
					editor.putInt(SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, sam_timeout);
		    		editor.commit();
				}
				
				if (Subcategory.equals("CON"))
				{
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					
					editor = prefs.edit();
					editor.putString("settings_unit_phone", unit_phonenumber);
					editor.putString("settings_system_ip", system_ip_addr);
					editor.putString("settings_udp_tcp", udp_tcp);
					editor.putInt("settings_system_ip_port", ip_port_no);
					editor.putInt("settings_system_udp_port", udp_port_no);
					editor.putString(SYSTEM_REQUEST_SYSTEM_PHONE, system_phonenumber);
					editor.putString("settings_own_ip", own_ip_addr);
					editor.putString("settings_own_mask", own_ip_mask);
					editor.putString("settings_own_default_gateway", own_default_gateway);
					editor.putString("settings_wlan_ssid", wlan_ssid);
					editor.putBoolean("settings_use_dhcp", use_dhcp);
					editor.putString("settings_use_ip_sms", ip_sms);
					editor.putBoolean("settings_use_licensing", use_licensing);
					// system_request tells Settings_Manager to copy the system phone from this
					// message into the active settings when the next setup arrives.
					editor.putBoolean(SYSTEM_REQUEST, true);
		    		editor.commit();
		    		
		    		// Validation has already limited ip_sms to SMS or IP, so exactly one of these
		    		// two branches runs. In SMS mode, licensing decides whether a license is
		    		// requested first; without licensing the license is marked valid and the setup
		    		// is requested at once.
		    		if (ip_sms.equals("SMS"))
		    		{
		    			if (use_licensing)
		    			{
		    				Intent intent = new Intent(context, Settings_Manager.class);
		    				intent.putExtra("getLicense", system_phonenumber);
		    				context.startService(intent);
		    			}
		    			else
		    			{
		    				editor = prefs.edit();
		    				editor.putBoolean("settings_license_valid", true);
		    				editor.putBoolean("settings_license_pending", false);
		    				editor.commit();
		    				
		    				Intent intent = new Intent(context, Settings_Manager.class);
		    				intent.putExtra("getSettings", system_phonenumber);
		    				context.startService(intent);
		    			}
		    		}
		    		
		    		if (ip_sms.equals("IP"))
		    		{
		    			editor = prefs.edit();
		    			editor.putBoolean("settings_license_valid", true);
		    			editor.putBoolean("settings_license_pending", false);
		    			editor.commit();
		    			
		    			Intent s_intent = new Intent();
		    			// IP mode needs no license exchange, so the license is marked valid and
		    			// the rest is left to receivers of SYSTEM_REQUEST.
		    			s_intent.setAction("com.renraro.swanmobile.SYSTEM_REQUEST");
		    			s_intent.putExtra("System_Request", System_Message.SystemRequest.SMS_CON_IP);
		    			context.sendBroadcast(s_intent);
		    			
		    			sms_intent = new Intent(context, SMS_Transmit.class);
		    			sms_msg = new SMS_Message();
		    			// The acknowledgement goes back to the number the configuration came from.
		    			sms_msg.Sender = sms_message.Sender;
		    			sms_msg.Messagebody = "Configuration stored succesfully from " + unit_phonenumber;
		    			sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
		    			sms_intent.putExtra("outSMS", sms_msg);
		    			context.startService(sms_intent);
		    		}
           		}
			}
			else
			{
				// Any parse failure is answered to the sender. The reply names the parsed unit
				// phone if the CON unit field was reached, and otherwise the stored
				// settings_unit_phone, which covers PHO, SAM and SAT failures.
				sms_intent = new Intent(context, SMS_Transmit.class);
    			sms_msg = new SMS_Message();
    			sms_msg.Sender = sms_message.Sender;
    			sms_msg.Messagebody = "Configuration error from " + (unit_phonenumber != null ? unit_phonenumber
    					: PreferenceManager.getDefaultSharedPreferences(context).getString("settings_unit_phone", ""));
    			sms_msg.Category = SMS_Message.SMSCategory.UNKNOWN;
    			sms_intent.putExtra("outSMS", sms_msg);
    			context.startService(sms_intent);
			}
		}
	}
	
	/**
	 * Appends a closing § so the last field is terminated, requires a leading §, and counts the §
	 * marks found after index 0. The first counted mark ends a leading field that is skipped, the
	 * next ends the subcategory, and later marks end value fields numbered from part 2. For
	 * example, §X§PHO§12345 gives Subcategory PHO and SetupPhone 12345 at part 2. Any exception is
	 * swallowed and the current Valid is returned.
	 */
	private boolean parseSMS(SMS_Message sms_msg)
	{
		String message = sms_msg.Messagebody;
    	message += '§';
    	int  j = 0;
    	int part = 0;
		boolean Valid = false;
		boolean dhcp_valid = false;
		
		try
    	{
    		if (message.substring(0, 1).equals("§"))
    		{
    			// j always holds the index of the previous §, so each field is the text from j+1
    			// up to the current mark at i.
    			for (int i=1; i<message.length(); i++)
    			{
    				if (message.substring(i, i+1).equals("§"))
    				{
    					// The first mark after index 0 only sets j, so the text before it is never
    					// stored.
    					if (part==0)
    					{
    						//------------------------------------------------------
    						// Start position...
    						//------------------------------------------------------
    						j = i;
    					}
    					
    					if (part==1)
    					{
    						//------------------------------------------------------
    						// Category part...
    						//------------------------------------------------------
    						Subcategory = message.substring(j + 1, i);
	    					j = i;
    					}
    					
	    				if (part==2)
    					{
    						if (Subcategory.equals("PHO"))
    						{
		    					//------------------------------------------------------
    							// Setup phonenumber part...
    							//------------------------------------------------------
    							SetupPhone = message.substring(j + 1, i);
		    					j = i;
    							Valid = true;
    						}
    						
    						if (Subcategory.equals("SAM"))	
    						{
    							//------------------------------------------------------
    							// Alarm Simple Mode..
    							//------------------------------------------------------
    							AlarmMode = message.substring(j + 1, i);
    							j = i;
    							// Only ON or OFF make the message valid; any other value leaves
    							// mode unchanged, false on a new instance.
    							Valid = AlarmMode.equals("ON") || AlarmMode.equals("OFF");
    							
    							if (AlarmMode.equals("ON"))
    								mode = true;
    							
    							if (AlarmMode.equals("OFF"))
    								mode = false;    							
    						}
    						
    						if (Subcategory.equals("SAT"))	
    						{
    							//------------------------------------------------------
    							// Alarm Simple Mode Time Out..
    							//------------------------------------------------------
    							TimeOut = message.substring(j + 1, i);
    							j = i;
    							// A SAT message is valid whatever the value, because a bad timeout
    							// is replaced rather than rejected.
    							Valid = true;
    							
    							try
    							{
    								sam_timeout = Integer.parseInt(TimeOut, 10);
    								
    								// Values outside 15 to 1200, and unparsable ones, fall back to
    								// 600: 20 stays 20, while 5, 1500 or abc become 600.
    								if (sam_timeout < 15 || sam_timeout > 1200)
    									sam_timeout = 600;
    							}
    							catch (Exception ex)
    				  	        {
    								sam_timeout = 600;
    				            	LogService.getInstance().writeToLog("ERROR", "SwanMobile", ex.getMessage());
    				  	        }
    						}
    						
    						if (Subcategory.equals("CON"))	
    						{
    	    					//------------------------------------------------------
    							// Unit phonenumber part...
    							//------------------------------------------------------
    							unit_phonenumber = message.substring(j + 1, i);
    	    					j = i;
    						}
    					}
	    				
	    				// CON fields from part 3 onward are handled here; part 2, the unit phone,
	    				// was taken above.
	    				if (part > 1)
	    				{
	    					if (Subcategory.equals("CON"))	
    						{
	    						if (part == 3)
    							{
    	    						//------------------------------------------------------
		    						// IP Address part...
		    						//------------------------------------------------------
	    							system_ip_addr = message.substring(j + 1, i);
    	    						
    	    						// An empty system IP field is stored as the loopback address
    	    						// instead.
    	    						if (system_ip_addr.equals(""))
    	    							system_ip_addr = "127.0.0.1";
		    						
    	    						j = i;
	    						}
	    						
	    						if (part == 4)
    							{
    	    						//------------------------------------------------------
    								// System port number part...
    								//------------------------------------------------------
    								ip_port = message.substring(j + 1, i);
    	    						j = i;
    								
    								// Defaults to ctClient.IP_REMOTE_PORT, which stays if the
    								// field does not parse; a bad port is logged but does not
    								// invalidate the message.
    								ip_port_no = ctClient.IP_REMOTE_PORT;
    								
    								try
    								{
    									ip_port_no = Integer.parseInt(ip_port, 10);
    								}
    								catch (Exception ex)
    					  	        {
    					            	LogService.getInstance().writeToLog("ERROR", "SwanMobile", ex.getMessage());
    					  	        }
    							}
	    						
	    						if (part == 5)
    							{
    	    						//------------------------------------------------------
    								// UDP/TCP part...
    								//------------------------------------------------------
	    							udp_tcp = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
	    						if (part == 6)
    							{
    	    						//------------------------------------------------------
    								// UDP port number part...
    								//------------------------------------------------------
    								udp_port = message.substring(j + 1, i);
    	    						j = i;
    								
    								// Same fallback as the IP port, using
    								// ctClient.UDP_REMOTE_PORT.
    								udp_port_no = ctClient.UDP_REMOTE_PORT;
    								
    								try
    								{
    									udp_port_no = Integer.parseInt(udp_port, 10);
    								}
    								catch (Exception ex)
    					  	        {
    					            	LogService.getInstance().writeToLog("ERROR", "SwanMobile", ex.getMessage());
    					  	        }
    							}
	    						
	    						if (part == 7)
    							{
    	    						//------------------------------------------------------
    								// System phone number part...
    								//------------------------------------------------------
    								system_phonenumber = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
	    						if (part == 8)
    							{
    	    						//------------------------------------------------------
    								// Own IP address part...
    								//------------------------------------------------------
    								own_ip_addr = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
	    						if (part == 9)
    							{
    	    						//------------------------------------------------------
    								// Own network mask part...
    								//------------------------------------------------------
	    							own_ip_mask = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
	    						if (part == 10)
    							{
    	    						//------------------------------------------------------
    								// WLAN Default Gateway part...
    								//------------------------------------------------------
    								own_default_gateway = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
	    						if (part == 11)
    							{
    	    						//------------------------------------------------------
    								// WIFI SSID part...
    								//------------------------------------------------------
    								wlan_ssid = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
    							if (part == 12)
    							{
    	    						//------------------------------------------------------
    								// DHCP ON/OFF part...
    								//------------------------------------------------------
    								String dhcp = message.substring(j + 1, i);
    	    						j = i;
    								
    								use_dhcp = false;
    								
    								// Only DHCP_ON or DHCP_OFF set dhcp_valid; any other value
    								// leaves DHCP off and fails the final count.
    								if (dhcp.equals("DHCP_ON"))
    					    		{
    									use_dhcp = true;
    									dhcp_valid = true;
    					    		}
    					    		
    					    		if (dhcp.equals("DHCP_OFF"))
    					    		{
    					    			use_dhcp = false;
    					    			dhcp_valid = true;
    					    		}
    							}
	    						
	    						if (part == 13)
    							{
    	    						//------------------------------------------------------
    								// ip/sms part...
    								//------------------------------------------------------
    								ip_sms = message.substring(j + 1, i);
    	    						j = i;
    							}
	    						
	    						if (part == 14)
    							{
    	    						//------------------------------------------------------
    								// license ON/OFF part...
    								//------------------------------------------------------
    								String licensing = message.substring(j + 1, i);
    	    						j = i;
    	    						
    	    						// Licensing is on for any value, but only LIC_ON or LIC_OFF
    	    						// pass the final count.
    	    						use_licensing = true;
    								
    	    						if (licensing.equals("LIC_ON"))
    	    							use_licensing = true;
    					    		
    	    						if (licensing.equals("LIC_OFF"))
    	    							use_licensing = false;
    								
    	    						// The CON message is valid only when all six checks pass:
    	    						// non-empty unit and system phone numbers, TCP or UDP, a known
    	    						// DHCP value, IP or SMS, and a known license value. IP
    	    						// address, ports, own network fields and SSID are not checked.
    	    						// A message that ends before part 14 is never valid, and parts
    	    						// after 14 change nothing.
    	    						int valid_count = 0;
    	    						
    	    						if (!unit_phonenumber.equals(""))
    	    							valid_count++;
    	    						
    	    						if (udp_tcp.equals("TCP") || udp_tcp.equals("UDP"))
    	    							valid_count++;
    	    						
    	    						if (!system_phonenumber.equals(""))
    	    							valid_count++;
    	    						
    	    						if (dhcp_valid)
    	    							valid_count++;
    	    						
    	    						if (ip_sms.equals("IP") || ip_sms.equals("SMS"))
    	    							valid_count++;
    	    						
    	    						if (licensing.equals("LIC_ON") || licensing.equals("LIC_OFF")) 
    	    							valid_count++;
    	    						
    	    						if (valid_count == 6)
    	    							Valid = true;
    							}
	    					}
	    				}
    					
    					// Next part...
    					part++;
    				}
    			}
    		}
		        		
    	}
    	catch (Exception ex)
        {
        }
    	
    	return Valid;
	}
	
	/**
	 * Parse results, filled in field order by parseSMS; fields that belong to other subcategories
	 * keep their defaults on a new instance.
	 */
	private String Subcategory;
	private String SetupPhone;
	private String AlarmMode;
	private String TimeOut;
	private String unit_phonenumber;
	private String ip_port;
	private int    ip_port_no;
	private String udp_port;
	private int    udp_port_no;
	
	private String system_ip_addr;
	private String udp_tcp;
	private String system_phonenumber;
	private String own_ip_addr;
	private String own_ip_mask;
	private String own_default_gateway;
	private String wlan_ssid;
	private String ip_sms;
	
	private boolean use_dhcp;
	private boolean use_licensing;
	private boolean mode;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Intent sms_intent;
	private SMS_Message sms_msg;
	
	public enum SystemRequest 
	{
		SMS_CON_IP,
		SMS_CON_SMS,
		SMS_SAM,
		SMS_SAT,
		SMS_PHO
	}
	
	/**
	 * SAT timeout, kept within 15 to 1200 by the fallback to 600.
	 */
	private int sam_timeout;
}
