/*
 * Drives the main screen of the alarm client and ties it to the link service, the helper services
 * and the stored preferences. onCreate resets status preferences, binds ctClientSwanMobileService
 * through ctConnect when the setup calls for IP with DHCP, asks for the PIN, and registers two
 * broadcast receivers. The binding callback registers this activity as a listener and opens the
 * link; onConnected then asks Group_Manager for a group refresh. Other screens and services report
 * progress by writing preferences and sending broadcasts, and this activity redraws its buttons,
 * contact text and battery icon from those preferences. Several buttons inject test SMS messages
 * and a timed sequence of test alarms, and onDestroy stops the helper services and unregisters the
 * receivers.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renraro.swanmobile.ctlink.client.IctClientSwanMobileService;
import com.renraro.swanmobile.ctlink.client.IctLinkServerSink;
import com.renraro.swanmobile.ctlink.client.ctClientSwanMobileService;

/**
 * Implements the click, link-sink, link-service, sensor and phone-state listener interfaces so the
 * bound service and the monitors can call straight back into this activity; only some of the
 * callbacks act.
 */
public class SwanMobile extends Activity 
					  implements
							View.OnClickListener,
							IctLinkServerSink, 
    	  					IctClientSwanMobileService,
							ISensorListener,
							IPhoneStateListener {
	
	public static final boolean LOGGING_TO_FILE = false;
	public static final boolean LOG_DEBUG = false;
	public final static boolean LOG_DEBUG_AH_TICK = false;
	public static final String LOG_TAG = "SwanMobile";
	public final static boolean SHOW_BATTERY_ICON = true;
	public final static float VOLUME_SET = 0.75f;
	public final static float VOLUME_SET_ALARM = 1.0f;
	public static final String ACCESS_PIN_GRANTED = "access_pin_granted";
	public static final int VOLUME_ALARM_STEP_TIMEOUT = 8000;
	
	public final static boolean USE_PHONE_MONITOR = false;
	public final static boolean USE_SENSOR_MONITOR = false;
	public final static boolean DELIVERY_REPORT = false;
	public final static boolean USE_MEMORY_MONITOR = false;
	
	public final static boolean USE_CTLINK = true;
	
	private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Intent intent;
    private Resources res;
    private Button alarmButton;
    private Button alarmdetailButton;
    private Button alarmgroupButton;
    private Button contactpersonButton;
    private Vibrator pVibrator;
    /**
     * Boxed flag set to false in onCreate before any bind is attempted, so later comparisons such
     * as mIsBound == true have a value to unbox; onServiceConnected sets it true.
     */
    private Boolean mIsBound;
    /**
     * Set in onResume from whether a system phone number is stored; the settings receiver's
     * timeout branch reads it to choose between enabling and disabling the UI.
     */
    private Boolean configured;
    private Intent itest;
    private Boolean mUserTerminated;
    private PhoneStateMonitor phoneState;
    private SensorMonitor sensorMonitor;
    /**
     * Kept in step by onConnected and onDisconnected; GetGroups sends a group refresh in IP mode
     * only while this is true.
     */
    private boolean isConnected = false;
    
    private Handler hTest = new Handler();
    /**
     * Step of the rTest sequence; it starts at 10 so the first run sends a new test alarm.
     */
    private int state=10;
    /**
     * Number of the next test alarm; it also picks the postpone value and ends the sequence once
     * it reaches 4.
     */
    private int alarm_no = 1;
    private ctClientSwanMobileService ctLinkClientService;
    private ImageView battery_icon;
    /**
     * Last level passed to onBatteryChanged; 0 is drawn as the unknown-battery icon.
     */
    private int batteryLevel;
    /**
     * Written only by EnableUI and DisableUI; batteryIconUpdate shows the unknown icon while it is
     * false.
     */
    private boolean uiEnabled;
    
    @Override
	public void onConnected() {		
		// The flag is set before GetGroups runs because GetGroups refuses an IP refresh while
		// isConnected is false.
		isConnected = true;
		
		// Get relevant groups
		// IP connection - ask for relevant group list
		GetGroups();
	}

	@Override
	public void onDisconnected() {
		
		isConnected = false;
	}
	
    @Override
    public void onAlarmRequestNotification(Alarm_Message alarm_msg) {
    	// Ignore
 	}

	@Override
	public void onArchivedAlarmResponse(String uniqueID, int costumerID,
			int listCount, Archived_Data[] archivedData) {
	 
	}
	
	@Override
	public void onGroupUpdateResponse(GroupList groupData_My,
			GroupList groupData_Not) {
	
	}

	@Override
	public void onContactPersonResponse(String uniqueID, int action,
			String nameContactPerson) {
		
	}

	@Override
	public void onSetupResponse(
			String uniqueID, 
			int alarmSoundDuration, 
			String cancelCode, 
		    String postponeCode, 
		    String systemPhonenumber, 
		    String contactPhonenumber,
		    String contactPINCode,
		    String appPINCode,
			int lowBatt,
			int aliveTick,
			int keepAliveTick) {

	}

	@Override
	public void onAliveAckResponse(String uniqueID) {

	}
	
	@Override
	public void onPhoneStatusRequest(String uniqueID) {
	
	}

	/**
	 * Binding callback used by ctConnect; the cast to ServiceBinder relies on the service running
	 * in this process and handing back its local binder.
	 */
	private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
             	mIsBound = true;
             	
            	ctClientSwanMobileService.ServiceBinder binder = (ctClientSwanMobileService.ServiceBinder) service;
            	ctLinkClientService = binder.getService();
            	
            	// Both listeners are registered before ctLinkConnect, so callbacks produced while
            	// the connection is being set up reach this activity.
            	ctLinkClientService.addctClientSwanMobileServerSinkListener(SwanMobile.this);
            	ctLinkClientService.addctClientServiceListener(SwanMobile.this);
                       
                ctLinkConnect();
        }
        // Also called directly with a null name after each explicit unbind, because the system
        // does not call it on unbindService; clearing ctLinkClientService lets ctConnect bind
        // again on its next call.
        public void onServiceDisconnected(ComponentName className) {
        		
        		ctLinkClientService.delctClientSwanMobileServerSinkListener(SwanMobile.this);
                ctLinkClientService.delctClientServiceListener(SwanMobile.this);
                ctLinkClientService = null;
        }
    };
    
	/**
	 * Test sequence run on the main thread through hTest: each run acts on state, updates it and
	 * reposts itself. Traced from state 10: alarm 1 is sent with postpone 3, and the next run is
	 * posted in 7000 ms. Alarm 2 is sent with postpone 1, and the next run is posted in 5000 ms.
	 * Alarm 3 is sent, alarm_no becomes 4, and the callback that was just posted is removed, so
	 * the sequence stops at state 11.
	 */
	private Runnable rTest = new Runnable() {

		@Override
		public void run() {
			
			switch (state) {
			
			// Broadcasts the show-pending-with-sound update to whatever receives the alarm
			// handler's extra-info action, then runs again after 3 seconds.
			case 0: {
				itest = null;
				itest = new Intent();
            	itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
            	itest.putExtra("Alarm_Update",AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString());
            	sendBroadcast(itest);
            	hTest.postDelayed(this, 3000); // wait 3 seconds...
                state = 1;
                break;
			}
				
			// Broadcasts the remove-pending update and reposts itself after 3 seconds.
			case 1: {
				itest = null;
				itest = new Intent();
            	itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
            	itest.putExtra("Alarm_Update",AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString());
            	sendBroadcast(itest);
            	hTest.postDelayed(this, 3000); // wait 3 seconds...
                state = 3;
                break;
			}

			// Broadcasts remove-with-sound, removes pending runs of this runnable and returns the
			// sequence to state 0.
			case 2: {
				itest = null;
				itest = new Intent();
            	itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
            	itest.putExtra("Alarm_Update",AlarmHandler.AlarmVisibility.REMOVE_WITHSOUND.toString());
            	sendBroadcast(itest);
            	hTest.removeCallbacks(this);
                state = 0;
			}
			
			case 10: {
				// Create and send NEW alarm message 
				String Postpone = "1";
				// Alarm 1 gets postpone value "3"; alarms 2 and 3 keep the default "1".
				if (alarm_no==1) {Postpone = "3";}
				if (alarm_no==2) {Postpone = "1";}
				if (alarm_no==3) {Postpone = "1";}
				
                SMS_Message sms = new SMS_Message();
                sms.Sender = "+4500000001";
                // The body is a §-separated record: alarm number, postpone value, then fixed
                // sample person, address, phone and help text, with the alarm number appended at
                // the end.
                sms.Messagebody = ("§")+(Integer.toString(alarm_no))+("§")+(Postpone)+("§Jens Hansen§Eksempelgade 1, 0000 Eksempelby§+4500000003§Jens skal have hjælp til toiletbesøg. Alarm nummer: ")+(Integer.toString(alarm_no));
	    		sms.Category = SMS_Message.SMSCategory.ALARM;
	    		
        		Intent i = new Intent();
        		i.setAction("com.renraro.swanmobile.SMS_RECEIVE");
        		i.putExtra("SMS_NewAlarm",sms);
            	// Passed as an implicit intent on the SMS_RECEIVE action, so the new alarm reaches
            	// whichever service handles incoming SMS exactly as a received message would.
            	StartService(i);
            	
            	alarm_no++;
            	
            	// Each branch removes any queued run before posting, so only one pending run of
            	// rTest exists at a time.
            	if (alarm_no==3) {
            		hTest.removeCallbacks(this);
            		hTest.postDelayed(this, 5000); // wait 5 seconds...
            	}
            	else {
            		hTest.removeCallbacks(this);
            		hTest.postDelayed(this, 7000); // wait 7 seconds...
            	}
            	
            	// Checked after the repost above, so this removal cancels the run that was just
            	// queued and ends the sequence after three alarms.
            	if (alarm_no==4) {
            		hTest.removeCallbacks(this);
            		state = 11;
            	}
            	break;
			}
				
			}
		}
	};

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Stop start-up service just to make sure...
    	stopService(new Intent(this, Start_SwanMobile_Service.class));
    	// Both flags start false here; binding later sets mIsBound, and only the user-exit paths
    	// set mUserTerminated.
    	mIsBound = false;
    	mUserTerminated = false;
    	
    	setContentView(R.layout.main);
    	  	
    	// The battery icon starts hidden with the unknown image until batteryIconUpdate decides
    	// from the transport mode.
    	battery_icon = (ImageView) findViewById(R.id.battery_status);
    	battery_icon.setImageResource(R.drawable.battery_unknown);
    	battery_icon.setVisibility(View.INVISIBLE);
    	
    	uiEnabled = false;
    	batteryLevel = 0;
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	// Clear auto start flag
    	editor = prefs.edit();
        // Clears the autostart checkbox preference each time the activity is created.
        editor.putBoolean("PREF_AUTOSTART_CKH_BOX", false);
        editor.commit();
    	
    	isConnected = false;
    	
    	// Connect..
    	ctConnect();
	  	
    	if (prefs.getBoolean("system_alarm_simple_mode", false) == true) {
		}
    	
    	prefs.getInt("system_alarm_simple_mode_timeout", 600);
 
		// Ask for PIN if required
        AskForPIN();
        
        // Reset UI related stuff
    	editor = prefs.edit();
    	// Resets the status values that Group_Manager, Contact_Manager and Settings_Manager write,
    	// so until they report, the group button shows its no-groups icon and nothing is marked
    	// pending.
    	editor.putBoolean("GROUP_PENDING",false);
    	editor.putInt("GROUP_PENDING_COUNT", 0);
        editor.putInt("MYGROUP_COUNT", 0);
        editor.putInt("NOTGROUP_COUNT", 0);
    	editor.putBoolean("settings_license_pending",false);
    	editor.putBoolean("settings_setup_pending",false);
    	editor.putBoolean("CONTACT_PENDING",false);
    	editor.commit();
    	
        // Alarm details button
        alarmdetailButton = (Button) findViewById(R.id.alarmdetails);
        alarmdetailButton.setOnClickListener(this);

        // Alarm group button
        alarmgroupButton = (Button) findViewById(R.id.alarmgroups);
        alarmgroupButton.setOnClickListener(this);
        
        // Contact person button
        contactpersonButton = (Button) findViewById(R.id.contact_person);
        contactpersonButton.setOnClickListener(this);
        
        //Alarm button
        alarmButton = (Button) findViewById(R.id.alarmbutton);
        // Visibility is set before the listener so the alarm button appears only when the extra
        // button is enabled and IP transport is selected.
        updateAlarmVisibility();
        alarmButton.setOnClickListener(this);
        
        // Continue button
        final View continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        // About button
        final View aboutButton = findViewById(R.id.about_button);
        aboutButton.setOnClickListener(this);
        
        // Exit button
        final View exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        // New alarm button
        final View newButton = findViewById(R.id.new_button);
        newButton.setOnClickListener(this);
        
        // Register intent receiver for status UI control from Group, Contact and Settings
        status_receiver = new BroadcastReceiver() {
        	// One broadcast may carry any of the three dialog-status extras; each non-null one is
        	// handled on its own, so a single intent can update several parts of the screen.
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		
        		Group.DialogStatus ds_g = (Group.DialogStatus) intent.getSerializableExtra("GshowDialog");
        		Contact.DialogStatus ds_c = (Contact.DialogStatus) intent.getSerializableExtra("CshowDialog");
        		Settings.DialogStatus ds_s = (Settings.DialogStatus) intent.getSerializableExtra("SshowDialog");
        		
        		if (ds_g != null) {
        			switch (ds_g) {
	        			// Show and hide of the group dialog both just redraw the group button from
	        			// the GROUP_PENDING and MYGROUP_COUNT preferences.
	        			case SHOW_GETGROUP: {
	        				// Get group in progress
	        				UpdateGroupStatus();
	        				break;
	        			} 
	        			case HIDE_GETGROUP: {
	        				// Get group ready - hide dialog
	        				UpdateGroupStatus();
	        				break;
	        			}
	        			default: {
	        				break;
	        			}
        			}
        		}
        		
        		if (ds_c != null) {
        			switch (ds_c) {
	        			// Both contact states redraw the contact name from the CONTACT_NAME
	        			// preference.
	        			case SHOW_GETCONTACT: {
	        				// Get contact in progress
	        				UpdateContactPersonStatus();
	        				break;
	        			} 
	        			case HIDE_GETCONTACT: {
	        				// Get contact ready - hide dialog
	        				UpdateContactPersonStatus();
	        				break;
	        			}
	        			default: {
	        				break;
	        			}
        			}
        		}
        		
        		if (ds_s != null) {
        			switch (ds_s) {
	        			// While setup runs, the buttons are disabled and the alarm button's
	        			// visibility is re-read from the settings.
	        			case SHOW_SETUP: {
	        				// Setup in progress
	        				DisableUI();
	        				updateAlarmVisibility();
	        				break;
	        			} 
	        			case HIDE_SETUP: {
	        				// Setup ready
	        				// If SMS -> intern server no longer needed
	        				if (prefs.getString("settings_use_ip_sms", "").equals("SMS"))
	        				{
	        					// In SMS mode the IP link service is unbound and stopped once
	        					// setup finishes.
	        					stopctClientSwanMobile_Service();
	        				}
	        				
	        				// AskForPIN runs again after setup because it first revokes access and
	        				// then prompts again, or grants access, according to the new settings.
	        				EnableUI();   	
	        				// Ask for PIN if required
	        		        AskForPIN();
	        				UpdateGroupStatus();
	        				updateAlarmVisibility();
	        				break;
	        			}
	        			case HIDE_TIMEOUT: {
	        				// Applies the same enable rule as onResume: a system phone is stored
	        				// and no setup is pending.
	        				if (configured && !prefs.getBoolean("settings_setup_pending",false))
	        				{
	        					// Complete UI enable
	        					EnableUI();
	        					updateAlarmVisibility();
	        					UpdateGroupStatus();
	        					UpdateContactPersonStatus();
	        				}
	        				else
	        				{
	        					DisableUI();
	        					updateAlarmVisibility();
	        				}
	        				break;
	        			}
	        			default: {
	        				break;
	        			}
        			}
        		}
        		
        	}
        	
        };
        // The three control actions share one receiver; which extra is present decides the
        // handling.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.GROUP_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
    	registerReceiver(status_receiver, intentFilter);
    	
    	// Register intent receiver for system request from service
        system_receiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		
        		// A SMS_CON_IP request calls ctConnect, which binds when unbound and fully rebinds
        		// when already bound.
        		System_Message.SystemRequest sysreq = (System_Message.SystemRequest) intent.getSerializableExtra("System_Request");
        		if (sysreq != null) {
	        		switch (sysreq) {
	        			case SMS_CON_IP: {
	        				ctConnect();
	        				break;
	        			} 
	        			default: {
	        				break;
	        			}
	        		}
        		}
        	}
        	
        };
        system_intentFilter = new IntentFilter();
        system_intentFilter.addAction("com.renraro.swanmobile.SYSTEM_REQUEST");
    	registerReceiver(system_receiver, system_intentFilter);
    }
    
	@Override
	public void onStop() {
		
    	super.onStop();
    }

    @Override
    public void onResume() {
    	
        super.onResume();
        
        // res is assigned here and used by UpdateContactPersonStatus, which onResume calls further
        // down.
        res = getResources();
        
    	// Get a handle to the system service in order to vibrate on click
        pVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        
        // Check setup
        if (prefs.getString("settings_system_phone", "").equals(""))
    	{
			// An empty settings_system_phone means setup never arrived, so the user is told and
			// the UI stays disabled.
			Toast.makeText(this, getString(R.string.settings_missing_setup), Toast.LENGTH_LONG).show();
			configured=false;
    	}
        else
        {
        	configured = true;
        }
        
        // Buttons are fully enabled only when configured and no setup is pending; otherwise they
        // stay greyed and only the alarm button's visibility is refreshed.
        if (configured && !prefs.getBoolean("settings_setup_pending", false))
        {
        	// Complete UI enable
        	EnableUI();
        	updateAlarmVisibility();
        	UpdateGroupStatus();
        	UpdateContactPersonStatus();
        }
        else
        {
        	DisableUI();
        	updateAlarmVisibility();
        }  
    }
   
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    	
    	// Clean up
    	if (sensorMonitor != null)
    	{
    		sensorMonitor.stop();
    	}
    	
    	if (phoneState != null)
    	{
    		phoneState.stop();
    	}
    	
    	// If PIN enabled - access not granted anymore
    	if (prefs.getBoolean("PREF_PIN_CKH_BOX", false)) {
	    	// With the PIN option on, the grant is revoked on destroy so the next start must pass
	    	// the PIN check again.
	    	editor = prefs.edit();
	    	editor.putBoolean(ACCESS_PIN_GRANTED,false);
	    	editor.commit();
    	}
    	
    	// Stops any pending test sequence run before the handler's activity goes away.
    	hTest.removeCallbacks(rTest);
    	
    	if (mIsBound) {
        	// onServiceDisconnected is called by hand after unbinding so the listeners are removed
        	// and the service reference is cleared.
        	unbindService(connection);
        	connection.onServiceDisconnected(null);
        	mIsBound = false;
        }
    	
		// Stop services 
    	stopService(new Intent(this, SMS_Transmit.class));
		// Stops each helper service by class, including the link service that was just unbound.
		stopService(new Intent(this, AlarmHandler.class));
		stopService(new Intent(this, Timer_Control.class));
		stopService(new Intent(this, Settings_Manager.class));
		stopService(new Intent(this, Group_Manager.class));
		stopService(new Intent(this, Contact_Manager.class));
		stopService(new Intent(this, AlarmDbService.class));
		stopService(new Intent(this, Start_SwanMobile_Service.class));
		stopService(new Intent(this, ctClientSwanMobileService.class));
		
		// Unregister intent receiver
    	unregisterReceiver(status_receiver);
    	// Both receivers were registered in onCreate and are released here, paired with that call.
    	unregisterReceiver(system_receiver);
    }

    /**
     * Back moves the task to the background instead of finishing, so onDestroy and its service
     * shutdown do not run and the link stays up.
     */
    @Override
    public void onBackPressed() {
    	
    	// Minimize
    	moveTaskToBack(true);
    }
    @Override
    public void onRestart() {
    	
        super.onRestart();
    }
    @Override
    public void onStart() {
    	
        super.onStart();
    }
    
    @Override
    public void onPause() {   
    	
        super.onPause();	
    }
         
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        super.onCreateOptionsMenu(menu);  
        
        // Inflates the options menu; the settings and about items are also given intents that
        // point back at this activity.
        getMenuInflater().inflate(R.menu.options, menu);
        // Settings
        MenuItem settings = menu.findItem(R.id.settings_menu_item);
        settings.setIntent(new Intent(this, SwanMobile.class));
        
        // About
        MenuItem about = menu.findItem(R.id.about_menu_item);
        about.setIntent(new Intent(this, SwanMobile.class));

        return true;
    }
    
    /**
     * Returns true for every item, so each selection counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        super.onOptionsItemSelected(item);
    	    	
        switch (item.getItemId()) {
        
        case R.id.settings_menu_item:
        	
            intent = new Intent(this, Settings.class);
            startActivity(intent);

            break;
 
        case R.id.about_menu_item:
        	
	        intent = new Intent(this, About.class);
	        
	        // Get software version
	        intent.putExtra("Version", getSoftwareVersion());
	        // The About screen shows one of two license texts, chosen by the
	        // settings_license_valid preference.
	        if (prefs.getBoolean("settings_license_valid", false))
	        {
	        	intent.putExtra("License", getString(R.string.about_license_text2));
	        }
	        else
	        {
	        	intent.putExtra("License", getString(R.string.about_license_text1));
	        }
	        intent.putExtra("IMSI", getIMSI());
	        intent.putExtra("IP", getLocalIpAddress());
	        // The CT extra reports the link state only while a service is bound; otherwise it is
	        // false.
	        if (ctLinkClientService != null)
	        {
	        	intent.putExtra("CT", ctLinkClientService.isConnected());
	        }
	        else
	        {
	        	intent.putExtra("CT", false);
	        }
	        
	        startActivity(intent);
	                
	        break;
	        
        case R.id.exit_menu_item:
        	// Marks a user exit before finish, which leads to onDestroy stopping all helper
        	// services.
        	mUserTerminated = true;
	    	finish();
			
			break;
			
        default:

            break;
        }

        return true;
    } // onOptionsItemSelected
 
	@Override
    public void onClick(View v) { 	
		
        switch (v.getId()) {

        case R.id.alarmdetails:

            intent = new Intent(this, AlarmDetailsMain.class);
            startActivity(intent);
            
            break;
            
        case R.id.alarmgroups:

            intent = new Intent(this, Group.class);
            startActivity(intent);
            
            break;
            
        case R.id.contact_person:

            intent = new Intent(this, Contact.class);
            startActivity(intent);
            
            break;
            
        // Vibrates for 40 ms as feedback, then raises the alarm through the link service only if
        // one is bound; with no service the press does nothing more.
        case R.id.alarmbutton:
        	            
            // Vibrate on click
            pVibrator.vibrate(40);
            
            if (ctLinkClientService != null)
            {
            	ctLinkClientService.onRaiseAlarmNotification();
            }
            
            break;
                    
        case R.id.continue_button:
        	
        	// Create and send test system setup SMS using SMS
            SMS_Message sms_continue = new SMS_Message();
            sms_continue.Sender = "+4500000001";
    		sms_continue.Messagebody = "§SYS§CON§+4500000001§192.168.1.1§UDP§+4500000002§192.168.1.100§255.255.255.0§192.168.1.1§Wireless§DHCP_ON§SMS§LIC_OFF";
    		sms_continue.Category = SMS_Message.SMSCategory.SYS;
    		new System_Message(sms_continue, SwanMobile.this);
    		
            break;
            
        case R.id.new_button:
        	
        	// Resets the test sequence and removes any queued run before posting a new one after 1
        	// second, so repeated presses restart the sequence instead of running two at once.
        	state = 10;
        	alarm_no = 1;
        	
        	hTest.removeCallbacks(rTest);
        	hTest.postDelayed(rTest, 1000);
        	
            break;
            
        case R.id.about_button:
        	
        	// Create and send test phone number SMS
            SMS_Message sms_about = new SMS_Message();
            sms_about.Sender = "+4500000001";
    		sms_about.Messagebody = "§SYS§PHO§+4500000002";
    		sms_about.Category = SMS_Message.SMSCategory.SYS;
    		new System_Message(sms_about, SwanMobile.this);
          
            break;
            
        case R.id.exit_button:
        	
        	// Create and send test system setup SMS using IP
            SMS_Message sms_exit = new SMS_Message();
            sms_exit.Sender = "+4500000001";
    		sms_exit.Messagebody = "§SYS§CON§+4500000001§192.168.1.1§UDP§+4500000002§192.168.1.100§255.255.255.0§192.168.1.1§Wireless§DHCP_ON§IP§LIC_OFF";
    		
    		sms_exit.Category = SMS_Message.SMSCategory.SYS;
    		new System_Message(sms_exit, SwanMobile.this);
    		
            break;
            
        } // switch
    } // onClick
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	
    	super.onActivityResult(requestCode, resultCode, data); 
    	
		// Request code 2345 is the one AskForPIN uses to start the PIN screen; other results are
		// ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 2345) {
			
			String receivedPIN = data.getStringExtra("PIN");
			
			// Check
			if (receivedPIN.equals("") || prefs.getString("settings_pin", "").equals(""))	{
				Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				finishActivity(2345);
				
				mUserTerminated = true;
				finish();
			}
			else if (prefs.getString("settings_pin", "").equals(receivedPIN)) {
	    		editor = prefs.edit();
	    		editor.putBoolean(ACCESS_PIN_GRANTED,true);
	    		editor.commit();
			
	    		// Get relevant groups
	    		// IP connection - ask for relevant group list
	    		GetGroups();
			}
			else {
				Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
				finishActivity(2345);
				
				mUserTerminated = true;
				finish();
			}
		}
    }

    public void onRSSIChanged(String signalStrength) {
    }

    public void onLocationChanged(String Cid, String Lac) {
		
    }

	/**
	 * Returns "0" when no service is bound or when the service call throws; otherwise it returns
	 * the service's address string.
	 */
	private String getLocalIpAddress() { 
		
		 String ipString = "0";
		 
		 try {	
			 if (ctLinkClientService != null)
			 {
				 ipString = ctLinkClientService.getIPAddress();
			 }
		 }catch (Exception e) { 
			 
			 ipString = "0";
		 } 
		 
		 return ipString;
	}
    
	/**
	 * Wrapper for startService, used by the test sequence to deliver the simulated SMS intent.
	 */
	private void StartService(Intent i) {	
		
		startService(i);
	}
	
    /**
     * Receivers and filters are created in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver status_receiver;
    private IntentFilter intentFilter;
    private BroadcastReceiver system_receiver;
    private IntentFilter system_intentFilter;
    
    /**
     * Icon choice: a pending request shows the refresh icon; otherwise one or more own groups
     * shows the plus icon and zero shows the minus icon. The button is enabled on every call,
     * whatever the icon.
     */
    private void UpdateGroupStatus() {
    	
    	// Check status of group management
    	Boolean group_pending = prefs.getBoolean("GROUP_PENDING", false);
    	int mygroup_count = prefs.getInt("MYGROUP_COUNT", 0);
    	
        // Group button
        if (group_pending) {
        	alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrprefresh, 0, 0);
        }
        else {
        	if (mygroup_count > 0) {
        		alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpplus, 0, 0);
        	}
        	else {
        		alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpminus, 0, 0);
        	}
        }
        alarmgroupButton.setEnabled(true);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
    }
    
    /**
     * Falls back to the idle text when no contact name is stored; it needs res, which onResume
     * assigns.
     */
    private void UpdateContactPersonStatus() {
    	
    	// Get selected contact person
    	String contact_name = prefs.getString("CONTACT_NAME", res.getString(R.string.contact_person_idle));
    	// Update in UI
    	TextView tv_contactname = (TextView) findViewById(R.id.contact_person_text);
    	tv_contactname.setText(contact_name);
    }
    
    /**
     * Turns on the three navigation buttons and the alarm button with focus colours and red
     * background, then redraws the battery icon because its image depends on uiEnabled.
     */
    private void EnableUI() {
    	
    	uiEnabled = true;
    	
        // Alarm detail button
        alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmdetailButton.setEnabled(true);
        alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_focus));
        
        // Alarm group button
        alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main, 0, 0);
        alarmgroupButton.setEnabled(true);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
        
        // Contact button button
        contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main, 0, 0);
        contactpersonButton.setEnabled(true);
        contactpersonButton.setTextColor(getResources().getColor(R.color.stt_focus));
        
        // Alarm button
        Drawable draw = this.getResources().getDrawable(R.drawable.button_red_color_selector_main_test);
        alarmButton.setBackgroundDrawable(draw);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmButton.setEnabled(true);
        alarmButton.setTextColor(getResources().getColor(R.color.white));
        
        // Update battery icon
        batteryIconUpdate();
    }
    
    /**
     * Mirror of EnableUI using the greyed drawables and unfocused colours; uiEnabled is cleared
     * first so the battery redraw shows the unknown icon.
     */
    private void DisableUI() {
    	
    	uiEnabled = false;
    	
        // Alarm detail button
        alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmdetailButton.setEnabled(false);
        alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        // Alarm group button
        alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
        alarmgroupButton.setEnabled(false);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        // Contact button button
        contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main1, 0, 0);
        contactpersonButton.setEnabled(false);
        contactpersonButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        // Alarm button
        Drawable draw = this.getResources().getDrawable(R.drawable.button_red_color_selector_main_test1);
        alarmButton.setBackgroundDrawable(draw);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmButton.setEnabled(false);
        alarmButton.setTextColor(getResources().getColor(R.color.stt_unfocus));
        
        // Update battery icon
        batteryIconUpdate();
    }
    
    /**
     * In SMS mode the refresh is always sent; in IP mode only once the link reports it is
     * connected. The request goes to Group_Manager as a REFRESH command on its control action.
     */
    private void GetGroups() {
    	
		// SMS, or IP when connected - ask for relevant group list
		if (prefs.getString("settings_use_ip_sms", "").equals("SMS") || isConnected) {
			Intent group_intent = new Intent(SwanMobile.this, Group_Manager.class);
			group_intent.putExtra("cmdGroups", Group.COMMAND.REFRESH.name());
			group_intent.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
			startService(group_intent);
		}
    }
    
    /**
     * Access is revoked first, and if no setup time has been stored it stays revoked with no
     * prompt. With setup present, the PIN option either starts the PIN screen for result 2345,
     * with a bundle telling it not to allow back, or grants access at once and requests groups.
     */
    private void AskForPIN() {
    	
    	// Access not granted until PIN has been checked
    	editor = prefs.edit();
    	editor.putBoolean(ACCESS_PIN_GRANTED,false);
    	editor.commit();
    	
    	// External setup or intern - if not done - do not ask for anything
    	if (prefs.getLong("settings_setup_received", 0) != 0) {	
        	
        	// Check for PIN here!
        	if (prefs.getBoolean("PREF_PIN_CKH_BOX", false)) {
        		
        		// Ask for PIN code
        		intent = new Intent(this, PIN.class);
        		Bundle b = new Bundle();
        		b.putBoolean("Allow", false);
        		intent.putExtra("BackPressed", b);
        		startActivityForResult(intent, 2345);		
        	}
        	else {
        		// No PIN - Access granted
	    		editor = prefs.edit();
	    		editor.putBoolean(ACCESS_PIN_GRANTED,true);
	    		editor.commit();
	    		
	    		// Get relevant groups
	    		// IP connection - ask for relevant group list
	    		GetGroups();
        	}
    	}
    }
    
    /**
     * Returns an empty string when the package lookup fails, after writing the error to
     * LogService.
     */
    private String getSoftwareVersion() {  
    	 
    	String version = "";  

    	try {  
    		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);  
    		version = packageInfo.versionName;  
    	} catch (PackageManager.NameNotFoundException e) {  
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Package name not found");  
    	}  

    	return version;
    }
    
    /**
     * Returns "n/a" when the subscriber id is null or when the lookup throws, for example a
     * SecurityException when the phone-state permission is not granted.
     */
    private String getIMSI() {  
    	 
    	String imsi = "n/a";  

    	try {  
    		
                TelephonyManager mTelephonyMgr;
                mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                imsi = mTelephonyMgr.getSubscriberId();
                if (imsi == null) {imsi = "n/a";}
	          
    	} catch (Exception e) {  
            imsi = "n/a";  
    	}  

    	return imsi;
    }
    
    /**
     * Binds only when a system phone is stored or a system request flag is set, IP transport is
     * chosen and DHCP is on (default true). When unbound it binds with auto-create; when bound it
     * unbinds, clears the listeners, stops the service and binds again to force a fresh service
     * and connection.
     */
    private void ctConnect() {
    	
    	// Only connect when set up for IP with DHCP; reconnect if already bound
    	if ((!prefs.getString("settings_system_phone", "").equals("")
				|| prefs.getBoolean("system_request", false)) 
				&& prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("settings_use_dhcp", true)) {
    		if (ctLinkClientService == null)
			{
				Intent intent = new Intent(this, ctClientSwanMobileService.class);
				bindService(intent, connection, Context.BIND_AUTO_CREATE); 
			}
			else {
	            if (mIsBound == true) {
	                unbindService(connection);
	                connection.onServiceDisconnected(null);
	                mIsBound = false;
	                stopService((new Intent(this, ctClientSwanMobileService.class)));
	                ctLinkClientService = null;
	                Intent intent = new Intent(this, ctClientSwanMobileService.class);
					bindService(intent, connection, Context.BIND_AUTO_CREATE ); 
	            }
	        }
        }

    }
    
    private void ctLinkConnect() {
    	
    	if (prefs.getString("settings_udp_tcp", "UDP").equals("UDP"))
		{
			ctLinkClientService.ctSetupConnection("");
		}
		else
		{
			ctLinkClientService.ctSetupConnection(prefs.getString("settings_system_ip", "127.0.0.1"));
		}
    }
    
    private void updateAlarmVisibility()
    {
    	// Visible only when settings_extra_button equals 1 and IP transport is chosen; INVISIBLE
    	// keeps the button's layout space.
    	if (prefs.getInt("settings_extra_button", 0) == 1 && prefs.getString("settings_use_ip_sms", "").equals("IP"))
		{
			alarmButton.setVisibility(View.VISIBLE);
		}
		else
		{
			alarmButton.setVisibility(View.INVISIBLE);
		}
    }
    
    /**
     * Unbinds with the same manual disconnect call as onDestroy, then stops the service even if it
     * was not bound.
     */
    private void stopctClientSwanMobile_Service() {
    	
    	if (mIsBound) {
        	unbindService(connection);
        	connection.onServiceDisconnected(null);
        	mIsBound = false;
        }
		stopService((new Intent(this, ctClientSwanMobileService.class)));
    }
    
	@Override
	public void onBatteryLevelChanged(int level, boolean plugged) {
		
		
	}
	
	@Override
	public void onBatteryChanged(int level, boolean plugged) {
		
		// The level is stored before the redraw so batteryIconUpdate reads the new value.
		batteryLevel = level;
    	batteryIconUpdate();
		
	}

	@Override
	public void onServiceStateChanged(int state) {
		
	}
	
	@Override
	public void onTemperatureChanged(float temp) {
		
		
	}

	@Override
	public void onLightChanged(float lux) {
		
		
	}

	@Override
	public void onProximityChanged(float cm) {
		
		
	}
	
	/**
	 * Shown only in IP mode. Checks run in order and a later match overrides an earlier image;
	 * thresholds come from preferences with Settings defaults. With ok 50, warning 30 and low 15,
	 * level 60 and level 40 both show the ok icon, 20 shows warning, 10 shows critical, and 0 ends
	 * as unknown because the last check wins. While the UI is disabled the unknown icon is shown
	 * whatever the level.
	 */
	private void batteryIconUpdate() {
    	
    	if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
    	{		
    		if (uiEnabled == false)
    		{
    			battery_icon.setImageResource(R.drawable.battery_unknown);
			}
    		else
    		{
    			if (batteryLevel >= prefs.getInt("settings_ok_batt_level",Settings.BATTERY_OK))
    			{		
    				// Battery ok
    				battery_icon.setImageResource(R.drawable.battery_ok_full);
    			}
    			if (batteryLevel >= prefs.getInt("settings_warning_batt_level",Settings.BATTERY_WARNING) && batteryLevel < prefs.getInt("settings_ok_batt_level",Settings.BATTERY_OK)) {
    				// Battery between warning and ok level
    				battery_icon.setImageResource(R.drawable.battery_ok_full);
				}
				if (batteryLevel >= prefs.getInt("settings_low_batt_level",Settings.BATTERY_LOW) && batteryLevel < prefs.getInt("settings_warning_batt_level",Settings.BATTERY_WARNING)) {
    				// Battery low
    				battery_icon.setImageResource(R.drawable.battery_warning_full);
				}
				if (batteryLevel < prefs.getInt("settings_low_batt_level",Settings.BATTERY_LOW)) {
    				// Battery critical
    				battery_icon.setImageResource(R.drawable.battery_critical_full);
				}
				if (batteryLevel == 0) {
    				// Battery unknown
    				battery_icon.setImageResource(R.drawable.battery_unknown);
				}
			}
    		battery_icon.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		battery_icon.setVisibility(View.INVISIBLE);
    	}
    }
	
}
