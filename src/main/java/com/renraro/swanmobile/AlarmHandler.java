package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.Alarm_Message.AlarmStatus;
import com.renraro.swanmobile.Alarm_Message.AlarmTypes;
import com.renraro.swanmobile.SMS_Message.SMSCategory;
import com.renraro.swanmobile.ctlink.client.IctLinkServerSink;
import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

import java.util.ArrayList;

public class AlarmHandler extends Service implements IctLinkServerSink{
	
	private final alarmHandlerBinder binder = new alarmHandlerBinder();
	private ArrayList<Alarm_Message> newalarm_array; 				// Array List for alarm messages  
	/**
	 * Caps the rows kept per archive table, not the in-memory queue.
	 */
	private static final int ALARM_STACK_SIZE = 20; 				// Size of the alarmstack
	private int AlarmOnUI_ID;   									// Alarm ID of NewAlarm Class (-1 = No Alarm is shown)
	private boolean isSimpleAlarmMode;
	private boolean isIPConnected;
	private boolean isCalling;
	private boolean isUIActive;
	private Intent alarm_info_intent;								// Intent to transfer Alarm Info
	private Intent sms_intent;
	private SMS_Message sms_msg;
	private Handler hAlarmChecker;
	private BroadcastReceiver userResponseReceiver;
	private IntentFilter intentFilter;
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private PowerManager.WakeLock wakelock_screen_up;
	private ctClientSwanMobileService ctLinkClientService;
	private SharedPreferences prefs;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	//=====================================================================================================================
	//	CLASS      : onCreate (public)
	// 	DESCRIPTION: Gets executed when the service is started
	//	RETURNS	   : None
	//=====================================================================================================================
	@Override
	public void onCreate() {
		
		newalarm_array = new ArrayList<Alarm_Message>();		// create array	
		
		hAlarmChecker = new Handler();							// Create handler for the AlarmChecker thread
        hAlarmChecker.removeCallbacks(rAlarmCheckTimer);		// Remove old thread, if exist
        // The checker first runs one second after creation and then posts itself again every
        // second.
        hAlarmChecker.postDelayed(rAlarmCheckTimer, 1000);		// Launch the AlarmChecker thread after one second
        
        // -1 means no alarm is on screen; the pending notices in addAlarmToQueue and
        // RemoveAlarmFromStack depend on it.
        AlarmOnUI_ID = -1;
        isSimpleAlarmMode = false;
        isIPConnected = false;
        isCalling = false;
        isUIActive = false;
        
        // Create the wakelock procedures
 		powermanager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
 		wakelock_screen_up = powermanager.newWakeLock(
 				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"SwanMobile_AH");
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_AH");
        // Each acquire in the alarm paths needs its own release before the lock is actually let
        // go.
        wakelock.setReferenceCounted(true);
        
        // Start the alarm database manager when the Alarm Handler is started
		Intent alarmdb_intent = new Intent(AlarmHandler.this, AlarmDbService.class);
		alarmdb_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
		startService(alarmdb_intent);								// Start AlarmDatabase service
		
		userResponseReceiver = new BroadcastReceiver() {
			
		public void onReceive(Context context, final Intent intent) {

			Alarm_Message alarm = intent.getParcelableExtra("Alarm_Response");
			if(alarm != null){
				
			switch (alarm.Status) {
			case ACCEPTED:
				// In simple alarm mode an accept only records the status. The timer keeps running,
				// the wakelock stays held and no reply is sent.
				if(isSimpleAlarmMode){
					UpdateAlarmStatus(alarm);
				    break;
				}
				StopTimer(alarm);
				// The accepted alarm stays in the queue; it is archived and removed only when
				// FINISHED arrives.
				UpdateAlarmStatus(alarm);
				if(wakelock.isHeld()){wakelock.release();}
				// Alarms with IsViaIP clear, as onStartCommand sets for SMS alarms, are answered
				// by SMS. Others are answered through the ctLink client, only while it is
				// connected and IsHighAlarm is clear.
				if(alarm.Flags[Alarm_Message.IsViaIP] == false){
					sms_intent = new Intent(context, SMS_Transmit.class);
					sms_msg = new SMS_Message();
					sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
					// Reply body is the hex Alarm_ID between section signs plus a result digit.
					// Alarm_ID 255 gives "§ff§1" for an accept and "§ff§0" for a reject.
					sms_msg.Messagebody = "§"+Integer.toHexString(alarm.Alarm_ID)+"§"+"1";
					sms_msg.Category = SMSCategory.UNKNOWN;
					sms_intent.putExtra("outSMS", sms_msg);
					startService(sms_intent);
				}else{if((alarm.Flags[Alarm_Message.IsHighAlarm] == false)&&(isIPConnected)){ctLinkClientService.onAlarmResponseNotification(alarm);}}
				break;

				// Same as ACCEPTED except the alarm timer is not stopped.
				case AUTO_ACCEPTED:
					if(isSimpleAlarmMode){
						UpdateAlarmStatus(alarm);
					    break;
					}
					UpdateAlarmStatus(alarm);
					if(wakelock.isHeld()){wakelock.release();}
					if(alarm.Flags[Alarm_Message.IsViaIP] == false){
						sms_intent = new Intent(context, SMS_Transmit.class);
						sms_msg = new SMS_Message();
						sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
						sms_msg.Messagebody = "§"+Integer.toHexString(alarm.Alarm_ID)+"§"+"1";
						sms_msg.Category = SMSCategory.UNKNOWN;
						sms_intent.putExtra("outSMS", sms_msg);
						startService(sms_intent);
					}else{if((alarm.Flags[Alarm_Message.IsHighAlarm] == false)&&(isIPConnected)){ctLinkClientService.onAlarmResponseNotification(alarm);}}
					break;

				case REJECTED:
					StopTimer(alarm);
					UpdateAlarmStatus(alarm);
					RemoveAlarmFromStack(alarm);
					AlarmOnUI_ID = -1;
					if(alarm.Flags[Alarm_Message.IsViaIP] == false){
						sms_intent = new Intent(context, SMS_Transmit.class);
						sms_msg = new SMS_Message();
						sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
						sms_msg.Messagebody = "§"+Integer.toHexString(alarm.Alarm_ID)+"§"+"0";
						sms_msg.Category = SMSCategory.UNKNOWN;
						sms_intent.putExtra("outSMS", sms_msg);
						startService(sms_intent);
					}else{if(isIPConnected){ctLinkClientService.onAlarmResponseNotification(alarm);}}
					break;

				case TIMEDOUT:
					AlarmOnUI_ID = -1;
					break;

				case FINISHED:
					// A finished remote acknowledge is archived as REMOTE_ACCEPTED rather than in
					// the accepted table.
					if(alarm.Alarm_Type == AlarmTypes.PATIENT_CALL_ACK){
						alarm.Status = AlarmStatus.REMOTE_ACCEPTED;
					}
					UpdateAlarmStatus(alarm);
					RemoveAlarmFromStack(alarm);
					AlarmOnUI_ID = -1;
					isCalling = false;
					break;
					
				case REMOTE_ACCEPTED:
					isUIActive = false;
					Alarm_Message amsg;
					for(int i=0;i<newalarm_array.size();i++){
						amsg = newalarm_array.get(i);
						if(amsg.Alarm_ID == alarm.Alarm_ID){
							amsg.Flags[Alarm_Message.IsActive] = true;							
							break;
						}
					}
					// Setting IsActive lets the checker count the alarm down and show it, and
					// this early run does so within 10 ms. It also restarts the checker after
					// addAlarmToQueue halted it for a remote acknowledge; a pending run is removed
					// first, so only one checker chain runs.
					hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
					hAlarmChecker.postDelayed(rAlarmCheckTimer, 10);
					break;					
            
				case OFFHOOK:
					isCalling = true;
					break;
					
				case OFF_UI:
					isUIActive = false;
					break;
			}//end select statement
			
			}//end if
		}//end onReceive()
		};//end BroadcastReceiver
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.USER_ALARM_RESPONSE");
		// From API 33 the receiver is registered as not exported; below it, only senders holding this
		// app's signature permission reach it. Either way broadcasts from other apps do not.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(userResponseReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(userResponseReceiver, intentFilter, "com.renraro.swanmobile.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	 
	}//end onCreate();

	//=====================================================================================================================
	//	CLASS      : onDestroy (public)
	// 	DESCRIPTION: Gets executed when the service is stopt
	//	RETURNS	   : None
	//=====================================================================================================================
	@Override
	public void onDestroy(){
		
		Alarm_Message alarmInStack;
		
		for(int i=0;i<newalarm_array.size();i++){
			alarmInStack = newalarm_array.get(i);
			alarmInStack.StopTimer();
		}
		newalarm_array.clear(); newalarm_array = null;
		
		hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
		// With the runnable cleared, this instance cannot restart the checker.
		rAlarmCheckTimer = null;
		
		unregisterReceiver(userResponseReceiver);
		
		// Each queued alarm took one count of the reference-counted wakelock.
		while(wakelock.isHeld()){wakelock.release();}
		
		isIPConnected = false;
		
		super.onDestroy();
	}//end onDestroy();
	
	//=====================================================================================================================
	//	CLASS      : onStartCommand (public)
	// 	DESCRIPTION: Gets executed when the service receives a start command. To determine which type of object
	//				 has been passed you need to use the extras of the intent.
	//				 1 - putExtra("SMS_NewAlarm"  , SMS_Message);   for an sms_obj
	//				 2 - putExtra("AlarmToUpdate" , Alarm_Message); for an alarm_obj
	//	RETURNS	   : START_STICKY
	//=====================================================================================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			
		try{
			// On a sticky restart the intent is null. The resulting exception falls into the catch
			// below and is only logged.
			Bundle extras = intent.getExtras(); 
			if (extras != null){ 
				
				SMS_Message sms_message = (SMS_Message)extras.getParcelable("SMS_NewAlarm");
				Alarm_Message alarm_message;
				Alarm_Message updated_alarm;	
				updated_alarm = (Alarm_Message)extras.getParcelable("AlarmToUpdate");
				
				if((sms_message != null)&&(sms_message.Category == SMSCategory.ALARM)){
					alarm_message = new Alarm_Message();
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String phone = prefs.getString("settings_system_phone", "");
                	alarm_message.Flags[Alarm_Message.IsViaIP] = false;
                	alarm_message.Simple_Alarm_Mode_Timeout = prefs.getInt("system_alarm_simple_mode_timeout", 600);
                	if(prefs.getBoolean("system_alarm_simple_mode", false)){isSimpleAlarmMode = true; alarm_message.Simple_Alarm_Mode[0] = true;
                		}else{isSimpleAlarmMode = false; alarm_message.Simple_Alarm_Mode[0] = false;}
                	alarm_message.parseMessage(sms_message);
                	// SMS alarms are queued only if parsing set IsValid, a system phone number is
                	// configured, PIN access is granted and no setup is pending. They are always
                	// typed PATIENT_CALL and active.
                	if((alarm_message.Flags[Alarm_Message.IsValid])&&(!phone.equals(""))&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){
                			// Each queued alarm takes one count of the reference-counted partial
                			// wakelock.
                			wakelock.acquire();
                			
                			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
                			else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
                			alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
                			alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
                			if(isSimpleAlarmMode){
                				alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
                			}else{
                				alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
                			}
							if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
							else{alarm_message.Flags[Alarm_Message.Sound] = false;}
							if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
							else{alarm_message.Vibrate = 0;}
							alarm_message.Alarm_Type = AlarmTypes.PATIENT_CALL;
							alarm_message.Flags[Alarm_Message.IsActive] = true;
							addAlarmToQueue(alarm_message);
                	}
				}//end if
				
				if(updated_alarm != null){
            	    Alarm_Message dbAlarm = new Alarm_Message();
            	    String table = "";
            	    
            	    AlarmDbService.AlarmDatabase.open();
           	    	
                	// Only these three statuses map to an archive table. The stored row receives
                	// only IsCalled from the update.
                	switch(updated_alarm.Status){            		
            		case REJECTED:table = "cancelledtable";break;
            		case TIMEDOUT:table = "timedouttable";break;
            		case FINISHED:table = "acceptedtable";break;
                	} //end switch statement                	
        	   		
        	   		dbAlarm = AlarmDbService.AlarmDatabase.fetchAlarm_Message(updated_alarm.Db_Key, table);
        	    	dbAlarm.Flags[Alarm_Message.IsCalled] = updated_alarm.Flags[Alarm_Message.IsCalled];
        	    	AlarmDbService.AlarmDatabase.updateAlarm_Message(updated_alarm.Db_Key, dbAlarm, table);
        	    	AlarmDbService.AlarmDatabase.close();
			}//end if
			
			}//end if 
		}catch(Exception e){
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Alarm Handler service: "+e.getMessage());
		}//end try-catch()
		return START_STICKY;
	}

	public class alarmHandlerBinder extends Binder
	{
		/**
		 * addAlarmHandlerEventListener and delAlarmHandlerEventListener use the client stored
		 * here, so it must be bound this way before either is called.
		 */
		public AlarmHandler getService(ctClientSwanMobileService ctCSMS)
		{
			ctLinkClientService = ctCSMS;
			return AlarmHandler.this;
		}
	}
	
	public void addAlarmHandlerEventListener(){
		ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
		// isIPConnected gates every reply sent through ctLinkClientService.
		isIPConnected = true;
	}

	public void delAlarmHandlerEventListener(){
		ctLinkClientService.delctClientSwanMobileServerSinkListener(this);
		isIPConnected = false;
	}
	
	@Override
	public void onArchivedAlarmResponse(String uniqueID, int costumerID, int listCount, Archived_Data[] archivedData) {}
	@Override
	public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not) {}
	@Override
	public void onContactPersonResponse(String uniqueID, int action, String nameContactPerson){}
	@Override
	public void onSetupResponse(String uniqueID, int alarmSoundDuration, String cancelCode, String postponeCode, String systemPhonenumber,
			String contactPhonenumber, String contactPIN, String appPIN, int lowBatt, int aliveTick, int keepAliveTick){}
	@Override
	public void onAliveAckResponse(String uniqueID) {}
	@Override
	public void onPhoneStatusRequest(String uniqueID){}
	
	@Override
	public void onAlarmRequestNotification(Alarm_Message alarm_message) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String phone = prefs.getString("settings_system_phone", "");
		
    	alarm_message.Simple_Alarm_Mode_Timeout = prefs.getInt("system_alarm_simple_mode_timeout", 600);
    	if(prefs.getBoolean("system_alarm_simple_mode", false)){ isSimpleAlarmMode = true; alarm_message.Simple_Alarm_Mode[0] = true;
    	}else{isSimpleAlarmMode = false; alarm_message.Simple_Alarm_Mode[0] = false;}
    	alarm_message.parseMessage();
    	// These are the same gates as for SMS alarms. The type blocks below differ only in
    	// IsHighAlarm and IsActive. DEFAULT, INFO_TECH and REMOTE_ACKNOWLEDGE arrive inactive and
    	// are neither counted down nor shown until a REMOTE_ACCEPTED response activates them.
    	if((alarm_message.Flags[Alarm_Message.IsValid])&&(!phone.equals(""))){
    		alarm_message.Status = AlarmStatus.NEW_ALARM;  	
    		
    	if((alarm_message.Alarm_Type == AlarmTypes.DEFAULT)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			// Turns the screen on for 100 ms; this lock times out by itself and is never
    			// released explicitly.
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;	
    			alarm_message.Flags[Alarm_Message.IsActive] = false;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.INFO_TECH)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;	
    			alarm_message.Flags[Alarm_Message.IsActive] = false;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.REMOTE_ACKNOWLEDGE)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = true;	
    			alarm_message.Flags[Alarm_Message.IsActive] = false;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.PRESENCE)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
    			alarm_message.Flags[Alarm_Message.IsActive] = true;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.PATIENT_CALL)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
    			alarm_message.Flags[Alarm_Message.IsActive] = true;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.ASSISTANCE_CALL)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = false;
    			alarm_message.Flags[Alarm_Message.IsActive] = true;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.ASSUALT)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) != true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = true;
    			alarm_message.Flags[Alarm_Message.IsActive] = true;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    		if((alarm_message.Alarm_Type == AlarmTypes.FIRE)&&(prefs.getBoolean("access_pin_granted", false))&&(prefs.getBoolean("settings_setup_pending", false) !=true)){    			
    			wakelock.acquire();
    			wakelock_screen_up.acquire(100);
    			alarm_message.Flags[Alarm_Message.IsHighAlarm] = true;
    			alarm_message.Flags[Alarm_Message.IsActive] = true;
    			if(prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false)){alarm_message.Flags[Alarm_Message.Navigation] = true;}
				else{alarm_message.Flags[Alarm_Message.Navigation] = false;}
				alarm_message.CancelCode = prefs.getString("settings_ccode", "0*");
				alarm_message.ExtendCode = prefs.getString("settings_pcode", "1#");
				if(isSimpleAlarmMode){
					alarm_message.SoundTime = alarm_message.Simple_Alarm_Mode_Timeout;
				}else if(alarm_message.Flags[Alarm_Message.IsHighAlarm]){
					alarm_message.SoundTime = alarm_message.AlarmTime;
				}else{
					alarm_message.SoundTime = prefs.getInt("settings_sounddur", 20);
				}
				if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){alarm_message.Flags[Alarm_Message.Sound] = true;}
				else{alarm_message.Flags[Alarm_Message.Sound] = false;}
				if(prefs.getBoolean("PREF_VIBRATE_CKH_BOX", false)){alarm_message.Vibrate = prefs.getInt("settings_vibrate", 4);}
				else{alarm_message.Vibrate = 0;}
    			addAlarmToQueue(alarm_message);	
    		}//end if
    	}//end if
	}//end onAlarmRequestNotification(Alarm_Message alarm_message);
	
	//=====================================================================================================================
	//	CLASS      : rAlarmCheckTimer (Private)
	// 	DESCRIPTION: Thread to handle the message strategy
	//	RETURNS	   : None
	//=====================================================================================================================
	private Runnable rAlarmCheckTimer  = new Runnable(){   
		int i;		
		@Override
	        public void run(){
				Alarm_Message amsg;
				// Count down the remaining time of the active alarms
				if(newalarm_array.size() > 0){
					for(i=0;i<newalarm_array.size();i++){
						amsg = newalarm_array.get(i);
						if((amsg.Flags[Alarm_Message.IsActive]) && (amsg.Remaining_Time > 0)){
							amsg.Remaining_Time--;
						}//end if
					}//end for		
				}//end if
				
				if(newalarm_array.size() > 0){					
					// This pass handles only the first active entry (IsActive) and then breaks,
					// so at most one alarm per tick is shown or withdrawn.
					for(i=0;i<newalarm_array.size();i++){
						amsg = (Alarm_Message)newalarm_array.get(i);
						
						if(amsg.Flags[Alarm_Message.IsActive]){
						if(amsg.Flags[Alarm_Message.IsOnUI] == false){}
						// IsNewFrontAlarm marks an alarm that took the head while another may be on
						// screen. With the UI up, it withdraws the shown alarm and clears IsOnUI
						// on the next active entry, so that entry is shown again once it returns
						// to the head. The new alarm itself is shown on a later tick, after OFF_UI
						// clears isUIActive. During a call nothing changes and the same check
						// repeats next tick.
						if(amsg.Flags[Alarm_Message.IsNewFrontAlarm] == true){
							if(isUIActive == true){
								if(isCalling == false){										
									if(newalarm_array.size() > i+1){
										for(int j=i+1;j<newalarm_array.size();j++){
											Alarm_Message amsg1 = (Alarm_Message)newalarm_array.get(j);
											if(amsg1.Flags[Alarm_Message.IsActive]){
												amsg1.Flags[Alarm_Message.IsOnUI] = false;
												break;
											}//end if
										}//end inner for			
									}//end if
									// prefs is non-null whenever the queue holds an alarm. Alarms
									// enter the queue only from onStartCommand and
									// onAlarmRequestNotification, and both assign prefs first.
									if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){SendMessage(AlarmVisibility.WITHDRAW_WITHSOUND);
									}else{SendMessage(AlarmVisibility.WITHDRAW);}
									amsg.Flags[Alarm_Message.IsNewFrontAlarm] = false;
									AlarmOnUI_ID = amsg.Alarm_ID;
								}//end second if
							}else{
								if(isCalling == false){
									amsg.Flags[Alarm_Message.IsOnUI] = true;
									amsg.Flags[Alarm_Message.IsNewFrontAlarm] = false;
									AlarmOnUI_ID = amsg.Alarm_ID;
									SendNewAlarm(amsg);
								}//end second if
							}//end first if
							break;
						}else{
							// Shows the head alarm only once (IsOnUI) and only while no alarm
							// window is up. Unlike the branch above, this does not wait for a call
							// to end.
							if((isUIActive == false)&&(amsg.Flags[Alarm_Message.IsOnUI] == false)){
								amsg.Flags[Alarm_Message.IsOnUI] = true;
								AlarmOnUI_ID = amsg.Alarm_ID;
								SendNewAlarm(amsg);
							}//end second if
							break;
						}//end first if						
						}//end if
						
					}//end for
				}else{
					// The partial wakelock is reference counted and this releases one count per
					// tick. Three acquires from three alarms therefore take up to three seconds of
					// empty queue to release fully.
					if(wakelock.isHeld()){wakelock.release();}
				}//end first if
				
				for(i=0;i<newalarm_array.size();i++){
					amsg = (Alarm_Message)newalarm_array.get(i);
					
					if(amsg.Flags[Alarm_Message.IsActive]){
					if(amsg.Flags[Alarm_Message.IsTimedOut] == false){}
					// A set IsTimedOut on an active alarm ends it here: the timer is stopped, the
					// status is set to TIMEDOUT, and the alarm is archived and removed. Removal
					// shifts the following entry into slot i, so that entry is not examined until
					// the next tick.
					if(amsg.Flags[Alarm_Message.IsTimedOut] == true){
						
						if(amsg.Flags[Alarm_Message.IsOnUI]){
							if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){SendMessage(AlarmVisibility.REMOVE_WITHSOUND);
							}else{SendMessage(AlarmVisibility.REMOVE);}
						}//end if
						
						StopTimer(amsg);
						// PATIENT_CALL_ACK entries keep their current status, so they are archived
						// under it rather than in the timed-out table.
						if(amsg.Alarm_Type != AlarmTypes.PATIENT_CALL_ACK){
							amsg.Status = AlarmStatus.TIMEDOUT;
						}
						UpdateAlarmStatus(amsg);
						RemoveAlarmFromStack(amsg);
						// A timeout reply goes out only outside simple alarm mode and only for
						// alarms with IsHighAlarm clear.
						if((isSimpleAlarmMode == false) && (!amsg.Flags[Alarm_Message.IsHighAlarm])){SendTimeOutMessage(amsg);}
					}//end first if
					}//end if
					
				}//end for				
			
				hAlarmChecker.postDelayed(this, 1000);			//Repeat every second
	        }//end run();
	};//end rAlarmCheckTimer	

	//=====================================================================================================================
	//	CLASS      : StopTimer (Private)
	// 	DESCRIPTION: Stops the alarm timer of the selected alarm
	//				 to stop the timer of an alarm just give an alarm with the ID and type of that alarm
	//	RETURNS	   : None
	//=====================================================================================================================
	private void StopTimer(Alarm_Message alarm){
	
		Alarm_Message alarmInStack;
		for(int i=0;i<newalarm_array.size();i++){
			alarmInStack = newalarm_array.get(i);
			// Unlike UpdateAlarmStatus and RemoveAlarmFromStack, this match also requires the same
			// Alarm_Type.
			if((alarmInStack.Alarm_ID == alarm.Alarm_ID) && (alarmInStack.Alarm_Type == alarm.Alarm_Type)){
				alarmInStack.StopTimer();
				break;
			}//end if				
		}//end for
	}//end StopTimer
	
	//=====================================================================================================================
	//	CLASS      : addAlarmToQueue (Private)
	// 	DESCRIPTION: Adds an alarm to the alarm array
	//	RETURNS	   : None
	//=====================================================================================================================
	private void addAlarmToQueue(Alarm_Message alarm){
		
		alarm.Flags[Alarm_Message.IsNewFrontAlarm] = false;
		Alarm_Message alarmInQueue; Alarm_Message amsg;
		boolean add_new_alarm = true;
			
		// A remote acknowledge is queued only when the first queued alarm with the same Alarm_ID
		// is a NEW_ALARM already shown (IsOnUI). In that case it replaces that alarm as a
		// PATIENT_CALL_ACK. If the match was never shown, the match is archived as REMOTE_ACCEPTED
		// and nothing is added. With no match, or a match in another status, the acknowledge is
		// dropped.
		if(alarm.Alarm_Type == AlarmTypes.REMOTE_ACKNOWLEDGE){ // Search the stack if a normal call is in it
			add_new_alarm = false;				
			for(int i=0;i<newalarm_array.size();i++){
				amsg = (Alarm_Message)newalarm_array.get(i);			
				if(alarm.Alarm_ID == amsg.Alarm_ID){
					if(amsg.Status == AlarmStatus.NEW_ALARM){
						if(amsg.Flags[Alarm_Message.IsOnUI]){
							add_new_alarm = true;
							// This stops the once-a-second checker. Besides onCreate, only the
							// REMOTE_ACCEPTED case of the response receiver posts it again, so the
							// checker stays idle until that response arrives.
							hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
							StopTimer(amsg);
							amsg.Status = AlarmStatus.REMOTE_ACCEPTED;
							UpdateAlarmStatus(amsg);
							RemoveAlarmFromStack(amsg);
							alarm.Alarm_Type = AlarmTypes.PATIENT_CALL_ACK;
							
							if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){SendMessage(AlarmVisibility.REMOTE_ACK_WITHSOUND);
							}else{SendMessage(AlarmVisibility.REMOTE_ACK);}
							break;
						}else{
							StopTimer(amsg);
							amsg.Status = AlarmStatus.REMOTE_ACCEPTED;
							UpdateAlarmStatus(amsg);
							RemoveAlarmFromStack(amsg);
						}//end if
					}//end if
					break;
				}//end if
			}//end for
		}//end check	
		
		if(add_new_alarm){
			// check if the queue is empty
			if(newalarm_array.size() > 0){			
				for(int i=newalarm_array.size()-1;i >= 0;i--){
					alarmInQueue = (Alarm_Message)newalarm_array.get(i);
					// The queue is kept sorted by Alarm_Type ordinal, highest first. Scanning from
					// the tail, the new alarm goes right after the last entry whose ordinal is
					// equal or higher, so alarms of one type keep their arrival order. For queued
					// ordinals 7,5,5 a new 5 lands at the end, and a new 6 lands between the 7 and
					// the first 5.
					if(alarm.Alarm_Type.ordinal() <= alarmInQueue.Alarm_Type.ordinal()){
						newalarm_array.add(i+1, alarm);
						if((alarm.Flags[Alarm_Message.IsActive])&&(AlarmOnUI_ID != -1)){
							if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){SendMessage(AlarmVisibility.SHOW_PENDING_WITHSOUND);
							}else{SendMessage(AlarmVisibility.SHOW_PENDING);}
						}
						break;
					}else{ 
						// Reached only when the new alarm outranks every queued one. An active
						// alarm (IsActive) is marked with IsNewFrontAlarm so the checker withdraws
						// whatever is on screen before showing it. An inactive one just goes to
						// the head.
						if(i == 0){
						if(alarm.Flags[Alarm_Message.IsActive]){
							alarm.Flags[Alarm_Message.IsNewFrontAlarm] = true;
							newalarm_array.add(0, alarm); 
							
							if(isCalling){
							if(prefs.getBoolean("PREF_SOUND_CKH_BOX", true)){SendMessage(AlarmVisibility.SHOW_PENDING_WITHSOUND);
							}else{SendMessage(AlarmVisibility.SHOW_PENDING);}
							}//end if
							// Taking the head also ends the first PATIENT_CALL_ACK entry in the
							// queue, archiving it as REMOTE_ACCEPTED.
							for(int j=0;j<newalarm_array.size();j++){
								Alarm_Message amsg1 = (Alarm_Message)newalarm_array.get(j);			
								if(amsg1.Alarm_Type == AlarmTypes.PATIENT_CALL_ACK){
									amsg1.Status = AlarmStatus.REMOTE_ACCEPTED;
									UpdateAlarmStatus(amsg1);
									RemoveAlarmFromStack(amsg1);
									break;
								}//end if
							}//end inner for		
						}else{
							newalarm_array.add(0, alarm);
						}//end inner if
						}//end if
					}//end if
				}//end outer for
			}else{				
				newalarm_array.add(alarm);
			}//end if
		}//end if
		
	}//end addAlarmToQueue

	//=====================================================================================================================
	//	CLASS      : SendMessage (Private)
	// 	DESCRIPTION: Broadcasts an alarm visibility update to the user interface
	//	RETURNS	   : None
	//=====================================================================================================================
	private void SendMessage(final AlarmVisibility notification){
		alarm_info_intent = null;
		alarm_info_intent = new Intent();
		alarm_info_intent.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		alarm_info_intent.putExtra("Alarm_Update", notification.toString());
		sendBroadcast(alarm_info_intent);
	}//end SendMessage()
	//=====================================================================================================================
	//	CLASS      : SendNewAlarm (Private)
	// 	DESCRIPTION: Transfer Alarm_Message that needs to be shown to the user in the user interface
	//	RETURNS	   : None
	//=====================================================================================================================
	private void SendNewAlarm(Alarm_Message alarm){
		// Set before the activity starts so the checker shows no second alarm. Only OFF_UI or
		// REMOTE_ACCEPTED responses clear it.
		isUIActive = true;
		Intent i = new Intent(this, New_Alarm.class);
		i.setAction("com.renraro.swanmobile.ALARMHANDLER_NEWALARM");
		
		i.putExtra("AlarmHandler_NewAlarm", alarm);
		// The queued hint counts every entry, active or not.
		if(newalarm_array.size() > 1){
			i.putExtra("AlarmHandler_QueuedAlarm", true);
	    }else{
	    	i.putExtra("AlarmHandler_QueuedAlarm", false);
	    }
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		
	}//end SendNewAlarm();
	
	private void SendTimeOutMessage(Alarm_Message alarm){
		if(alarm.Flags[Alarm_Message.IsViaIP] == false){
			sms_intent = new Intent(AlarmHandler.this, SMS_Transmit.class);
			sms_msg = new SMS_Message();
			sms_msg.Sender = alarm.AlarmDeliveryPhoneNumber;
			// Alarm_ID 255 gives "§ff§TOUT".
			sms_msg.Messagebody = "§"+Integer.toHexString(alarm.Alarm_ID)+"§TOUT";
			sms_msg.Category = SMSCategory.UNKNOWN;
			sms_intent.putExtra("outSMS", sms_msg);
			startService(sms_intent);
		}else{
			if(isIPConnected){ctLinkClientService.onAlarmResponseNotification(alarm);}
		}
	}
	
	//=====================================================================================================================
	//	CLASS      : UpdateAlarmStatus (Private)
	// 	DESCRIPTION: Updates an alarm to the alarm array
	//	RETURNS	   : None
	//=====================================================================================================================
	private void UpdateAlarmStatus(Alarm_Message alarm){
		Alarm_Message alarmInStack;
		for(int i=0;i<newalarm_array.size();i++){
			alarmInStack = (Alarm_Message)newalarm_array.get(i);
			// Matches on Alarm_ID alone and copies only IsCalled and Status into the queued alarm.
			if(alarmInStack.Alarm_ID == alarm.Alarm_ID){
				alarmInStack.Flags[Alarm_Message.IsCalled] = alarm.Flags[Alarm_Message.IsCalled];
				alarmInStack.Status = alarm.Status;
				break;
			}//end if								
		}//end for
	}//end UpdateAlarmStatus
	
	//=====================================================================================================================
	//	CLASS      : RemoveAlarmFromStack (Private)
	// 	DESCRIPTION: Removes the selected alarm from the alarm array
	//				 To remove an alarm from the stack just give the alarm ID of that alarm
	//	RETURNS	   : None
	//=====================================================================================================================
	private void RemoveAlarmFromStack(Alarm_Message alarm){

		Alarm_Message alarmInStack;			
		for(int i=0;i<newalarm_array.size();i++){
			alarmInStack = (Alarm_Message)newalarm_array.get(i);
			// Matches on Alarm_ID alone and acts on the first match only.
			if(alarmInStack.Alarm_ID == alarm.Alarm_ID){
				
				alarmInStack.Flags[Alarm_Message.IsOldAlarm] = true;
				alarmInStack.Flags[Alarm_Message.IsOnUI] = false;
				alarmInStack.Flags[Alarm_Message.Sound] = false;
				alarmInStack.Vibrate = 0;
				
        		// Only FINISHED, REJECTED, TIMEDOUT and REMOTE_ACCEPTED alarms are archived. Any
        		// other status is removed without a database record.
        		if(alarmInStack.Status == AlarmStatus.FINISHED){
        		
        			AlarmDbService.AlarmDatabase.open();	
	        		long rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(alarmInStack, "acceptedtable");
	        		// Trims the table by deleting the row ALARM_STACK_SIZE ids below the new one.
	        		// Inserting row id 31 into a table that then holds 21 rows deletes row 11.
	        		if (AlarmDbService.AlarmDatabase.fetchCount("acceptedtable") > ALARM_STACK_SIZE){
	        			AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE, "acceptedtable");
	        		}
	        		AlarmDbService.AlarmDatabase.close();
				}
        		if(alarmInStack.Status == AlarmStatus.REJECTED){
            		
        			AlarmDbService.AlarmDatabase.open();	
	        		long rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(alarmInStack, "cancelledtable");
	        		if (AlarmDbService.AlarmDatabase.fetchCount("cancelledtable") > ALARM_STACK_SIZE){
	        			AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE, "cancelledtable");
	        		}
	        		AlarmDbService.AlarmDatabase.close();
				}
        		if(alarmInStack.Status == AlarmStatus.TIMEDOUT){
            		
        			AlarmDbService.AlarmDatabase.open();	
	        		long rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(alarmInStack, "timedouttable");
	        		if (AlarmDbService.AlarmDatabase.fetchCount("timedouttable") > ALARM_STACK_SIZE){
	        			AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE, "timedouttable");
	        		}
	        		AlarmDbService.AlarmDatabase.close();
				}
        		if(alarmInStack.Status == AlarmStatus.REMOTE_ACCEPTED){
            		
        			AlarmDbService.AlarmDatabase.open();	
	        		long rowid = AlarmDbService.AlarmDatabase.createAlarm_Message(alarmInStack, "remoteacceptedtable");
	        		if (AlarmDbService.AlarmDatabase.fetchCount("remoteacceptedtable") > ALARM_STACK_SIZE){
	        			AlarmDbService.AlarmDatabase.deleteAlarm_Message(rowid - ALARM_STACK_SIZE, "remoteacceptedtable");
	        		}
	        		AlarmDbService.AlarmDatabase.close();
				}

				newalarm_array.remove(i);
				int active_alarm_cnt = 0;
				for(int j=0;j<newalarm_array.size();j++){
					Alarm_Message queuedAlarm = (Alarm_Message)newalarm_array.get(j);
					if(queuedAlarm.Flags[Alarm_Message.IsActive]){active_alarm_cnt++;}
				}//end for
				
				// When exactly one active alarm is left and one is on screen, nothing is pending
				// any more, so the pending indicator is cleared.
				if((active_alarm_cnt == 1)&&(AlarmOnUI_ID != -1)){
					SendMessage(AlarmVisibility.REMOVE_PENDING);
				}//end if
				
				break;
			}//end if
		}//end for

	}//end removedAlarmFromStack()


	public enum AlarmVisibility{REMOVE,REMOVE_WITHSOUND,SHOW_PENDING,SHOW_PENDING_WITHSOUND,REMOVE_PENDING,WITHDRAW,WITHDRAW_WITHSOUND,REMOTE_ACK,REMOTE_ACK_WITHSOUND}
	
}//end class
