/*
 * Sends contact-person start and stop requests and tracks the reply. When the IP link is marked
 * connected the request goes through ctClientSwanMobileService; otherwise it goes as an SMS via
 * SMS_Transmit. onStartCommand checks the stored phone, PIN and pending flag before SendRequest
 * does the work. SendRequest starts a timeout timer, sends the request, sets CONTACT_PENDING,
 * tells Contact to show its dialog and takes a wake lock. Replies come from a CONTACT_UPDATE
 * broadcast, from the timer's stopTimer broadcast, or from onContactPersonResponse over IP. All
 * three end in updateContactPerson, which stores the name, clears the flag, hides the dialog and
 * releases the lock.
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

public class Contact_Manager extends Service implements IctLinkServerSink {
    private contactPersonManagerBinder binder = new contactPersonManagerBinder();
    private SharedPreferences               prefs;
    private SharedPreferences.Editor		editor;
	private IntentFilter intentFilter;
    private MediaPlayer pMediaPlayer;
	private AudioManager audioManager;
	/**
	 * The music-stream volume that playnotification restores once its sound finishes.
	 */
	private int volume_org;
	/**
	 * Chooses IP over SMS in SendRequest; it is set only by the add and remove listener methods.
	 */
	private boolean isIPConnected;
	private ctClientSwanMobileService ctLinkClientService;
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private BroadcastReceiver timeout_receiver;
	
	public class contactPersonManagerBinder extends Binder {
		/**
		 * The caller must use getService before addContactManagerEventListener,
		 * delContactManagerEventListener or an IP send, because all of these use
		 * ctLinkClientService.
		 */
		public Contact_Manager getService(ctClientSwanMobileService ctCSMS) { 
        	ctLinkClientService = ctCSMS;
        	return Contact_Manager.this; 
        }
    }
	
	@Override
	public IBinder onBind(Intent args0) {
		return binder;
	} 
	
	@Override
	public void onCreate() {
		isIPConnected = false;
		
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	    volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		powermanager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_CM");
        // The lock is reference counted, so each acquire needs its own release. onStartCommand
        // refuses a new request while CONTACT_PENDING is set, and updateContactPerson clears that
        // flag and releases once.
        wakelock.setReferenceCounted(true);
        
		// Timer and contact-update broadcasts both go to updateContactPerson, which filters out
		// the ones it does not handle.
		timeout_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateContactPerson(context,intent);
			}
		};
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		intentFilter.addAction("com.renraro.swanmobile.CONTACT_UPDATE");
		registerReceiver(timeout_receiver,intentFilter);

	}
	
    @Override 
    public void onDestroy() {
        isIPConnected = false;
        if (pMediaPlayer != null) {
            pMediaPlayer.release();
            pMediaPlayer = null;
        }
	    if (wakelock.isHeld()) {
	    	wakelock.release(); 
	    };
	    unregisterReceiver(timeout_receiver);
	    super.onDestroy(); 
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startid) {
        try {
	        Bundle extras = intent.getExtras();

	        if (extras != null) {
		        // valueOf throws on an unknown or missing command name; the catch below logs the
		        // error, and no request is sent.
		        Contact.COMMAND command = Contact.COMMAND.valueOf(extras.getString("cmdContact"));
		        if (command != null) {
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String phone = prefs.getString("settings_system_phone", "");
					String contact_pin = prefs.getString(Contact.CONTACT_PIN, "");
					Boolean contact_pending = prefs.getBoolean(Contact.CONTACT_PENDING, false);
					
					// A request is sent only when a system phone number and a PIN are stored and
					// no request is pending; otherwise the command is dropped without notice.
					if (!phone.equals("") && !contact_pending && !contact_pin.equals("")){
	
						switch (command){
							case CONTACT_START: 
								SendRequest(phone, contact_pin, command);
								break;
							case CONTACT_STOP:
								SendRequest(phone, contact_pin, command);
								break;	
						};
		        	}
		        }
	        }
		}catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Contact Manager service: " + e.getMessage());
		}
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Routes later requests over IP and registers this service as a sink, so
     * onContactPersonResponse receives the replies.
     */
    public void addContactManagerEventListener(IctLinkServerSource ctel) {
        isIPConnected = true;
        ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
    }

    public void delContactManagerEventListener(IctLinkServerSource ctel) {
        isIPConnected = false;
        ctLinkClientService.delctClientSwanMobileServerSinkListener(this);
    }
    private void SendRequest(String Phone, String PIN, Contact.COMMAND Command){		
		
		Intent timer_intent;	
		// The timer is started before sending, so the timeout covers both channels.
		// updateContactPerson recognises its expiry by the "OnTimeout_Contact" identifier.
		Timer_Message timer_msg = new Timer_Message();
		timer_msg.Identifier = "OnTimeout_Contact";
		timer_msg.Preference = Contact.CONTACT_PENDING;
		timer_msg.Timeout = 120;
		
		timer_intent = new Intent();
		timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timer_intent.putExtra("startTimer", timer_msg);
		startService(timer_intent);
    	
    	if (!isIPConnected) {
			// make an SMS
			Intent sms_intent = new Intent(this, SMS_Transmit.class);
			
			SMS_Message sms_msg = new SMS_Message();
			
			switch (Command){
				case CONTACT_START: 
					// For example, PIN 1234 gives the body "§CONTACT§START§1234". Sender holds the
					// number the SMS goes to.
					sms_msg.Messagebody = "§CONTACT§START§" + PIN;
					break;
				case CONTACT_STOP:
					sms_msg.Messagebody = "§CONTACT§STOP§" + PIN;
					break;
			};
			sms_msg.Sender = Phone;
			sms_msg.Category = SMS_Message.SMSCategory.CONTACT;
			
			sms_intent.putExtra("outSMS", sms_msg);
			this.startService(sms_intent);
    	} else  {
    		// send the request over IP
    		int action = 0;
			// The IP action codes are 1 for start and 0 for stop.
			switch (Command){
				case CONTACT_START: 
					action = 1;
					break;
				case CONTACT_STOP:
					action = 0;
					break;
			};
			ctLinkClientService.onContactPersonNotification(action, PIN);
		}
    	// Set pending flag
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		// The flag blocks further requests in onStartCommand until updateContactPerson resets it.
		editor.putBoolean(Contact.CONTACT_PENDING, true);
		editor.commit();
		
		// Show wait dialog
		Intent intent = new Intent();
		intent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
		intent.putExtra("CshowDialog", Contact.DialogStatus.SHOW_GETCONTACT);
		sendBroadcast(intent);
		
	    // The CPU is kept awake while the reply or the timeout is awaited.
	    wakelock.acquire();
	}
    
	private void updateContactPerson(Context context, Intent intent) {
		boolean qualified = false;
		
		Timer_Message timer_msg = (Timer_Message)intent.getParcelableExtra("stopTimer");
		String newcontact = intent.getStringExtra("newContact");
		// Only a stopTimer whose identifier matches counts; stop messages from other timers on the
		// same action are ignored.
		if ((timer_msg != null) && timer_msg.Identifier.equals("OnTimeout_Contact")){
			qualified = true;
		};

		// On a timeout alone, CONTACT_NAME stays unchanged, but the pending flag is still cleared
		// and the dialog hidden.
		if ((qualified || (newcontact != null))) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	editor = prefs.edit();

			if (newcontact != null)	{
				// An empty name means the session ended. It is stored as the idle string, which
				// Contact.UpdateButtons treats as no active person.
				if (newcontact.equals("")) {
					newcontact = getResources().getString(R.string.contact_person_idle);
	    			if (prefs.getBoolean("PREF_SOUND_CKH_BOX", true)) {
	    				playnotification(R.raw.contactstop);
	    			};
				} else if (newcontact.equals(context.getString(R.string.contact_get_person_error))) {
	    			if (prefs.getBoolean("PREF_SOUND_CKH_BOX", true)) {
	    				playnotification(R.raw.contactstop);
	    			};
				} else {
	    			if (prefs.getBoolean("PREF_SOUND_CKH_BOX", true)) {
	    				playnotification(R.raw.contactstart);
	    			};
				}
				editor.putString(Contact.CONTACT_NAME, newcontact);
			};
			// Reset pending flag
			editor.putBoolean(Contact.CONTACT_PENDING, false);
			editor.commit();
			
			Intent c_intent = new Intent();
			c_intent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
			c_intent.putExtra("CshowDialog", Contact.DialogStatus.HIDE_GETCONTACT);
			sendBroadcast(c_intent);
		    
		    if (wakelock.isHeld()) {
		    	wakelock.release(); 
		    };
		};
	}    
    
	private void playnotification(int wav_resource)
	{
		try {
	        // the volume to restore is the one in force before this notification, not a raised one
	        if (pMediaPlayer == null || !pMediaPlayer.isPlaying()) {
	            volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        }
	        // VOLUME_SET scales the stream maximum and the cast truncates; for example, a maximum
	        // of 15 and a factor of 0.5 give 7.
	        int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * SwanMobile.VOLUME_SET);
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	        
	        // Releasing a player that is still playing means its completion listener never runs,
	        // so the new player's listener restores the volume.
	        if (pMediaPlayer != null) {
	            pMediaPlayer.release();
	            pMediaPlayer = null;
	        }
	        
	        pMediaPlayer = MediaPlayer.create(this, wav_resource);
	        pMediaPlayer.setLooping(false);
	        pMediaPlayer.start();
	        // When playback ends, the volume saved before the first of any overlapping
	        // notifications is put back.
	        pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        	public void onCompletion(MediaPlayer arg0) {
        	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
	        	}
	        });
		}catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
		}		
	}

	@Override
	public void onAlarmRequestNotification(Alarm_Message alarm_msg) {
	}

	@Override
	public void onArchivedAlarmResponse(String uniqueID, int costumerID, int listCount, Archived_Data[] archivedData) {
	}

	@Override
	public void onGroupUpdateResponse(GroupList groupData_My, GroupList groupData_Not) {
	}

	@Override
	public void onContactPersonResponse(String uniqueID, int action, String nameContactPerson) {
		Intent idata = new Intent();
		String personname = nameContactPerson;
		
		Context context = getApplicationContext();
		// Action 0 maps to the empty name (stopped), action 2 to the error text, and any other
		// action passes the given name through to updateContactPerson.
		if (action==0) {
			personname = "";
		}
		
		if (action==2) {
			personname = context.getString(R.string.contact_get_person_error);
		}
		idata.putExtra("newContact", personname);
		updateContactPerson(context, idata);

	}

	@Override
	public void onSetupResponse(String uniqueID, int alarmSoundDuration, String cancelCode, String postponeCode, String systemPhonenumber, String contactPhonenumber, String contactPIN, String appPIN, int lowBatt, int aliveTick, int keepAliveTick) {
	}

	@Override
	public void onAliveAckResponse(String uniqueID) {
	}

	@Override
	public void onPhoneStatusRequest(String uniqueID) {
	}

}
