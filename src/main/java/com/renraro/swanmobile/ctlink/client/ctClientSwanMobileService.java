/*
 * Bridges a network client service and the app's alarm, group, contact and settings managers,
 * running as an Android Service that other components bind to. ctSetupConnection binds five helper
 * services through doBindServices. When the client binds, it is configured from shared preferences
 * and told to connect, and the sensor and phone-state monitors start. Local events such as a
 * raised alarm, alarm responses, group or contact changes and low battery are packed into tagged
 * byte payloads and sent through the client, but only while isConnected is true, which onConnected
 * and onDisconnected maintain. Incoming server messages are dispatched by subtype in
 * onDataReceived, decoded element by element and handed to the registered sink listeners, while a
 * repeating AlarmManager timer and the client's UDP alive callback send periodic status and
 * keepalive packets.
 */
package com.renraro.swanmobile.ctlink.client;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renraro.swanmobile.AlarmHandler;
import com.renraro.swanmobile.Alarm_Message;
import com.renraro.swanmobile.Contact_Manager;
import com.renraro.swanmobile.GroupItem;
import com.renraro.swanmobile.GroupList;
import com.renraro.swanmobile.Group_Manager;
import com.renraro.swanmobile.IPhoneStateListener;
import com.renraro.swanmobile.ISensorListener;
import com.renraro.swanmobile.PhoneStateMonitor;
import com.renraro.swanmobile.R;
import com.renraro.swanmobile.SensorMonitor;
import com.renraro.swanmobile.Settings_Manager;
import com.renraro.swanmobile.SwanMobile;

import teltetix.IpportConnectionStatusEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * One object receives callbacks from the bound client, from the sensor and phone-state monitors,
 * and from the manager services that register it as a listener, so every callback below reads and
 * writes the same fields.
 */
public class ctClientSwanMobileService extends Service implements IctLinkServerSource, IctClientListener, ISensorListener, IPhoneStateListener
{
	/**
	 * Used as the id of the single status-bar notification, so each connect or disconnect
	 * notification replaces the previous one. SETUPRESPONSE also writes this value, 1, into the
	 * connection counter preference.
	 */
	private static final int CONNECTION_ID = 1;
	/**
	 * The same action string is used for the PendingIntent that AlarmManager fires and for the
	 * IntentFilter of the receiver registered in AliveTick, so the timer broadcast reaches that
	 * receiver.
	 */
	private static final String TCP_ALIVE_TICK_ACTION = "SwanMobile_TCP_Alive_Tick";
	/**
	 * Preference key for the connection counter: onConnected increments it and the phone status
	 * messages report it.
	 */
	public static final String SWANMOBILESERVICE_CONNECTION_COUNT = "swanmobile_connection_count";

	/**
	 * The ordinal of each constant is the number stored under settings_location_type and the
	 * location type sent to the server, so the order fixes the numbers: NO_LOCATION 0, GPS 1, NFC
	 * 2, GSM 3.
	 */
	private enum LOCATION
	{
		NO_LOCATION, GPS, NFC, GSM
	}

	/**
	 * onRaiseAlarmNotification sends only the ordinal of NORMAL_ALARM, which is 0, as the alarm
	 * type.
	 */
	private enum ALARM_TYPE
	{
		NORMAL_ALARM
	}

	/**
	 * Passed to the client through setClientType before it connects.
	 */
	private static final short CLIENT_TYPE = 525;
	private SensorMonitor sensorMonitor;
	private PhoneStateMonitor phoneState;
	private String ns;
	private NotificationManager mNotificationManager;	
	private AudioManager audioManager;
	/**
	 * Kept so that the next sound or onDestroy can release the previous player before another is
	 * created.
	 */
	private MediaPlayer pMediaPlayer;
	private SharedPreferences prefs;
	/**
	 * Null until the client service binds and again after onServiceDisconnected; the code relies
	 * on it being bound whenever isConnected is true.
	 */
	private ctClient mctClientService;
	private Settings_Manager mSettingsManagerService;
	private AlarmHandler mAlarmHandlerService;
	private Group_Manager mGroupManagerService;
	private Contact_Manager mContactPersonManagerService;
	/**
	 * An empty string makes the client use its argument-less Connect; anything else is passed to
	 * Connect(String).
	 */
	private String mIPAddress = "";
	/**
	 * Set only by onConnected and onDisconnected. Every payload builder sends only when it is
	 * true, and the incoming decoders parse payloads only when it is true.
	 */
	private boolean isConnected = false;
	/**
	 * Each flag is set in its connection's onServiceConnected and checked in doUnbindServices, so
	 * only services that actually bound get unbound.
	 */
	private boolean mIsBound_CL = false;
	private boolean mIsBound_AM = false;
	private boolean mIsBound_GM = false;
	private boolean mIsBound_CM = false;
	private boolean mIsBound_SM = false;
	/**
	 * Remembers the last battery state reported to the server, so a battery status message goes
	 * out only when the level crosses the threshold, not on every level change.
	 */
	private boolean lowBatterySend = false;
	/**
	 * rssiGSM and cellGSM hold the latest values from the phone-state monitor and are reported in
	 * phone status messages; both start as empty strings in onCreate until the first callback
	 * arrives.
	 */
	private String rssiGSM;
	private String cellGSM;
	/**
	 * Shared counter for outgoing command ids, pre-incremented by each sender. Being a short, it
	 * wraps from 32767 to -32768 and is then written to the payload as two little-endian bytes.
	 */
	private short mCommand_ID_Client = 0;
	private ServiceBinder binder = new ServiceBinder();
	/**
	 * Listeners that receive decoded server requests and responses from onDataReceived.
	 */
	private Vector<IctLinkServerSink> serversink_listeners = new Vector<IctLinkServerSink>();
	/**
	 * Listeners told about connect, disconnect and battery changes.
	 */
	private Vector<IctClientSwanMobileService> ctclient_service_listeners = new Vector<IctClientSwanMobileService>();
	/**
	 * receiverAliveTick and managerAliveTick are non-null once AliveTick has run. Code that
	 * re-arms or stops the timer unregisters the receiver and cancels pintent_alive first, so only
	 * one receiver stays registered.
	 */
	private BroadcastReceiver receiverAliveTick;
	private AlarmManager managerAliveTick;
	private PendingIntent pintent_alive;
	/**
	 * Rebuilt on every UDP alive callback by updateAndSendKeepAliveCount.
	 */
	private byte[] udp_keepalive_packet;
	/**
	 * Incremented before each UDP keepalive packet, so the first packet carries 1.
	 */
	private int udp_keepalive_count = 0;
	/**
	 * Crypto setting loaded in onCreate and replaced by a setup response. It is written as byte 0
	 * of every payload and passed to sendData.
	 */
	private int mCrypto = 0;

	/**
	 * batteryLevel and powerStatus cache the last battery callback so that timer-driven and
	 * requested phone status messages can report it.
	 */
	private int batteryLevel = 0;
	private byte powerStatus = 0;
	
	/**
	 * Subtypes passed to sendData for messages this service sends.
	 */
	private static final short RAISEALARMNOTIFICATION_SUBTYPE = 5;
	private static final short ALARMRESPONSENOTIFICATION_SUBTYPE = 1;
	private static final short ARCHIVEDALARMNOTIFICATION_SUBTYPE = 2;
	private static final short GROUPUPDATENOTIFICATION_SUBTYPE = 3;
	private static final short CONTACTPERSONNOTIFICATION_SUBTYPE = 4;
	private static final short CONNECTNOTIFICATION_SUBTYPE = 100;
	private static final short SETUPNOTIFICATION_SUBTYPE = 200;
	private static final short ALIVENOTIFICATION_SUBTYPE = 201;
	private static final short PHONESTATUSNOTIFICATION_SUBTYPE = 202;
	private static final short BATTERYSTATUSNOTIFICATION_SUBTYPE = 203;

	/**
	 * Subtypes compared with the subtype read from the header of incoming messages in
	 * onDataReceived.
	 */
	private static final short ALARMREQUESTNOTIFICATION = 5001;
	private static final short ARCHIVEDALARMRESPONSE = 5002;
	private static final short GROUPUPDATERESPONSE = 5003;
	private static final short CONTACTPERSONRESPONSE = 5004;
	private static final short SETUPRESPONSE = 5200;
	private static final short ALIVEACKNOWLEDGERESPONSE = 5201;
	private static final short PHONESTATUSREQUEST = 5202;
	
	/**
	 * Handles the client binding. Binding completes asynchronously, so the connect attempt and
	 * monitor start happen here rather than in doBindServices.
	 */
	private ServiceConnection mctClientConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mIsBound_CL = true;
			mctClientService = ((ctClient.ctClientBinder) service).getService();
			// All client settings are applied before Connect, since they are read from the same
			// preference keys a setup response writes.
			mctClientService.setClientType(CLIENT_TYPE);
			mctClientService.setUID(prefs.getString("settings_unit_phone", ""));
			mctClientService.setKeepAlive(prefs.getInt("settings_keepalive_tick", 0));
			mctClientService.setIP_Remote_Port(prefs.getInt("settings_system_ip_port", ctClient.IP_REMOTE_PORT));
			mctClientService.setUDP_Remote_Port(prefs.getInt("settings_system_udp_port", ctClient.UDP_REMOTE_PORT));
			mctClientService.setUDP_Discovery_Host(prefs.getString("settings_udp_discovery_host", "255.255.255.255"));
			mctClientService.setRetry(-1); // infinite
			mctClientService.setPacketRetry(5); // number of times packet retry
			mctClientService.setPacketRetryTimeout(5); // 5 seconds timeout
			mctClientService.setctServerAlive(true);
			// Two one-element int arrays, whose elements default to zero, are passed as the
			// registration.
			int[][] reg = new int[][] { new int[1], new int[1] };
			mctClientService.setRegistration(reg);
			// The listener is added before Connect so that onConnected and onDataReceived calls
			// from the first connection reach this service.
			mctClientService.addctClientEventListener(ctClientSwanMobileService.this);

			// mIPAddress was set by ctSetupConnection before it triggered the binding.
			if (mIPAddress.equals(""))
			{
				mctClientService.Connect();
			}
			else
			{
				mctClientService.Connect(mIPAddress);
			}
			
			// start sensor monitoring
			sensorMonitor.start();
			
			// start phone status monitoring
			phoneState.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called by the system if the client process goes away, and called directly by
			// doUnbindServices, because Android does not invoke onServiceDisconnected on a normal
			// unbindService.
			mctClientService.delctClientEventListener(ctClientSwanMobileService.this);
			mctClientService = null;
			
			// stop sensor monitoring
			sensorMonitor.stop();

			// stop phone status monitoring
			phoneState.stop();
		}
	};

	/**
	 * The alarm handler's getService receives this service, and its listener registration takes no
	 * argument, unlike the other three managers.
	 */
	private ServiceConnection mAlarmHandlerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mIsBound_AM = true;
			mAlarmHandlerService = ((AlarmHandler.alarmHandlerBinder) service).getService(ctClientSwanMobileService.this);
			mAlarmHandlerService.addAlarmHandlerEventListener();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mAlarmHandlerService.delAlarmHandlerEventListener();
			mAlarmHandlerService = null;
		}
	};

	private ServiceConnection mGroupManagerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mIsBound_GM = true;
			mGroupManagerService = ((Group_Manager.groupManagerBinder) service).getService(ctClientSwanMobileService.this);
			mGroupManagerService.addGroupManagerEventListener(ctClientSwanMobileService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mGroupManagerService.delGroupManagerEventListener(ctClientSwanMobileService.this);
			mGroupManagerService = null;
		}
	};

	private ServiceConnection mContactPersonManagerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mIsBound_CM = true;
			mContactPersonManagerService = ((Contact_Manager.contactPersonManagerBinder) service).getService(ctClientSwanMobileService.this);
			mContactPersonManagerService.addContactManagerEventListener(ctClientSwanMobileService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mContactPersonManagerService.delContactManagerEventListener(ctClientSwanMobileService.this);
			mContactPersonManagerService = null;
		}
	};

	private ServiceConnection mSettingsManagerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mIsBound_SM = true;
			mSettingsManagerService = ((Settings_Manager.settingsManagerBinder) service).getService(ctClientSwanMobileService.this);
			mSettingsManagerService.addSettingsManagerEventListener(ctClientSwanMobileService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mSettingsManagerService.delSettingsManagerEventListener(ctClientSwanMobileService.this);
			mSettingsManagerService = null;
		}
	};

	/**
	 * Local binding only: callers cast the returned binder to ServiceBinder and call getService to
	 * reach this object.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
			
		// Preferences are loaded first because nearly every later step, including AliveTick, reads
		// them.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		isConnected = false;
		mIsBound_CL = false;
		mIsBound_AM = false;
		mIsBound_GM = false;
		mIsBound_CM = false;
		mIsBound_SM = false;
		lowBatterySend = false;
		batteryLevel = 0;
		powerStatus = 0;
		rssiGSM = "";
		cellGSM = "";
		mCommand_ID_Client = 0;
		udp_keepalive_count = 0;
		// Request code 47 with flags 0. The same PendingIntent object is used to set and to cancel
		// the alarm, so cancel always matches the pending timer.
		pintent_alive = PendingIntent.getBroadcast(this, 47, new Intent(TCP_ALIVE_TICK_ACTION), 0);
		mCrypto = prefs.getInt("settings_crypto", 0);
		// The monitors are only constructed here; they start when the client binds and stop in its
		// onServiceDisconnected.
		sensorMonitor = new SensorMonitor(this, this);
		phoneState = new PhoneStateMonitor(this, this);
		// The periodic phone status timer is armed at creation only if a positive interval is
		// stored; a later setup response re-arms or stops it.
		if (prefs.getInt("settings_alive_tick", 0) > 0)
        {
        	AliveTick();
        }
		
        // Get a handle to the Notification Manager
        ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager)getSystemService(ns);
        // The initial disconnected notification is shown only when settings_use_ip_sms is exactly
        // "IP".
        if(prefs.getString("settings_use_ip_sms","").equals("IP")) 
        {
	        // Set up the Status Bar notification icon
	        int icon = R.drawable.tunstalldisconnect;
	        CharSequence tickerText = getString(R.string.notification_content_disconnected);
	        long when = System.currentTimeMillis();
	
	        // Set up the pending intent in case the user selects this message in the Status Bar
	        Context context = getApplicationContext();
	        CharSequence contentTitle = getString(R.string.notification_content_title);
	        CharSequence contentText = getString(R.string.notification_content_disconnected);
	        Intent notificationIntent = new Intent(this, SwanMobile.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
	        // FLAG_NO_CLEAR stops the user from clearing the notification; onConnected and
	        // onDisconnected replace it under the same id.
	        notification.flags = Notification.FLAG_NO_CLEAR;
	        mNotificationManager.notify(CONNECTION_ID, notification);
        }
	}

	/**
	 * Returns the fallback text when the package lookup throws; the result is sent as the software
	 * version in phone status messages.
	 */
	public String getAppVersion()
	{
		String versionName = "<Version not found>";

		try
		{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return versionName;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	/**
	 * Delegates to the bound client, so it can only be called after the client service has bound.
	 */
	public String getIPAddress()
	{
		return mctClientService.getLocalIP();
	}

	/**
	 * When already connected, the existing client is disconnected and reconnected to the new
	 * address. Otherwise the services are bound, and the client's onServiceConnected performs the
	 * first connect using the stored mIPAddress.
	 */
	public void ctSetupConnection(String ipaddress)
	{
		mIPAddress = ipaddress;
		if (isConnected)
		{
			mctClientService.Disconnect();
			if (mIPAddress.equals(""))
			{
				mctClientService.Connect();
			}
			else
			{
				mctClientService.Connect(mIPAddress);
			}
		}
		else
		{
			doBindServices();
		}
	}

	/**
	 * Tears down in order: the timer receiver and alarm, then all bindings (which also stops the
	 * monitors), then the media player, then the notifications.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	
		if (receiverAliveTick != null)
        {
            unregisterReceiver(receiverAliveTick);
            receiverAliveTick = null;
        }
        if (managerAliveTick != null)
        {
            managerAliveTick.cancel(pintent_alive);
        }
        doUnbindServices();
        if (pMediaPlayer != null)
        {
        	pMediaPlayer.release();
        	pMediaPlayer = null;
        }
        // Removes the connection notification posted under CONNECTION_ID.
        mNotificationManager.cancelAll();
        mNotificationManager = null;
	}

	/**
	 * Gives bound callers direct access to this service instance.
	 */
	public class ServiceBinder extends Binder
	{
		public ctClientSwanMobileService getService()
		{
			return ctClientSwanMobileService.this;
		}
	}

	/**
	 * Backed by a Vector: adding the same listener twice makes it receive each event twice, and
	 * del removes one occurrence.
	 */
	public void addctClientSwanMobileServerSinkListener(IctLinkServerSink ctel)
	{
		serversink_listeners.add(ctel);
	}

	public void delctClientSwanMobileServerSinkListener(IctLinkServerSink ctel)
	{
		serversink_listeners.remove(ctel);
	}

	public void addctClientServiceListener(IctClientSwanMobileService ctcl)
	{
		ctclient_service_listeners.add(ctcl);
	}

	public void delctClientServiceListener(IctClientSwanMobileService ctcl)
	{
		ctclient_service_listeners.remove(ctcl);
	}

	/**
	 * Reads the stored location type and sends a raise-alarm message. For example, a stored 3
	 * selects GSM and sends cellGSM, such as "CID = 12;LAC = 3", as the location text, or an empty
	 * string if no cell update has arrived yet.
	 */
	@Override
	public void onRaiseAlarmNotification()
	{
		// The stored integer indexes LOCATION.values(), so it must be between 0 and 3; a setup
		// response writes it from the server's location_type element.
		LOCATION location_type = LOCATION.values()[prefs.getInt("settings_location_type", LOCATION.NO_LOCATION.ordinal())];
		String location;

		switch (location_type)
		{
		case NO_LOCATION:
			location = "Unknown";
			break;
		case GPS:
			// TODO: This is not yet supported
			location = "Not supported";
			break;

		case NFC:
			// TODO: This is not yet supported
			location = "Not supported";
			break;
		case GSM:
			location = cellGSM;
			break;
		default:
			location = "Not supported";
			break;

		}

		// The command id is incremented before it is passed, so each raised alarm carries a new
		// id.
		raiseAlarmNotification(ALARM_TYPE.NORMAL_ALARM.ordinal(), location_type.ordinal(), location, ++mCommand_ID_Client);
	}

	/**
	 * Converts the alarm handler's status into the action code and echoes the server's command id
	 * and tag source back, so the reply can be matched to the ALARMREQUESTNOTIFICATION that
	 * created it.
	 */
	@Override
	public void onAlarmResponseNotification(Alarm_Message alarm_message)
	{
		short command_id = (short) alarm_message.Command_ID;
		int alarmID = alarm_message.Alarm_ID;
		byte tagsource = alarm_message.TagSourceRcv;
		int action;

		switch (alarm_message.Status)
		{
		case ACCEPTED:
			action = 0;
			break;
		case REJECTED:
			action = 1;
			break;
		case TIMEDOUT:
			action = 2;
			break;
		default:
			// An unmatched status gives -1, which becomes the byte 0xFF when
			// alarmResponseNotification casts it.
			action = -1;
			break;
		}

		alarmResponseNotification(command_id, alarmID, action, tagsource);
	}

	/**
	 * The customer id and action come from the caller; only the command id is generated here.
	 */
	@Override
	public void onArchivedAlarmNotification(int costumerID, int action)
	{
		archivedAlarmNotification(++mCommand_ID_Client, costumerID, action);
	}

	/**
	 * The boolean is turned into 1 or 0 because groupUpdateNotification writes it as a single
	 * byte.
	 */
	@Override
	public void onGroupUpdateNotification(int type, int action, boolean update, ArrayList<GroupItem> mylist, ArrayList<GroupItem> notlist)
	{
		int upd;
		if (update == true)
			upd = 1;
		else
			upd = 0;
		groupUpdateNotification(++mCommand_ID_Client, type, action, upd, mylist, notlist);
	}

	@Override
	public void onContactPersonNotification(int action, String contactPIN)
	{
		contactPersonNotification(++mCommand_ID_Client, action, contactPIN);
	}

	@Override
	public void onSetupNotification()
	{
		setupNotification(++mCommand_ID_Client);
	}

	/**
	 * Caches the level and plug state for phone status messages, reports only threshold crossings
	 * to the server, and forwards every change to the service listeners.
	 */
	@Override
	public void onBatteryLevelChanged(int level, boolean plugged)
	{
		batteryLevel = level;
		powerStatus = (byte)(plugged ? 1 : 0);
		
		// Levels below the stored low-battery threshold count as low; with no stored value the
		// default of 100 makes any level under 100 low. For example, with a threshold of 20, level
		// 15 sends lowbatt 1 once, later levels 14 and 13 send nothing, and level 25 sends lowbatt
		// 0 and clears the flag.
		int lowbatt = (level < prefs.getInt("settings_low_batt_level", 100) ? 1 : 0);
		if (lowbatt == 1 && !lowBatterySend)
		{
			// send notification to server (battery is low)
			batteryStatusNotification(lowbatt, (byte)(plugged ? 1 : 0), ++mCommand_ID_Client);
			lowBatterySend = true;
		}
		if (lowbatt == 0 && lowBatterySend)
		{
			// send notification to server (battery is ok)
			batteryStatusNotification(lowbatt, (byte)(plugged ? 1 : 0), ++mCommand_ID_Client);
			lowBatterySend = false;
		}
		
		// send to all listeners of CtClientSwanMobileService
		int size;
		// Service listeners are notified on every call, whether or not anything was sent to the
		// server.
		size = ctclient_service_listeners.size();
		for (int i = 0; i < size; i++)
		{
			ctclient_service_listeners.get(i).onBatteryChanged(level, plugged);
		}
	}

	@Override
	public void onTemperatureChanged(float temp)
	{
		// TODO: We need to send this event to connected server devices
		// on special cases, by adding new GSM message(s)
	}

	@Override
	public void onLightChanged(float lux)
	{
		// TODO: We need to send this event to connected server devices
		// on special cases, by adding new GSM message(s)
	}

	@Override
	public void onProximityChanged(float cm)
	{
		// TODO: We need to send this event to connected server devices
		// on special cases, by adding new GSM message(s)
	}

	@Override
	public void onServiceStateChanged(int state)
	{
		// TODO: We need to send this event to connected server devices
		// on special cases, by adding new GSM message(s)
	}

	@Override
	public void onRSSIChanged(String signalStrength)
	{
		// Stored as text and reported as is in the next phone status message.
		rssiGSM = signalStrength;
	}

	@Override
	public void onLocationChanged(String Cid, String Lac)
	{
		// For example, Cid "12" and Lac "3" give "CID = 12;LAC = 3", which is the GSM location
		// text and the gsm info in phone status messages.
		cellGSM = "CID = " + Cid + ";" + "LAC = " + Lac;
	}

	/**
	 * Each bindService call returns at once; the matching ServiceConnection callbacks run later
	 * and in no fixed order, so code that needs a manager checks its bound flag.
	 */
	private void doBindServices()
	{
		bindService(new Intent(this, ctClient.class), mctClientConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, Settings_Manager.class), mSettingsManagerConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, AlarmHandler.class), mAlarmHandlerConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, Group_Manager.class), mGroupManagerConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, Contact_Manager.class), mContactPersonManagerConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * onServiceDisconnected is called by hand after each unbind so that each manager's listener is
	 * removed and the client's monitors stop, then the bound flag is cleared so a repeated call
	 * does nothing.
	 */
	private void doUnbindServices()
	{
		if (mIsBound_CL)
		{
			unbindService(mctClientConnection);
			mctClientConnection.onServiceDisconnected(null);
			mIsBound_CL = false;
		}
		if (mIsBound_SM)
		{
			unbindService(mSettingsManagerConnection);
			mSettingsManagerConnection.onServiceDisconnected(null);
			mIsBound_SM = false;
		}
		if (mIsBound_AM)
		{
			unbindService(mAlarmHandlerConnection);
			mAlarmHandlerConnection.onServiceDisconnected(null);
			mIsBound_AM = false;
		}
		if (mIsBound_GM)
		{
			unbindService(mGroupManagerConnection);
			mGroupManagerConnection.onServiceDisconnected(null);
			mIsBound_GM = false;
		}
		if (mIsBound_CM)
		{
			unbindService(mContactPersonManagerConnection);
			mContactPersonManagerConnection.onServiceDisconnected(null);
			mIsBound_CM = false;
		}
	}

	/**
	 * Reads the message subtype from the header, then decodes the payload as a list of typed
	 * elements through the client. Unknown subtypes fall through the switch and are ignored.
	 */
	@Override
	public void onDataReceived(ctClientEvent ctarg)
	{
		// Header bytes 11 and 12 form the subtype in little-endian order; for example, 0x50 and
		// 0x14 give 0x1450, which is SETUPRESPONSE (5200).
		short stype = (short) ((ctarg.header[11] & 0xff) | ((ctarg.header[12] & 0xff) << 8));

		String contact_phone = "", uid = "", contact_pin = "", pin = "";
		String cancel_code = "", postpone_code = "", alarmcentral_phone = "", sip_username = "", sip_password = "", sip_domain = "", sip_gateway = "";
		int alarmsound_duration = 0, warnbatt = 0, lowbatt = 0, alive_tick = 0, keepalive_tick = 0, crypto = 0;
		int location_type = 0, extra_button = 0, use_voip = 0;
		String costumer_name = "", costumer_telephone = "", costumer_info = "", group_name = "", costumer_id = "";
		String costumer_address = "";
		String contact_name = "";
		
		int group_type = 0;

		int alarm_no = 0, alarm_type = 0, alarm_timeout = 0;
		int membership_group_count = 0, membership_group_member_count = 0;
		int nonmembership_group_count = 0, nonmembership_group_member_count = 0;
		int action = 0, alarm_flags = 0;
		short command_id = 0;
		
		Context context = getApplicationContext();
        SharedPreferences.Editor editor;
        
		switch (stype)
		{
		case SETUPRESPONSE:
			// part counts every element read, whether or not it matched, so each field is taken
			// only when the element at its position has the expected type, and part ends equal to
			// the element count.
			int part = 0;
			if (isConnected)
			{
				int no = mctClientService.getNumberOfElements(ctarg.payload);
				for (int i = 0; i < no; i++)
				{
					ctClient.Element<?> payloadelement = mctClientService.getElement(ctarg.payload, i);
					if (payloadelement.Type == ctClient.D_U16 && part == 0)
					{
						short command_Id = (Short) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 1)
					{
						String cID = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 2)
					{
						alarmsound_duration = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 3)
					{
						cancel_code = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 4)
					{
						postpone_code = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 5)
					{
						alarmcentral_phone = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 6)
					{
						contact_phone = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 7)
					{
						contact_pin = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 8)
					{
						pin = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 9)
					{
						warnbatt = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 10)
					{
						lowbatt = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 11)
					{
						alive_tick = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 12)
					{
						keepalive_tick = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 13)
					{
						crypto = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 14)
					{
						location_type = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 15)
					{
						extra_button = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 16)
					{
						use_voip = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 17)
					{
						sip_username = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 18)
					{
						sip_password = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 19)
					{
						sip_domain = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 20)
					{
						sip_gateway = (String) payloadelement.Data.get(0);
					}
					part++;
				}
				// Settings are stored only when the payload had exactly 21 elements; a mismatched
				// type at a position leaves that field at its default of 0 or "" but still counts.
				if (part == 21)
				{
					editor = prefs.edit();
					// Writes CONNECTION_ID, that is 1, into the connection counter.
					editor.putInt(SWANMOBILESERVICE_CONNECTION_COUNT, CONNECTION_ID);
					editor.putInt("settings_sounddur", alarmsound_duration);
					editor.putString("settings_ccode", cancel_code);
					editor.putString("settings_pcode", postpone_code);
					editor.putString("settings_system_phone", alarmcentral_phone);
					editor.putString("settings_cphone", contact_phone);
					editor.putString("settings_contact_pin", contact_pin);
					editor.putString("settings_pin", pin);
					editor.putInt("settings_warning_batt_level", warnbatt);
					editor.putInt("settings_low_batt_level", lowbatt);
					editor.putInt("settings_alive_tick", alive_tick);
					editor.putInt("settings_keepalive_tick", keepalive_tick);
					editor.putInt("settings_crypto", crypto);
					
					editor.putInt("settings_location_type", location_type);
					editor.putInt("settings_extra_button", extra_button);
					editor.putInt("settings_use_voip", use_voip);
					editor.putString("settings_sip_username", sip_username);
					editor.putString("settings_sip_password", sip_password);
					editor.putString("settings_sip_domain", sip_domain);
					editor.putString("settings_sip_default_gateway", sip_gateway);
					
					editor.commit();

					// The new crypto value is applied to the client at once and is also used as
					// byte 0 of every later payload.
					mCrypto = crypto;
					mctClientService.setEncryption(mCrypto);
			        
					// Broadcasts TIMER_CONTROL with newSetup true, so receivers elsewhere in the
					// app can react to the new settings.
					Intent intent = new Intent();
	                intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
	                intent.putExtra("newSetup", true);
	                context.sendBroadcast(intent);
				}
			}

			// Runs for every setup response, even when nothing was stored, using whatever
			// alive-tick interval is in preferences: it removes any running timer, then re-arms it
			// if the interval is positive. Exceptions from unregistering are swallowed so the
			// keepalive update below still runs.
			try
			{
				if (prefs.getInt("settings_alive_tick", 0) > 0)
				{
						if (receiverAliveTick != null)
						{
							unregisterReceiver(receiverAliveTick);
							receiverAliveTick = null;
						}
						if (managerAliveTick != null)
						{
							managerAliveTick.cancel(pintent_alive);
						}
						AliveTick();
				}
				else
				{
					if (receiverAliveTick != null)
					{
						unregisterReceiver(receiverAliveTick);
						receiverAliveTick = null;
					}
					if (managerAliveTick != null)
					{
						managerAliveTick.cancel(pintent_alive);
					}
				}
			}
			catch (Exception e)
			{
			}

			// The keepalive interval is re-read from preferences, so a stored setup response takes
			// effect on the client at once.
			mctClientService.setKeepAlive(prefs.getInt("settings_keepalive_tick", 0));
			break;
			
		// An alarm request is delivered only when its payload has exactly 11 elements.
		case ALARMREQUESTNOTIFICATION:
			part = 0;
			if (isConnected)
			{
				int no = mctClientService.getNumberOfElements(ctarg.payload);
				for (int i = 0; i < no; i++)
				{
					ctClient.Element<?> payloadelement = mctClientService.getElement(ctarg.payload, i);
					if (payloadelement.Type == ctClient.D_U16 && part == 0)
					{
						command_id = (Short) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 1)
					{
						uid = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 2)
					{
						costumer_id = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 3)
					{
						alarm_no = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 4)
					{
						alarm_type = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 5)
					{
						alarm_timeout = (Integer) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 6)
					{
						costumer_name = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 7)
					{
						costumer_address = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 8)
					{
						costumer_telephone = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 9)
					{
						costumer_info = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U32 && part == 10)
					{
						alarm_flags = (Integer) payloadelement.Data.get(0);
					}

					part++;
				}
				if (part == 11)
				{
					Alarm_Message msg = new Alarm_Message();
		            // The tag source is parsed from the header and stored in the message;
		            // alarmResponseNotification later passes it back to sendData.
		            ctHeader ch = new ctHeader();
		            ch.parseHeader(ctarg.header);
		            msg.TagSourceRcv = ch.getTagSource(); 
					msg.Command_ID = command_id;
					msg.UniqueID = uid;
					msg.Costumer_ID = costumer_id;
					msg.Alarm_ID = alarm_no;

					// Server alarm type numbers are mapped to AlarmTypes: 10 and 11 both map to
					// REMOTE_ACKNOWLEDGE, and 0 or any unlisted number gives DEFAULT.
					switch (alarm_type)
					{
					case 0:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.DEFAULT;
						break;
					case 50:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.ASSUALT;
						break;
					case 51:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.FIRE;
						break;
					case 30:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.PATIENT_CALL;
						break;
					case 11:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.REMOTE_ACKNOWLEDGE;
						break;
					case 10:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.REMOTE_ACKNOWLEDGE;
						break;
					case 40:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.ASSISTANCE_CALL;
						break;
					case 20:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.PRESENCE;
						break;
					default:
						msg.Alarm_Type = Alarm_Message.AlarmTypes.DEFAULT;
						break;
					}

					msg.AlarmTime = alarm_timeout;
					msg.Name = costumer_name;
					msg.Address = costumer_address;
					msg.ClientPhoneNumber = costumer_telephone;
					msg.Details = costumer_info;
					msg.Alarm_Flags = alarm_flags;

					// Every sink listener receives the same Alarm_Message object.
					int size = serversink_listeners.size();
					for (int i = 0; i < size; i++)
					{
						serversink_listeners.get(i).onAlarmRequestNotification(msg);
					}
				}
			}
			break;
		// Group payloads have nested, variable-length sections, so elements are read with a
		// running index gindex instead of the loop counter.
		case GROUPUPDATERESPONSE:
			part = 0;
			boolean validFlag_my = true;
			boolean validFlag_not = true;
			boolean groupFormatNew = false;
			int gindex = 0;
			int my_gr_count = 0;
			int not_gr_count = 0;

			if (isConnected)
			{
				int no = mctClientService.getNumberOfElements(ctarg.payload);
				// Group description added ONLY when groups (my or not) exist(s) on Call Central DB 
				// Otherwise only 2 elements are included in the message (the flag and the action)
				if (no > 2)
				{	
					GroupList my_gr_list  = new GroupList();
					GroupList not_gr_list  = new GroupList();
					// The outer loop walks five header positions, but positions 3 and 4 also
					// consume every group element that follows their count, advancing gindex past
					// them.
					for (int i = 0; i < 5; i++)
					{
						ctClient.Element<?> payloadelement = mctClientService.getElement(ctarg.payload, gindex);
						gindex++;
	
						if (payloadelement.Type == ctClient.D_U16 && part == 0)
						{
							@SuppressWarnings("unused")
							short command_Id = (Short) payloadelement.Data.get(0);
						}
						if (payloadelement.Type == ctClient.D_STRING && part == 1)
						{
							@SuppressWarnings("unused")
							String cID = (String) payloadelement.Data.get(0);
						}
						if (payloadelement.Type == ctClient.D_U32 && part == 2)
						{
							group_type = (Integer) payloadelement.Data.get(0);
							// A non-zero group type selects the newer member layout with name and
							// phone pairs; 0 selects phone-only members.
							groupFormatNew = (group_type==0 ? false : true);
						}
						if (payloadelement.Type == ctClient.D_U32 && part == 3)
						{
							membership_group_count = (Integer) payloadelement.Data.get(0);
						}
						// The membership groups are read in the same iteration as their count, so
						// the next outer iteration reads the non-membership count right after the
						// last membership group.
						if (membership_group_count >= 0 && part == 3)
						{
						    try
					    	{
								// SubCategory is set only for group types 0 and 1.
								if (group_type == 0 || group_type == 1)
									my_gr_list.SubCategory = "MY";
								for (int j = 0; j < membership_group_count; j++)
								{
									GroupItem mygr = new GroupItem();
									payloadelement = mctClientService.getElement(ctarg.payload, gindex);
									gindex++;
									// Each well-formed group adds exactly 2 to my_gr_count (one
									// for its name, one for its member count); a wrong type clears
									// validFlag_my instead.
									if (payloadelement.Type == ctClient.D_STRING)
									{
										group_name = (String) payloadelement.Data.get(0);
										my_gr_count++;
									}
									else
									{
										validFlag_my = false;
									}
									
									payloadelement = mctClientService.getElement(ctarg.payload, gindex);
									gindex++;
									if (payloadelement.Type == ctClient.D_U32)
									{
										membership_group_member_count = (Integer) payloadelement.Data.get(0);
										my_gr_count++;
									}
									else
									{
										validFlag_my = false;
									}
								
									if (membership_group_member_count > 0)
									{
										for (int k = 0; k < membership_group_member_count; k++)
										{
											String group_member_name;
											String group_member_phone;

											// New format: each member is a name element followed
											// by a phone element. Old format: one phone element
											// per member, and the phone is also used as the name,
											// so GroupMembersName and GroupMembersPhone stay the
											// same length in both cases.
											if (groupFormatNew)
											{
												payloadelement = mctClientService.getElement(ctarg.payload, gindex);
												gindex++;
												group_member_name = ((String) payloadelement.Data.get(0));
	
												mygr.GroupMembersName.add(group_member_name);
												
												payloadelement = mctClientService.getElement(ctarg.payload, gindex);
												gindex++;
												group_member_phone = ((String) payloadelement.Data.get(0));
	
												mygr.GroupMembersPhone.add(group_member_phone);
											}
											else
											{
												payloadelement = mctClientService.getElement(ctarg.payload, gindex);
												gindex++;
												group_member_phone = ((String) payloadelement.Data.get(0));
	
												mygr.GroupMembersPhone.add(group_member_phone);
												
												group_member_name = group_member_phone;
												
												mygr.GroupMembersName.add(group_member_name);
											}
											
										}
										mygr.GroupName = group_name;
										// Groups and GroupsMembers are appended together, so index
										// i of each list refers to the same group.
										my_gr_list.Groups.add(group_name);
										my_gr_list.GroupsMembers.add(mygr);														
									}
									else
									{
										mygr.GroupName = group_name;
										my_gr_list.Groups.add(group_name);
										my_gr_list.GroupsMembers.add(mygr);	
									}

								}
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    }
						if (payloadelement.Type == ctClient.D_U32 && part == 4)
						{
							nonmembership_group_count = (Integer) payloadelement.Data.get(0);
						}
						// Same per-group reading as the membership section, filling not_gr_list
						// and counting into not_gr_count.
						if (nonmembership_group_count >= 0 && part == 4)
						{
						    try
					    	{
								if (group_type == 0 || group_type == 1)
									not_gr_list.SubCategory = "NOT";
								for (int j = 0; j < nonmembership_group_count; j++)
								{
									GroupItem notgr = new GroupItem();
									payloadelement = mctClientService.getElement(ctarg.payload, gindex);
									gindex++;
									if (payloadelement.Type == ctClient.D_STRING)
									{
										group_name = (String) payloadelement.Data.get(0);
										not_gr_count++;
									}
									else
									{
										validFlag_not = false;
									}
			
									payloadelement = mctClientService.getElement(ctarg.payload, gindex);
									gindex++;
									if (payloadelement.Type == ctClient.D_U32)
									{
										nonmembership_group_member_count = (Integer) payloadelement.Data.get(0);
										not_gr_count++;
									}
									else
									{
										validFlag_not = false;
									}

									if (nonmembership_group_member_count > 0)
									{
										for (int k = 0; k < nonmembership_group_member_count; k++)
										{
											String group_member_name;
											String group_member_phone;
				
											if (groupFormatNew)
											{
												payloadelement = mctClientService.getElement(ctarg.payload, gindex);
												gindex++;
												group_member_name = ((String) payloadelement.Data.get(0));
	
												notgr.GroupMembersName.add(group_member_name);
												
												payloadelement = mctClientService.getElement(ctarg.payload, gindex);
												gindex++;
												group_member_phone = ((String) payloadelement.Data.get(0));
	
												notgr.GroupMembersPhone.add(group_member_phone);
											}
											else
											{
												payloadelement = mctClientService.getElement(ctarg.payload, gindex);
												gindex++;
												group_member_phone = ((String) payloadelement.Data.get(0));

												notgr.GroupMembersPhone.add(group_member_phone);
												
												group_member_name = group_member_phone;
												
												notgr.GroupMembersName.add(group_member_name);
											}
		
										}
										notgr.GroupName = group_name;
										not_gr_list.Groups.add(group_name);
										not_gr_list.GroupsMembers.add(notgr);
									}
									else
									{
										notgr.GroupName = group_name;
										not_gr_list.Groups.add(group_name);
										not_gr_list.GroupsMembers.add(notgr);	
									}
								}
					    	}
					    	catch(Exception e)
					    	{
					    		
					    	}
					    }
					    part++;
				     }			
				
	                // Listeners are notified only if all five header positions were read, no type
	                // check failed, and each list counted two elements per announced group. For
	                // example, a membership count of 2 requires my_gr_count to be 4.
	                if (part == 5 && validFlag_my && validFlag_not && (my_gr_count==2*membership_group_count) && (not_gr_count==2*nonmembership_group_count))
	                {
					    int size = serversink_listeners.size();
					    for (int i = 0; i < size; i++)
				    		serversink_listeners.get(i).onGroupUpdateResponse(my_gr_list, not_gr_list);
	                }
				}
			}
			break;
		// A contact person response is delivered only when exactly 4 elements were read; the
		// action arrives as a one-byte element.
		case CONTACTPERSONRESPONSE:
			part = 0;
			if (isConnected)
			{
				int no = mctClientService.getNumberOfElements(ctarg.payload);
				for (int i = 0; i < no; i++)
				{
					ctClient.Element<?> payloadelement = mctClientService.getElement(ctarg.payload, i);
					if (payloadelement.Type == ctClient.D_U16 && part == 0)
					{
						short command_Id = (Short) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 1)
					{
						uid = (String) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_U8 && part == 2)
					{
						action = (Byte) payloadelement.Data.get(0);
					}
					if (payloadelement.Type == ctClient.D_STRING && part == 3)
					{
						contact_name = (String) payloadelement.Data.get(0);
					}
					part++;
				}
				if (part == 4)
				{
					int size = serversink_listeners.size();
					for (int i = 0; i < size; i++)
						serversink_listeners.get(i).onContactPersonResponse(uid, action, contact_name);
				}
			}
			break;
		case PHONESTATUSREQUEST:
			// command id of the request, little endian
			if (ctarg.payload == null || ctarg.payload.length < 4)
			{
				Log.e("ctClient", "Phone status request payload too short");
				break;
			}
			// Payload bytes 2 and 3 hold the request's command id, low byte first; for example,
			// 0x07 and 0x01 give 0x0107, which is 263.
			short c_id = (short) (((ctarg.payload[3] << 8) & 0xff00) | (ctarg.payload[2] & 0xff));
			// The reply reuses the server's command id and passes ack true, unlike the
			// timer-driven status in AliveTick, which uses a new id and ack false.
			phoneStatusNotification(cellGSM, rssiGSM, batteryLevel, powerStatus, prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0), getAppVersion(), c_id, true);
			break;
		}
	}

	/**
	 * Runs when the client reports a connection: updates state and preferences, announces the unit
	 * to the server, then updates the notification and the service listeners.
	 */
	@Override
	public void onConnected(ctClientEvent ctarg)
	{
		// Set before connectNotification, because every payload builder sends only while
		// isConnected is true.
		isConnected = true;
		
		SharedPreferences.Editor editor = prefs.edit();
		// Read, add one, write: for example, a stored 4 becomes 5, which later phone status
		// messages report.
		int count = prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0);
		count = count + 1;
		editor.putInt(SWANMOBILESERVICE_CONNECTION_COUNT, count);
		// Clears the pending-group flag and count kept under these keys at every new connection.
		editor.putBoolean("GROUP_PENDING", false);
		editor.putInt("GROUP_PENDING_COUNT", 0);
		editor.commit();
		
		short connectCommandId = ++mCommand_ID_Client;
		connectNotification(connectCommandId);
		// Bindings complete asynchronously, so if the settings manager is not yet bound when the
		// connection comes up, no setup request is made for this connection.
		if (prefs.getBoolean("system_request", false) && !prefs.getBoolean("settings_use_licensing", false) && mIsBound_SM)
		{
			// activate request if is not licensing!
			mSettingsManagerService.onSetupRequest(prefs.getString("system_request_system_phone", ""));
		}

		int icon = R.drawable.tunstallconnect;
		CharSequence tickerText = getString(R.string.notification_content_connected1);
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.notification_content_title);
		CharSequence contentText = getString(R.string.notification_content_connected);
		Intent notificationIntent = new Intent(this, SwanMobile.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		notification.flags = Notification.FLAG_NO_CLEAR;

		// Replaces the disconnected notification posted under the same id.
		mNotificationManager.notify(CONNECTION_ID, notification);
		playnotification(R.raw.ct_connect);
		int size = ctclient_service_listeners.size();
		for (int i = 0; i < size; i++)
			ctclient_service_listeners.get(i).onConnected();
	}

	@Override
	public void onDisconnected(ctClientEvent ctarg)
	{
		// Cleared first so that any payload built after this point is not sent.
		isConnected = false;
		
		int icon = R.drawable.tunstalldisconnect;
		CharSequence tickerText = getString(R.string.notification_content_disconnected1);
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.notification_content_title);
		CharSequence contentText = getString(R.string.notification_content_disconnected);
		Intent notificationIntent = new Intent(this, SwanMobile.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		notification.flags = Notification.FLAG_NO_CLEAR;

		mNotificationManager.notify(CONNECTION_ID, notification);
		playnotification(R.raw.ct_disconnect);
		int size = ctclient_service_listeners.size();
		for (int i = 0; i < size; i++)
			ctclient_service_listeners.get(i).onDisconnected();
	}

	@Override
	public void onConnectionChange(IpportConnectionStatusEvent iparg)
	{
	}

	@Override
	public void onAliveResponse(ctClientEvent ctarg)
	{
		// TODO: If you need this event, now is the place to take some actions!
	}

	/**
	 * The client asks for a UDP keepalive; the packet is rebuilt with a new counter value each
	 * time.
	 */
	@Override
	public void onUDPAliveReadyToSend()
	{
		updateAndSendKeepAliveCount();
	}
	
	// ALARM FROM CALL CENTER SECTION
	private void alarmResponseNotification(short command_id, int alarm_no, final int action, byte tagsource)
	{
		// Payload layout shared by every builder below: byte 0 is mCrypto, then a tag byte and the
		// command id in two little-endian bytes, then a tag byte, a one-byte uid length and the
		// uid in ISO-8859-1 (one byte per character). Each length is a single byte, so a string
		// can describe at most 255 characters. Here a 4-character uid gives 17 bytes.
		String uid = prefs.getString("settings_unit_phone", "");

		byte[] data = new byte[13 + uid.length()];

		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)(10+128);
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in alarmResponseNotification: " + e.getMessage());
		}

		// The 32-bit alarm number follows its tag in little-endian order; for example, 0x01020304
		// is written as 04 03 02 01.
		data[uid.length() + 6] = (byte) ((128 + 7));
		data[uid.length() + 7] = (byte) (alarm_no & 0xff);
		data[uid.length() + 8] = (byte) ((alarm_no & 0xff00) >> 8);
		data[uid.length() + 9] = (byte) ((alarm_no & 0xff0000) >> 16);
		data[uid.length() + 10] = (byte) ((alarm_no & 0xff000000) >> 24);

		// In every builder in this file the final tag lacks the 128 added to the tags before it;
		// here it is 1, followed by the one-byte action.
		data[uid.length() + 11] = (byte) (1);
		data[uid.length() + 12] = (byte) action;

		// This is the only send that passes the server's tag source; the others pass 0.
		if (isConnected)
			mctClientService.sendData(data, ALARMRESPONSENOTIFICATION_SUBTYPE, mCrypto, tagsource, command_id, true);
	}

	// ARCHIVED ALARM FROM CALL CENTER SECTION
	private void archivedAlarmNotification(short command_id, int costumer_id, int action)
	{
		// Same layout and size as alarmResponseNotification, with the customer id in place of the
		// alarm number and tag source 0.
		String uid = prefs.getString("settings_unit_phone", "");

		byte[] data = new byte[13 + uid.length()];
		
		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)(10+128);
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in archivedAlarmNotification: " + e.getMessage());
		}

		data[uid.length() + 6] = (byte) ((128 + 7));
		data[uid.length() + 7] = (byte) (costumer_id & 0xff);
		data[uid.length() + 8] = (byte) ((costumer_id & 0xff00) >> 8);
		data[uid.length() + 9] = (byte) ((costumer_id & 0xff0000) >> 16);
		data[uid.length() + 10] = (byte) ((costumer_id & 0xff000000) >> 24);

		data[uid.length() + 11] = (byte) (1);
		data[uid.length() + 12] = (byte) action;

		if (isConnected)
			mctClientService.sendData(data, ARCHIVEDALARMNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	// GROUP UPDATE SECTION
	private void groupUpdateNotification(short command_id, final int type, final int action, final int update, ArrayList<GroupItem> mylist, ArrayList<GroupItem> notlist)
	{
		// With both lists null only the type, update flag and action are sent. Otherwise the
		// message also carries the membership count and names, then the non-membership count and
		// names, taken from GroupName only.
		String uid = prefs.getString("settings_unit_phone", "");

		int my_group_count = 0;
		int not_group_count = 0;
		
		byte[] data;

		// The null case needs 12 bytes plus the uid. Otherwise each group needs its name length
		// plus 2 (a tag and a length byte), plus 22 fixed bytes.
		if (mylist == null && notlist == null)
		{
			data = new byte[12 + uid.length()];
		}
		else
		{
			int data_length = 0;
			if (mylist != null)
			{
				my_group_count = mylist.size(); // how many groups we have in members part
				int sum = 0;
				for (int i = 0; i < my_group_count; i++)
				{
					GroupItem mygr = mylist.get(i);
					sum = sum + mygr.GroupName.length() + 2;
				}
				data_length = data_length + sum;
			}
			if (notlist != null)
			{
				not_group_count = notlist.size(); // how many groups we have in non-members part
				int sum = 0;
				for (int i = 0; i < not_group_count; i++)
				{
					GroupItem notgr = notlist.get(i);

					sum = sum + notgr.GroupName.length() + 2;
				}
				data_length = data_length + sum;
			}
			// For example, a 4-character uid with membership group "AB" and non-membership group
			// "C" gives 22 + 4 + (2+2) + (1+2) = 33 bytes.
			data = new byte[22 + uid.length() + data_length];
		}
		
		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)(10+128);
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in groupUpdateNotification: " + e.getMessage());
		}

		// The tags before type and update carry 128 in both cases, because further fields always
		// follow them.
		data[uid.length() + 6] = (byte) ((128 + 1));
		data[uid.length() + 7] = (byte) (type);

		data[uid.length() + 8] = (byte) ((128 + 1));
		data[uid.length() + 9] = (byte) (update);

		
		if (mylist != null || notlist != null)
		{
			data[uid.length() + 10] = (byte) ((128 + 1));
			data[uid.length() + 11] = (byte) (action);
			
			data[uid.length() + 12] = (byte) ((128 + 7));
			data[uid.length() + 13] = (byte) (my_group_count & 0xff);
			data[uid.length() + 14] = (byte) ((my_group_count & 0xff00) >> 8);
			data[uid.length() + 15] = (byte) ((my_group_count & 0xff0000) >> 16);
			data[uid.length() + 16] = (byte) ((my_group_count & 0xff000000) >> 24);
			
			int gl = 0;
			int subtype_offs = 0;
			for (int i = 0; i < my_group_count; i++)
			{
				GroupItem mygr = mylist.get(i);
				String gn = mygr.GroupName;
				gl = gn.length();

				data[uid.length() + 17 + subtype_offs] = (byte) ((10+128));
				data[uid.length() + 18 + subtype_offs] = (byte) (gl);

				try
				{
					System.arraycopy(gn.getBytes("ISO-8859-1"), 0, data, uid.length() + 19 + subtype_offs, gl);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e("ctClient", "Error copying string groupName(MY) to byte array in groupUpdateNotification: " + e.getMessage());
				}
				subtype_offs = subtype_offs + gl + 2;
			}
			// Subtracting 2 while the following writes use base 19 instead of 17 puts the
			// non-membership count tag right after the last membership name; with no membership
			// groups, subtype_offs becomes -2 and the tag lands at uid+17, just after the
			// membership count. In the 33-byte example it lands at index 25.
			subtype_offs = subtype_offs - 2;

			data[uid.length() + 19 + subtype_offs] = (byte) ((128 + 7));
			data[uid.length() + 20 + subtype_offs] = (byte) (not_group_count & 0xff);
			data[uid.length() + 21 + subtype_offs] = (byte) ((not_group_count & 0xff00) >> 8);
			data[uid.length() + 22 + subtype_offs] = (byte) ((not_group_count & 0xff0000) >> 16);
			data[uid.length() + 23 + subtype_offs] = (byte) ((not_group_count & 0xff000000) >> 24);
			
			for (int i = 0; i < not_group_count; i++)
			{
				GroupItem notgr = notlist.get(i);
				String gn = notgr.GroupName;
				gl = gn.length();

				data[uid.length() + 24 + subtype_offs] = (byte) ((10+128));
				data[uid.length() + 25 + subtype_offs] = (byte) (gl);

				try
				{
					System.arraycopy(gn.getBytes("ISO-8859-1"), 0, data, uid.length() + 26 + subtype_offs, gl);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e("ctClient", "Error copying string groupName(NOT) to byte array in groupUpdateNotification: " + e.getMessage());
				}
				subtype_offs = subtype_offs + gl + 2;
			}
			
			// Clears the 128 bit of the last non-membership name tag, so the final tag has no 128,
			// like the other builders. In the 33-byte example subtype_offs ends at 5 and gl is 1,
			// so index 4+24+5-2-1 = 30 changes from 138 to 10.
			data[uid.length() + 24 + subtype_offs - 2 - gl] = (byte) (data[uid.length() + 24 + subtype_offs - 2 - gl] & 127); // disable tag's first-bit (force to 128)
		}
		else
		{
			// With no lists the action is the last field, so its tag is a plain 1.
			data[uid.length() + 10] = (byte) (1);
			data[uid.length() + 11] = (byte) (action);
		}

		if (isConnected)
			mctClientService.sendData(data, GROUPUPDATENOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	// CONTACT PERSON UPDATE SECTION
	private void contactPersonNotification(short command_id, final int action, String pin)
	{
		String uid = prefs.getString("settings_unit_phone", "");

		// A 4-character uid and a 4-character pin give 18 bytes; the pin is the last field, so its
		// tag has no 128.
		byte[] data = new byte[10 + uid.length() + pin.length()];
		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);
		data[4] = (byte)(10+128);
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in contactPersonNotification: " + e.getMessage());
		}

		data[uid.length() + 6] = (byte) ((128 + 1));
		data[uid.length() + 7] = (byte) (action);

		data[uid.length() + 8] = (byte) ((10));
		data[uid.length() + 9] = (byte) (pin.length());
		try
		{
			System.arraycopy(pin.getBytes("ISO-8859-1"), 0, data, uid.length() + 10, pin.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string pin to byte array in contactPersonNotification: " + e.getMessage());
		}

		if (isConnected)
			mctClientService.sendData(data, CONTACTPERSONNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	// RAISE ALARM NOTIFICATION SECTION
	private void raiseAlarmNotification(final int alarmtype, int locationtype, String location, short command_id)
	{
		String uid = prefs.getString("settings_unit_phone", "");

		// Alarm type and location type are each written as 32-bit little-endian values, followed
		// by the location text; a 4-character uid and the 7-character "Unknown" give 29 bytes.
		byte[] data = new byte[18 + uid.length() + location.length()];
		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);
		data[4] = (byte)(10+128);
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in raiseAlarmNotification: " + e.getMessage());
		}

		data[uid.length() + 6] = (byte) ((128 + 7));
		data[uid.length() + 7] = (byte) (alarmtype & 0xff);
		data[uid.length() + 8] = (byte) ((alarmtype & 0xff00) >> 8);
		data[uid.length() + 9] = (byte) ((alarmtype & 0xff0000) >> 16);
		data[uid.length() + 10] = (byte) ((alarmtype & 0xff000000) >> 24);

		data[uid.length() + 11] = (byte) ((128 + 7));
		data[uid.length() + 12] = (byte) (locationtype & 0xff);
		data[uid.length() + 13] = (byte) ((locationtype & 0xff00) >> 8);
		data[uid.length() + 14] = (byte) ((locationtype & 0xff0000) >> 16);
		data[uid.length() + 15] = (byte) ((locationtype & 0xff000000) >> 24);

		data[uid.length() + 16] = (byte) (10);
		data[uid.length() + 17] = (byte) (location.length());
		try
		{
			System.arraycopy(location.getBytes("ISO-8859-1"), 0, data, uid.length() + 18, location.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string location to byte array in raiseAlarmNotification: " + e.getMessage());
		}

		if (isConnected)
			mctClientService.sendData(data, RAISEALARMNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	// CONNECT NOTIFICATION SECTION
	private void connectNotification(short command_id)
	{
		String uid = prefs.getString("settings_unit_phone", "");

		// The payload is only the common prefix, so the uid is the last field and its tag at byte
		// 4 has no 128.
		byte[] data = new byte[6 + uid.length()];

		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)10;
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in connectNotification: " + e.getMessage());
		}

		if (isConnected)
			mctClientService.sendData(data, CONNECTNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	// SETUP NOTIFICATION SECTION
	private void setupNotification(short command_id)
	{
		String uid = prefs.getString("settings_unit_phone", "");

		// Same payload as connectNotification, sent with the setup subtype; onSetupNotification
		// calls it with a new command id.
		byte[] data = new byte[6 + uid.length()];

		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)10;
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in setupNotification: " + e.getMessage());
		}

		if (isConnected)
			mctClientService.sendData(data, SETUPNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	// KEEP ALIVE NOTIFICATION SECTION
	@SuppressWarnings("unused")
	private void aliveNotification(short command_id)
	{
		String uid = prefs.getString("settings_unit_phone", "");

		// Same payload as connectNotification, sent with the alive subtype and ack false.
		byte[] data = new byte[6 + uid.length()];

		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)10;
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in aliveNotification: " + e.getMessage());
		}

		if (isConnected)
			mctClientService.sendData(data, ALIVENOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, false);
	}

	// PHONE STATUS NOTIFICATION SECTION
	private void phoneStatusNotification(String gsm_id, String gsm_rssi, int batterylevel, byte power, int connectioncount, String sw_version, short command_id, boolean ack)
	{
		String uid = prefs.getString("settings_unit_phone", "");
		int uid_len = uid.length();
		int gi_len = gsm_id.length();
		int gr_len = gsm_rssi.length();
		int sw_len = sw_version.length();
		// 21 fixed bytes plus the four string lengths; for example, uid 4, gsm info 10, rssi 2 and
		// version 3 characters give 40 bytes, and the version is copied into bytes 37 to 39.
		byte[] data = new byte[21 + uid_len + gi_len + gr_len + sw_len];

		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);
		data[4] = (byte)(10+128);
		data[5] = (byte)uid_len;	// uid length - 5 byte array contains the uid length
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid_len);		// should be consistent with uid length
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string uid to byte array in phoneStatusNotification: " + e.getMessage());
		}

		data[uid_len + 6] = (byte) ((10 + 128));
		data[uid_len + 7] = (byte)(gi_len); // gsm info length
		try
		{
			System.arraycopy(gsm_id.getBytes("ISO-8859-1"), 0, data, 8 + uid_len, gi_len); // should be consistent with gsm_id_len
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string gsm_id to byte array in phoneStatusNotification: " + e.getMessage());
		}

		data[uid_len + 8 + gi_len] = (byte) ((10 + 128));
		data[uid_len + 9 + gi_len] = (byte)(gr_len); // gsm rssi lengtth
		try
		{
			System.arraycopy(gsm_rssi.getBytes("ISO-8859-1"), 0, data, 10 + uid_len + gi_len, gr_len);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string gsm_rssi to byte array in phoneStatusNotification: " + e.getMessage());
		}

		data[uid_len + 10 + gi_len + gr_len] = (byte) ((1 + 128));
		// Battery level and power status are one byte each; the connection count is 32 bits
		// little-endian; the version text is last, so its tag is a plain 10.
		data[uid_len + 11 + gi_len + gr_len] = (byte)(batterylevel);
		data[uid_len + 12 + gi_len + gr_len] = (byte) ((1 + 128));
		data[uid_len + 13 + gi_len + gr_len] = (byte)(power);
		data[uid_len + 14 + gi_len + gr_len] = (byte) ((7 + 128));
		data[uid_len + 15 + gi_len + gr_len] = (byte)(connectioncount & 0xff);
		data[uid_len + 16 + gi_len + gr_len] = (byte)((connectioncount & 0xff00) >> 8);
		data[uid_len + 17 + gi_len + gr_len] = (byte)((connectioncount & 0xff0000) >> 16);
		data[uid_len + 18 + gi_len + gr_len] = (byte)((connectioncount & 0xff000000) >> 24);
		data[uid_len + 19 + gi_len + gr_len] = (byte) (10);
		data[uid_len + 20 + gi_len + gr_len] = (byte)(sw_len);
		try
		{
			System.arraycopy(sw_version.getBytes("ISO-8859-1"), 0, data, 21 + uid_len + gi_len + gr_len, sw_len); // should be consistent with sw_len
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string sw_version to byte array in phoneStatusNotification: " + e.getMessage());
		}

		// The ack flag comes from the caller: true when answering PHONESTATUSREQUEST, false from
		// the periodic timer.
		if (isConnected)
			mctClientService.sendData(data, PHONESTATUSNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, ack);
	}

	// BATTERY LOW NOTIFICATION SECTION
	private void batteryStatusNotification(int battery_status, byte power_status, short command_id)
	{
		String uid = prefs.getString("settings_unit_phone", "");

		// A 4-character uid gives 14 bytes; battery status and power status are one byte each, and
		// the power status tag is a plain 1 because it is last.
		byte[] data = new byte[10 + uid.length()];

		data[0] = (byte)mCrypto;
		data[1] = (byte)(128+4);
		data[2] = (byte)(command_id & 0xff);
		data[3] = (byte)((command_id & 0xff00) >> 8);

		data[4] = (byte)(10+128);
		data[5] = (byte)uid.length();
		try
		{
			System.arraycopy(uid.getBytes("ISO-8859-1"), 0, data, 6, uid.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string to byte array in batteryStatusNotification: " + e.getMessage());
		}

		data[uid.length() + 6] = (byte) ((128 + 1));
		data[uid.length() + 7] = (byte)(battery_status);
		data[uid.length() + 8] = (byte)(1);
		data[uid.length() + 9] = (byte)(power_status);

		if (isConnected)
			mctClientService.sendData(data, BATTERYSTATUSNOTIFICATION_SUBTYPE, mCrypto, (byte)0, command_id, true);
	}

	/**
	 * Registers the tick receiver and arms a one-shot alarm; each tick re-arms the next one, so
	 * the timer repeats until the receiver is unregistered and the alarm cancelled.
	 */
	public void AliveTick()
	{
		receiverAliveTick = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A status message is sent only while connected, but the next tick is scheduled
				// either way.
				if (isConnected)
					ctClientSwanMobileService.this.phoneStatusNotification(cellGSM, rssiGSM, batteryLevel, powerStatus, prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0), getAppVersion(), ++mCommand_ID_Client, false);
				// Re-reads the interval in seconds on every tick, so a new setup value applies
				// from the next tick; for example, 60 schedules the next broadcast 60000 ms after
				// now. ELAPSED_REALTIME_WAKEUP wakes the device for it.
				managerAliveTick.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + prefs.getInt("settings_alive_tick", 0) * 1000, pintent_alive);
			}
		};

		registerReceiver(receiverAliveTick, new IntentFilter(TCP_ALIVE_TICK_ACTION));
		managerAliveTick = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first tick fires 10 seconds after arming, whatever the stored interval.
		managerAliveTick.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 1000, pintent_alive);
	}
	
	private void playnotification(int wav_resource)
    {
    	try
    	{
            boolean mysound;
            // Sound is on unless PREF_SOUND_CKH_BOX is stored as false.
            mysound = prefs.getBoolean("PREF_SOUND_CKH_BOX", true);
            if(mysound == true)
            {
                int mysystemvolume;
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mysystemvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                {
                	// Sets the music stream volume to SwanMobile.VOLUME_SET times the stream
                	// maximum before playing, truncated to an integer.
                	mysystemvolume = (int) (SwanMobile.VOLUME_SET * mysystemvolume);
                	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mysystemvolume, 0);                
                }
                
                // Only one player exists at a time; the previous one is released before a new one
                // is created.
                if (pMediaPlayer != null)
                {	
                	pMediaPlayer.release();
                	pMediaPlayer = null;
                }
                pMediaPlayer = MediaPlayer.create(this, wav_resource);
                pMediaPlayer.setLooping(false);
                pMediaPlayer.start();
            }

    	}
    	catch(Exception e)
    	{
    		// Any failure while setting volume or starting playback is logged, and the connection
    		// handling that called this continues.
    		Log.e("ctClient", "Error starting MediaPlayer: " + e.getMessage());
    	}
    }
	
	private void updateAndSendKeepAliveCount()
	{
		// The packet is the uid in ISO-8859-1 followed by the counter as four little-endian bytes;
		// a 4-character uid gives 8 bytes.
		String uid_keep_alive = prefs.getString("settings_unit_phone", "");
		if (udp_keepalive_packet != null)
		{
			udp_keepalive_packet = null;
		}
		udp_keepalive_packet = new byte[uid_keep_alive.length() + 4];
		try
		{
			System.arraycopy(uid_keep_alive.getBytes("ISO-8859-1"), 0, udp_keepalive_packet, 0, uid_keep_alive.length());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ctClient", "Error copying string to byte array in uid_keep_alive: " + e.getMessage());
		}
		
		// Incremented before it is written, so the first packet ends in 01 00 00 00.
		udp_keepalive_count++;
		udp_keepalive_packet[uid_keep_alive.length()] = (byte) (udp_keepalive_count & 0xff);
		udp_keepalive_packet[uid_keep_alive.length() + 1] = (byte) ((udp_keepalive_count & 0xff00) >> 8);
		udp_keepalive_packet[uid_keep_alive.length() + 2] = (byte) ((udp_keepalive_count & 0xff0000) >> 16);
		udp_keepalive_packet[uid_keep_alive.length() + 3] = (byte) ((udp_keepalive_count & 0xff000000) >> 24);
		
		mctClientService.sendUDPAlive(udp_keepalive_packet);
	}	
}
