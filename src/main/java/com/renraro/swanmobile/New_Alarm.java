package com.renraro.swanmobile;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Tab screen for an incoming alarm. It shows a header chosen by alarm type, a live clock, and the
 * details and history tabs.
 */
public class New_Alarm extends TabActivity
{
	private TabHost tabHost;
	private TextView clock;
	private Handler hUpdateClock = new Handler();
	private ImageView iconHeader;
	private TextView tHeader, newalarm;
	private SharedPreferences prefs;
	
	/** 
	 * Update clock runable.
	 * This runnable Updates the Clock once a second.
	 */
    private Runnable rUpdateClock = new Runnable() 
    {
        public void run() 
        {
        	int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        	int min = Calendar.getInstance().get(Calendar.MINUTE);
        	clock.setText(String.format("%02d:%02d", hour, min));
        	// The clock reposts itself every second. onDestroy removes it so the handler stops
        	// rescheduling and no longer holds this activity.
        	hUpdateClock.postDelayed(this, 1000);
        }
    };
    
    /**
     * IntentReceiver.
     * Receives alarm status broadcasts from the alarmhandler service. The extras are currently not used.
     */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle intentBundle = intent.getExtras();
		}
	};
    
    
	/** Called when the activity is first created. 
	 * @param	savedInstanceState	Saved instance state, null if new instance is created otherwise the saved instance state.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Deklaration af variable
		Resources res = getResources();
		
		// Super
		super.onCreate(savedInstanceState);
	    // The layout must be set before any findViewById call below, or those calls return null.
	    setContentView(R.layout.new_alarm);
	    
	    // Load preferences
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
	    // disable screenlock if needed
	    if (prefs.getBoolean("PREF_SCREENLOCK_CKH_BOX", false) == true)
	    {
			// Only when the preference is on, so the alarm can appear over the lock screen without
			// unlocking first.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    }
	    
	    // Get bundle/intent data
	    Bundle extras = getIntent().getExtras();
	    
	    // Get alarm object.
	    Alarm_Message amsg = (Alarm_Message) extras.getParcelable("AlarmHandler_NewAlarm");
	    
	    // Get alarm queue status
	    Boolean isQueuedAlarm =  extras.getBoolean("AlarmHandler_QueuedAlarm");

	    // Setup intent for each activity tab
	    Intent intent_detailtab = new Intent(this, AlarmDetailTab.class);
		// The details tab gets the alarm under new keys, "NewAlarm" and "QueuedAlarm", not the
		// keys this activity was started with.
		intent_detailtab.putExtra("NewAlarm", amsg);
		intent_detailtab.putExtra("QueuedAlarm", isQueuedAlarm);

		// Setup alarm status updates from AlarmHandler
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		// This registration is paired with unregisterReceiver in onDestroy. Unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, intentFilter);


		//=====================================
		// Set clock
		//=====================================
		clock = (TextView)findViewById(R.id.newalarm_clock_text);
		// Start update clock runnable
		hUpdateClock.removeCallbacks(rUpdateClock);
		// Removing first leaves at most one pending copy of the runnable. The first tick comes
		// after 100 ms, so the clock fills almost at once instead of after a full second.
		hUpdateClock.postDelayed(rUpdateClock, 100);
		
		// Only these three types set the header. Any other type keeps the icon and text from the
		// layout.
		if (amsg.Alarm_Type == Alarm_Message.AlarmTypes.ASSUALT)
		{
			// Setup headers, Icons and text.
			iconHeader = (ImageView) findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.assault);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_assault_header));
		}
		
		if (amsg.Alarm_Type == Alarm_Message.AlarmTypes.FIRE)
		{
			// Setup headers, Icons and text.
			iconHeader = (ImageView) findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.fire);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_fire_header));
		}
		if (amsg.Alarm_Type == Alarm_Message.AlarmTypes.PATIENT_CALL_ACK)
		{
			// Setup headers, Icons and text.
			iconHeader = (ImageView) findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.alarm_person_accepted);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_remote_ack_header));
		}

	    // Setup queued alarm text.
	    newalarm = (TextView)findViewById(R.id.newalarm_pendingalarm_text);
	    newalarm.setVisibility(View.INVISIBLE);
		// Setup Tabs for tabhost
		
		setupTabHost();
		// Tab order fixes the index. Details is tab 0, which is selected below.
		setupTab(new TextView(this), res.getString(R.string.newalarmtab_details), intent_detailtab, R.layout.tabs_bg_alarm);
		setupTab(new TextView(this), res.getString(R.string.newalarmtab_history), new Intent().setClass(this, AlarmHistoryTab.class), R.layout.tabs_bg_history);
	
		tabHost.setCurrentTab(0);
    }
    
    /**
     * OnDestroy event
     * This event is thrown when the activity is destroyed.
     * Used to release resources etc.
     */
    public void onDestroy()
    {
    	// Callbacks must be removed before the field is nulled, because removeCallbacks matches
    	// this same instance.
    	hUpdateClock.removeCallbacks(rUpdateClock);
    	rUpdateClock = null;
    	unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
    }
    
	// Sets up the tab-widget
	private void setupTabHost() 
	{
	    // This must run before setupTab, which uses tabHost. A TabHost found by id needs setup()
	    // before tabs are added.
	    tabHost = (TabHost)findViewById(android.R.id.tabhost);
	    this.tabHost.setup();
	    this.tabHost.getTabWidget().setDividerDrawable(R.drawable.divider);
	}
	
	// Sets up a new tab - with the parameters label, intent ...
	private void setupTab(final View view, final String tag, Intent intent, int _layout) 
	{
	    View tabView = createTabView(tabHost.getContext(), tag, _layout);
	    
	    // The label doubles as the tab tag, so labels must be unique.
	    TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabView).setContent(new TabHost.TabContentFactory() 
	    {
	        public View createTabContent(String tag) { return view; }
	    });
	    
	    setContent.setContent(intent);
	    tabHost.addTab(setContent);
	}
    
	// Creates the view for a single tab
	private static View createTabView(final Context context, final String text, int _layout) 
	{
	    View view = LayoutInflater.from(context).inflate(_layout, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
}
