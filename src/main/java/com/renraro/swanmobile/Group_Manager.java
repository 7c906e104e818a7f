/*
 * Runs a bound Android service that requests the two group lists, MY and NOT, and collects the
 * replies. A command arriving at onStartCommand passes a preference check and reaches SendRequest.
 * SendRequest starts a timeout timer, marks the request pending, shows the wait dialog, sends the
 * request over the IP link or by SMS, and then takes the wake lock. Replies arrive as
 * GROUPLIST_UPDATE broadcasts, either re-broadcast by onGroupUpdateResponse from the IP link or
 * sent by the SMS parser. Along with the timer's TIMER_CONTROL broadcast, they feed the one
 * receiver, which stores the lists, counts down GROUP_PENDING_COUNT, hides the dialog and releases
 * the wake lock. The binder's getService must run before the listener methods, because those
 * methods use the client service it stores.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.renraro.swanmobile.ctlink.client.IctLinkServerSink;
import com.renraro.swanmobile.ctlink.client.IctLinkServerSource;
import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

import java.util.ArrayList;

public class Group_Manager extends Service implements IctLinkServerSink {
    /**
     * Handed to bound clients; its getService call also stores the IP-link client service this
     * class sends through.
     */
    private final groupManagerBinder binder = new groupManagerBinder();
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private MediaPlayer pMediaPlayer;
	private IntentFilter intentFilter;
	/**
	 * Latest MY and NOT lists received; they stay null until a reply arrives, and GET_MY and
	 * GET_NOT broadcast them as they are.
	 */
	private GroupList my_groups, not_groups;
	private ctClientSwanMobileService ctLinkClientService;
    /**
     * Counts MY and NOT replies in the current round; reaching 2 lets the dialog be hidden while
     * the IP link is up, and a timeout forces it to 2.
     */
    private int groupUpdateCount;
	/**
	 * Set by addGroupManagerEventListener and cleared by delGroupManagerEventListener; it chooses
	 * IP over SMS, the timer length and when the dialog hides.
	 */
	private boolean isPlayingNotification,isIPConnected;
	private AudioManager audioManager;
	/**
	 * Music-stream volume saved before a notification plays, so the completion listener can
	 * restore it.
	 */
	private int volume_org;
	private BroadcastReceiver timeout_receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
    	isIPConnected = false;
    	isPlayingNotification = false;
    	groupUpdateCount=0;
		// Get the audiomanager service and initialize the volume variables
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	
        powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SwanMobile_GM");
    	// Reference counted, so each acquire in SendRequest raises a count that a release must
    	// lower before the CPU may sleep.
    	wakelock.setReferenceCounted(true);
    	
		/* ------- Intent broadcast receiver definition ------------------------------------ */
		timeout_receiver = new BroadcastReceiver() { 
			@Override
			public void onReceive(Context context, Intent intent) {
				// One receiver serves both actions: a timer broadcast carries "stopTimer", and a
				// group reply carries "newGroup".
				Timer_Message timer_msg = intent.getParcelableExtra("stopTimer");
				GroupList newgroup = intent.getParcelableExtra("newGroup");
				boolean qualified=false;
				int pending_counter;
				
				// A timeout ends the wait as if both lists had arrived.
				if(timer_msg!= null && timer_msg.Identifier.equals( "OnTimeout_Groups")){
					groupUpdateCount = 2;
					qualified=true;
				}
				
				// Broadcasts that are neither this timer's timeout nor a group list change
				// nothing.
				if(qualified==true || newgroup!= null){
					if(newgroup!=null){
						if(newgroup.SubCategory.equals("MY")) {
							groupUpdateCount++;
							my_groups = newgroup;
						}
						if(newgroup.SubCategory.equals("NOT")) {
							groupUpdateCount++;
							not_groups = newgroup;
						}
					}				
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();		
					pending_counter = prefs.getInt("GROUP_PENDING_COUNT", 0); // Number of group lists (MY and NOT) still expected
					if(qualified==true) pending_counter=0;
					// Each reply takes one off the count; after a refresh stores 2, the MY reply
					// leaves 1 and the NOT reply leaves 0, which completes the request.
					pending_counter--;  

					if(pending_counter <= 0){
						pending_counter=0;
						editor.putBoolean("GROUP_PENDING",false);     // Group request is no longer pending
						// Over SMS the dialog hides as soon as the count runs out; over IP it also
						// waits until groupUpdateCount shows both lists, or a timeout has set it.
						if(!isIPConnected){
							groupUpdateCount=0;
							Intent g_intent = new Intent();
							g_intent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
							g_intent.putExtra("GshowDialog",Group.DialogStatus.HIDE_GETGROUP);
							sendBroadcast(g_intent);	
						}else
							if(groupUpdateCount==2) {
								groupUpdateCount=0;
								Intent g_intent = new Intent();
								g_intent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
								g_intent.putExtra("GshowDialog",Group.DialogStatus.HIDE_GETGROUP);
								sendBroadcast(g_intent);
							}
						// Released only when the request completes, which balances the acquire
						// made at the end of SendRequest.
						if(wakelock.isHeld()) wakelock.release();
						// The sound plays only for a real reply completing the request, not for a
						// timeout, and only when the sound preference is on (default true).
						if(newgroup!=null &&  prefs.getBoolean( "PREF_SOUND_CKH_BOX",true)) playnotification(R.raw.notify);// Notification
					}
					editor.putInt("GROUP_PENDING_COUNT", pending_counter);
					// Group counts are stored on every pass, so other screens can read sizes
					// without holding the lists.
					if(my_groups!=null) editor.putInt("MYGROUP_COUNT", my_groups.Groups.size());
					if(not_groups!=null) editor.putInt("NOTGROUP_COUNT", not_groups.Groups.size());
					editor.commit();
				}	
			}
		};
	
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		intentFilter.addAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
		// Registered here and unregistered in onDestroy, so replies are only handled while the
		// service exists.
		registerReceiver(timeout_receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
    	// Frees the player and any held wake lock, so neither outlives the service.
    	if(pMediaPlayer!=null) {pMediaPlayer.release();pMediaPlayer=null;}
    	if(wakelock.isHeld()) wakelock.release();
    	unregisterReceiver(timeout_receiver);  
    	isIPConnected = false;
        super.onDestroy();
    } 

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        try {
        	Bundle extras = intent.getExtras();
        	if(extras!=null) {
                // A missing or unknown command string throws here; the catch below logs it and the
                // service keeps running.
                Group.COMMAND Command = Group.COMMAND.valueOf(extras.getString("cmdGroups"));
                ArrayList<GroupItem> grouplist = extras.getParcelableArrayList("listGroup");
                ArrayList<GroupItem> grouplist1 = extras.getParcelableArrayList("listGroup1"); 
                if(Command!=null){
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                	String phone = prefs.getString("settings_system_phone","");
                	Boolean group_pending = prefs.getBoolean("GROUP_PENDING",false);
                	Boolean setup_pending = prefs.getBoolean("settings_setup_pending",false);
                	Boolean license_pending = prefs.getBoolean("settings_license_pending",false);
                	// Commands run only when a system phone number is set and no group, setup or
                	// license request is pending; otherwise they are dropped without notice.
                	if(!phone.equals("") && !group_pending && !setup_pending && !license_pending ){               		
	                	switch(Command){   
	                		case REFRESH:
	                			SendRequest(phone ,null,null,Command);
	                		break;
	                		case ADD:
	                			SendRequest(phone, grouplist, grouplist1, Command);
	                		break;
	                		case ADD_REFRESH:
	                			SendRequest(phone, grouplist, grouplist1, Command);
	                		break;
	                		case DEL_REFRESH:
	                			SendRequest(phone, grouplist, grouplist1, Command);	
	                		break;		 
	                		// Broadcasts the cached list, which may be null if no reply has
	                		// arrived yet.
	                		case GET_MY:
	                            Intent gi = new Intent();
	                            gi.setAction("com.renraro.swanmobile.GROUP_CONTROL");
	                            gi.putExtra("groups",my_groups);
	                            sendBroadcast(gi);
	                		break;	                			
	                		case GET_NOT:
	                            Intent gi1 = new Intent();
	                            gi1.setAction("com.renraro.swanmobile.GROUP_CONTROL");
	                            gi1.putExtra("groups",not_groups);
	                            sendBroadcast(gi1);
	                		break;
	                	}
                	}
                }
        	}
        	
        } catch (Exception e) {
        	LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Group Manager service: " + e.getMessage());     	
        }

        // 1 is START_STICKY, so the system restarts the service after killing it.
        return 1;
    }
    	
	public class groupManagerBinder extends Binder {
		/**
		 * Stores the caller's IP-link client service; this must happen before either listener
		 * method is called.
		 */
		public Group_Manager getService(ctClientSwanMobileService ctCSMS) {
			ctLinkClientService = ctCSMS;
		return Group_Manager.this;
		}
	}

	/**
	 * Subscribes this service to IP-link events and switches later requests to the IP path.
	 */
	public void addGroupManagerEventListener(IctLinkServerSource ctel) {
		isIPConnected = true;	
		ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
	}

	public void delGroupManagerEventListener(IctLinkServerSource ctel) {
		isIPConnected = false;	
		ctLinkClientService.delctClientSwanMobileServerSinkListener(this); 
	}
	
	@Override
	public void onAlarmRequestNotification(Alarm_Message alarm_msg) {
	}

	@Override
	public void onArchivedAlarmResponse(String uniqueID,
			int costumerID, int listCount, Archived_Data[] archivedData) {
		
	}
	
	@Override
	public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not) {
        Intent gi = new Intent();
        gi.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
        gi.putExtra("newGroup",groupData_My);
        sendBroadcast(gi);
        Intent gi1 = new Intent();
        gi1.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
        gi1.putExtra("newGroup",groupData_Not);
        sendBroadcast(gi1);
	}

	@Override
	public void onContactPersonResponse(String uniqueID,
			int action, String nameContactPerson) {
		
	}

	@Override
	public void onSetupResponse(String uniqueID, int alarmSoundDuration,
			String cancelCode, String postponeCode, String systemPhonenumber,
			String contactPhonenumber, String contactPIN, String appPIN, int lowBatt, int aliveTick, int keepAliveTick) {
		
	}
	
	@Override
	public void onAliveAckResponse(String uniqueID){
	}
	
	@Override
	public void onPhoneStatusRequest(String uniqueID){
	}
    	
    private void SendRequest(String Phone, ArrayList<GroupItem> List,ArrayList<GroupItem> List1, Group.COMMAND Command){
    	String s="";
    	// Every command starts this timer, even ADD, which sets no pending flag; when the timer
    	// expires, its TIMER_CONTROL broadcast with this identifier ends the wait in the receiver.
    	Timer_Message msg = new Timer_Message();
        msg.Identifier = "OnTimeout_Groups";
        msg.Preference = "GROUP_PENDING";
        // An IP reply is expected within 15 seconds, and an SMS reply within 240.
        if(isIPConnected) {
        	msg.Timeout = 15;// Start a timer for max. 15 sec
        }else{
        	msg.Timeout = 240;// Start a timer for max. 60*4 sec
        }
        		
        Intent timer_intent = new Intent();
        timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
        timer_intent.putExtra("startTimer",msg);
        startService(timer_intent);
                
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent sms_intent = new Intent(this, SMS_Transmit.class);
        SMS_Message sms_msg = new SMS_Message();
        
        switch(Command){    

			case REFRESH:
				sms_msg.Messagebody = "§GRP§MYNOT";					
				editor = prefs.edit();
				// The pending flag blocks further commands in onStartCommand until the receiver
				// clears it.
				editor.putBoolean("GROUP_PENDING",true);     // Mark the group request as pending
				editor.putInt("GROUP_PENDING_COUNT", 2);     // Two group lists (MY and NOT) are expected
				editor.commit();
				
	            Intent intent = new Intent();
	            intent.setAction("com.renraro.swanmobile.GROUP_CONTROL");
	            intent.putExtra("GshowDialog",Group.DialogStatus.SHOW_GETGROUP);
	            sendBroadcast(intent);		
	            
	    		if(isIPConnected ) ctLinkClientService.onGroupUpdateNotification(1,1, true, null, null);  // Send to ctLink server
	
	            
			break;
			case ADD:
				// Each group name is prefixed with a section sign; for names A and B the body
				// becomes "§GRP§ADD§A§B§NO".
				for(int i=0; i<List.size(); i++) s = s + "\u00A7" + List.get(i).GroupName;
				// ADD only builds an SMS body; it sets no pending count, shows no dialog and sends
				// nothing over IP.
				sms_msg.Messagebody = "§GRP§ADD" + s + "§NO"; 
				

			break;
			case ADD_REFRESH:
				for(int i=0; i<List.size(); i++) s = s + "\u00A7" + List.get(i).GroupName;
				sms_msg.Messagebody = "§GRP§ADDMYNOT" + s + "§NO";					
				editor = prefs.edit();
				editor.putBoolean("GROUP_PENDING",true);     // Mark the group request as pending
				editor.putInt("GROUP_PENDING_COUNT", 2);     // Two group lists (MY and NOT) are expected
				editor.commit();
				
				Intent intent1 = new Intent();
	            intent1.setAction("com.renraro.swanmobile.GROUP_CONTROL");
	            intent1.putExtra("GshowDialog",Group.DialogStatus.SHOW_GETGROUP);
	            sendBroadcast(intent1);
	            
	    		if(isIPConnected ) ctLinkClientService.onGroupUpdateNotification(0,1, true, List, List1);  // Send to ctLink server

			break;
			case DEL_REFRESH:					
				for(int i=0; i<List.size(); i++) s = s + "\u00A7" + List.get(i).GroupName;
				sms_msg.Messagebody = "§GRP§DELMYNOT" + s + "§NO"; 
				editor = prefs.edit();
				editor.putBoolean("GROUP_PENDING",true);     // Mark the group request as pending
				editor.putInt("GROUP_PENDING_COUNT", 2);     // Two group lists (MY and NOT) are expected
				editor.commit();		
	    		Intent intent2 = new Intent();
	            intent2.setAction("com.renraro.swanmobile.GROUP_CONTROL");
	            intent2.putExtra("GshowDialog",Group.DialogStatus.SHOW_GETGROUP);
	            sendBroadcast(intent2);
	            
	    		// Passes the two lists to the IP link in the opposite order to ADD_REFRESH.
	    		if(isIPConnected ) ctLinkClientService.onGroupUpdateNotification(0,1, true, List1, List);  // Send to ctLink server
               	

			break;		        		
        }
        
        // SMS goes out only when the IP link is down and the transport preference is "SMS".
        if(!isIPConnected && prefs.getString("settings_use_ip_sms","").equals("SMS")){
	        sms_msg.Sender = Phone;
	        sms_msg.Category = SMS_Message.SMSCategory.GRP;
	        sms_intent.putExtra("outSMS",sms_msg);
	        startService(sms_intent);
        }
        // Taken for every command and held until the receiver completes a request.
        wakelock.acquire();
    }    

	private void playnotification (int wav_resource){
		try{
			// While a sound is playing, a second call starts nothing, so the saved volume is not
			// overwritten by the raised level.
			if(!isPlayingNotification){
				isPlayingNotification = true; 	
				volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The cast truncates; for example, a product of 7.5 sets volume 7.
				int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * SwanMobile.VOLUME_SET);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);							
				if(pMediaPlayer!=null) {pMediaPlayer.release();pMediaPlayer=null;}
				pMediaPlayer = MediaPlayer.create(this, wav_resource);	
	
				pMediaPlayer.setLooping(false);
				pMediaPlayer.start();
			}
			// Restores the saved volume and clears the playing flag when the sound ends.
			pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			      @Override
			      public void onCompletion(MediaPlayer player) {					
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume_org,0);							
						isPlayingNotification = false;
			      }
			    });
		}catch(Exception e){
	    	LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: "+ e.getMessage());   
		}	
	}	
}
