/*
 * Runs the license and setup request exchange as a service that is both started and bound. A start
 * intent carrying getLicense or getSettings, or a setup request through the IsettingsManagerSink
 * callback, does several things: it sends an outgoing SMS or an IP notification, starts a timer,
 * marks the request pending in the default shared preferences, broadcasts a SETTINGS_CONTROL
 * dialog request and takes a partial wake lock. A receiver for TIMER_CONTROL broadcasts closes the
 * request. A timeout, a new license or a new setup hides the matching dialog and releases the
 * lock, and a new license goes on to request the setup from the remembered phone number. The
 * binder returns the service to the ctLink client and records that client for IP-mode
 * notifications.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renraro.swanmobile.ctlink.client.IctLinkServerSource;
import com.renraro.swanmobile.ctlink.client.IsettingsManagerSink;
import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

import java.util.Vector;

public class Settings_Manager extends Service implements IsettingsManagerSink
{
	/**
	 * Listeners registered and removed by the ctLink side; Vector synchronizes each add and
	 * remove.
	 */
	private Vector<IctLinkServerSource> eventlisteners = new Vector<IctLinkServerSource>();
	private PowerManager powermanager;
	/**
	 * Reference counted, so each acquire in GetLicense or GetSetup adds a count, and each release
	 * in the receiver or onDestroy drops just one.
	 */
	private PowerManager.WakeLock wakelock;

    private BroadcastReceiver timeout_receiver;
    private IntentFilter intentFilter;
    
	private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    
    private settingsManagerBinder binder = new settingsManagerBinder();
    /**
     * Phone number of the last license or setup request; when a new license arrives, the setup
     * request is sent to this number.
     */
    private String phonenumber;
    
    /**
     * Set only when a client calls the binder's getService; before that an IP-mode setup request
     * sends no notification.
     */
    private ctClientSwanMobileService ctLinkClientService;
    
	@Override
	public IBinder onBind(Intent intent) 
	{
		return binder;
	}
	
	@Override
    public void onCreate() 
    {
    	powermanager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_SM");
		wakelock.setReferenceCounted(true);
    	
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Acts only on a stopTimer message whose identifier is one of the two timeout identifiers,
		// or on a newSetup or newLicense flag; all other TIMER_CONTROL broadcasts are ignored.
		timeout_receiver = new BroadcastReceiver() 
        {
        	@Override
        	public void onReceive(Context context, Intent intent) 
        	{
        		Timer_Message timer_msg = intent.getParcelableExtra("stopTimer");
        		boolean newsetup        = intent.getBooleanExtra("newSetup",false);
        		boolean newlicense      = intent.getBooleanExtra("newLicense", false);
        		
        		boolean qualified = false;
        		// The null check comes first, so a broadcast without a stopTimer extra, such as a
        		// bare newLicense, skips the identifier comparison.
        		if ((timer_msg != null) && (timer_msg.Identifier.equals("OnTimeout_Settings") || timer_msg.Identifier.equals("OnTimeout_License")))
        			qualified = true;
                
        		if (qualified || newsetup || newlicense)
        		{
        			Intent s_intent = new Intent();
        			s_intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
        			
        			// One release per qualifying broadcast; two outstanding requests need two such
        			// broadcasts before the reference-counted lock is freed.
        			if (wakelock.isHeld())
        				wakelock.release();
        			
        			// A granted license forces SMS transport and then starts the setup request, so
        			// the two steps run back to back and GetSetup takes the wake lock again.
        			if (newlicense)
        			{
        				editor = prefs.edit();
        				editor.putBoolean("settings_license_valid", true);
        				editor.putBoolean("settings_license_pending", false);
        				editor.putString("settings_use_ip_sms", "SMS");
        				editor.commit();
        				
        				s_intent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_LICENSE);
        				sendBroadcast(s_intent);
                        
                        GetSetup(phonenumber);
        			}
        			
        			if (newsetup)
	        			onNewSetupReceived(context);
	            	
        			// Only a timeout hides the timeout dialog; newSetup and newLicense hide their
        			// own dialogs.
        			if (qualified)
        			{
	            		s_intent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_TIMEOUT);
	            		sendBroadcast(s_intent);
        			}
        		}
        	}
        };
        
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
        registerReceiver(timeout_receiver, intentFilter);
    }
    
    @Override
	public void onDestroy() 
	{
    	if (wakelock.isHeld())
			wakelock.release();
    	
    	unregisterReceiver(timeout_receiver);
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) 
    {
    	// A null start intent, which Android passes when it recreates a sticky service, throws
    	// inside this try and is only logged.
    	try
    	{
    		// collect the phone number from the intent...
            Bundle extras = intent.getExtras();
            
            if (extras != null) 
            {
                String license = extras.getString("getLicense");
                String settings = extras.getString("getSettings");
                
                // If both extras are present, both requests start, license first, and phonenumber
                // ends up holding the setup number.
                if (license != null)
                {
                	GetLicense(license);
                	phonenumber = license;
                }
                if (settings != null)
                {
                	GetSetup(settings);
                	phonenumber = settings;
                }
            }
    	}
    	catch (Exception ex)
        {
        	LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Settings Manager service: " + ex.getMessage());
        }
        
        return START_STICKY;
    }
    
	public void addSettingsManagerEventListener(IctLinkServerSource ctel)
	{
		eventlisteners.add(ctel);
	}
	
	public void delSettingsManagerEventListener(IctLinkServerSource ctel)
	{
		eventlisteners.remove(ctel);
	}
	
	/**
	 * Same path as a getSettings start intent, but reached through the ctLink sink interface.
	 */
	@Override
	public void onSetupRequest(String systemPhone)
	{
		GetSetup(systemPhone);
		phonenumber = systemPhone;
	}

    /**
     * Starts the license timer, sends the license SMS, sets settings_license_pending, shows the
     * license dialog and takes a wake lock count; the TIMER_CONTROL receiver undoes the dialog and
     * the lock.
     */
    private void GetLicense(String Phone)
    {
    	Timer_Message msg = new Timer_Message();
    	msg.Identifier = "OnTimeout_License";
    	msg.Preference = "settings_license_pending";
    	msg.Timeout = 120;

    	Intent timer_intent = new Intent();
		timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
    	timer_intent.putExtra("startTimer", msg);
    	startService(timer_intent);
    	
    	Intent sms_intent = new Intent(this, SMS_Transmit.class);
		SMS_Message sms_msg = new SMS_Message();
		sms_msg.Sender = Phone;
		sms_msg.Messagebody = new String("§LIC§" + "SwanMobilePda");
		sms_msg.Category = SMS_Message.SMSCategory.LIC;
		sms_intent.putExtra("outSMS", sms_msg);
		startService(sms_intent);
		
    	editor = prefs.edit();
    	editor.putBoolean("settings_license_pending", true);
    	editor.commit();
    	
    	Intent intent3 = new Intent();
		intent3.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		intent3.putExtra("SshowDialog", Settings.DialogStatus.SHOW_LICENSE);
		sendBroadcast(intent3);
		
		wakelock.acquire();
    }
    
    /**
     * Picks the transport from settings_use_ip_sms, with SMS as the default when unset; any value
     * other than IP sends the Swansetup SMS.
     */
    private void GetSetup(String Phone)
    {
    	Timer_Message msg = new Timer_Message();
    	msg.Identifier = "OnTimeout_Settings";
    	msg.Preference = "settings_setup_pending";
    	msg.Timeout = 120;

    	Intent timer_intent = new Intent();
		timer_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
    	timer_intent.putExtra("startTimer", msg);
    	startService(timer_intent);
    	
    	editor = prefs.edit();
    	editor.putBoolean("settings_setup_pending", true);
    	editor.commit();
    	
    	if (prefs.getString("settings_use_ip_sms", "SMS").equals("IP"))
    	{
    		// In IP mode with no bound client nothing is sent, yet the pending flag, dialog and
    		// wake lock are still set, so only the timer closes the request.
    		if (ctLinkClientService != null)
    			ctLinkClientService.onSetupNotification();
    	}
    	else
    	{
    		Intent sms_intent = new Intent(this, SMS_Transmit.class);
    		SMS_Message sms_msg = new SMS_Message();
    		sms_msg.Sender = Phone;
    		sms_msg.Messagebody = "Swansetup";
    		sms_msg.Category = SMS_Message.SMSCategory.SETUP;
    		sms_intent.putExtra("outSMS", sms_msg);
    		startService(sms_intent);
    	}
		
    	Intent intent2 = new Intent();
		intent2.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		intent2.putExtra("SshowDialog", Settings.DialogStatus.SHOW_SETUP);
		sendBroadcast(intent2);
		
		wakelock.acquire();
    }
    
    /**
     * Records the receive time and clears settings_setup_pending. If a remote request set
     * system_request, its stored phone becomes both settings_system_phone and PREF_SETUP_PHONE and
     * the flag is cleared. Otherwise settings_system_phone is copied from PREF_SETUP_PHONE.
     */
    private void onNewSetupReceived(Context context)
    {
    	// Intent broadcasted when a new setup was received...
		Intent s_intent = new Intent();
		s_intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
	                		
		editor = prefs.edit();
		editor.putLong("settings_setup_received", System.currentTimeMillis());
		editor.putBoolean("settings_setup_pending", false);
		
		if (prefs.getBoolean("system_request", false))
		{
			editor.putString("settings_system_phone",prefs.getString("system_request_system_phone",""));
			editor.putString("PREF_SETUP_PHONE", prefs.getString("system_request_system_phone",""));
			editor.putBoolean("system_request", false);
		}
		else
			editor.putString("settings_system_phone", prefs.getString("PREF_SETUP_PHONE", ""));
		
		// All edits from both branches are written in one commit.
		editor.commit();
		
		s_intent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_SETUP);
		sendBroadcast(s_intent);
		
		Toast.makeText(context, context.getString(R.string.settings_new_setup), Toast.LENGTH_LONG).show();
    }
    
	public class settingsManagerBinder extends Binder
	{
		/**
		 * Records the caller as the IP notification target, so this call must happen before
		 * IP-mode setup requests can reach the ctLink client.
		 */
		public Settings_Manager getService(ctClientSwanMobileService ctCSMS) 
		{
	        ctLinkClientService = ctCSMS;
	        return Settings_Manager.this;
	    }
	 };
}
