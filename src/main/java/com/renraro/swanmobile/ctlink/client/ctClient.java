/*
 * Runs a bound Android service that finds a CT server by UDP broadcast, opens a TCP link to it
 * through the TelteTix Ipport and Udpport components, registers, and then exchanges packets made
 * of a fixed header plus typed payload elements. A 2-second system tick on a shared executor
 * drives the state held in mConnState. It sends the registration, transmits the head of the
 * outgoing queue, and rebuilds and reconnects the ports after a disconnect or missed server
 * alives. TelteTix callbacks move the state forward and feed incoming packets to the parser, which
 * acks them and notifies IctClientListener objects. Callers bind, set ports, client type, UID and
 * registration data, then call Connect.
 */
package com.renraro.swanmobile.ctlink.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import teltetix.TelteTixException;
import teltetix.Ipport;
import teltetix.IpportConnectedEvent;
import teltetix.IpportConnectionStatusEvent;
import teltetix.IpportDataInEvent;
import teltetix.IpportDisconnectedEvent;
import teltetix.IpportErrorEvent;
import teltetix.IpportEventListener;
import teltetix.IpportReadyToSendEvent;
import teltetix.Udpport;
import teltetix.UdpportDataInEvent;
import teltetix.UdpportErrorEvent;
import teltetix.UdpportEventListener;
import teltetix.UdpportReadyToSendEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Its fields are read and written from executor threads, TelteTix event callbacks and alarm
 * receivers; the queue handling and the synchronized methods lock on this instance.
 */
public class ctClient extends Service  {
	
	/* TCP KEEP ALIVE VARIABLES */
	private boolean disconnectedNow;
	
	// CT SERVER IP NETWORK VARIABLES
	public static final String LOG_TAG = "ctClient";
	public static final boolean LOG_DEBUG = false;
	/**
	 * The port fields pRemote_UDPPort and pRemote_IPPort are not initialised from these constants;
	 * they start at zero until setUDP_Remote_Port and setIP_Remote_Port are called.
	 */
	public static final int UDP_REMOTE_PORT = 7777;				// Default CT Server UDP Remote Port
	public static final int IP_REMOTE_PORT = 8888;				// Default CT Server IP Remote Port

	// CT SERVER REGISTRATION CONSTANT(S)
	private static final byte[] UDP_CONNECT_PAYLOAD = new byte[] {0,10,5,'H','e','l','l','o'};
	/**
	 * Header type on every packet this class builds itself (discovery, registration, server
	 * alive); the parser also expects it on registration acks and alive replies from the server.
	 */
	private static final short SERVER_REG_TYPE = 100;
	private static final short UDP_REG_SUBTYPE = 5001;
	private static final short CTLINK_REG_SUBTYPE = 5003;
	private static final short CTSERVER_ALIVE_REQUEST = 5002;
	/**
	 * Seconds between server alive requests once setctServerAlive(true) has armed its alarm; the
	 * first request comes 10 seconds after enabling.
	 */
	private static final int CT_SERVER_KEEPALIVE = 25;
	/**
	 * Compared with pctServerAliveCount, which rises per alive sent and falls per reply: three
	 * unanswered requests bring it to 3, which is above 2, and the next system tick rebuilds the
	 * connection.
	 */
	private static final int MAX_MISSING_ALIVE = 2;			// SendAlive + 2 will restart system
	
	// CT SERVER RESPONSE SUBTYPE CONSTANT(S)
	private static final short TCP_ALIVE_SUBTYPE = 2;
	/**
	 * Checked against in_header in parseReceivedInData; the registration ack also needs payload
	 * byte 5 equal to 1.
	 */
	private static final short TCP_REG_ACK_SUBTYPE = 3;
	
	// CTLINK ACK SUBTYPE VARIABLE CONSTANT(S)
	private static final short CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE = 10001;
	private static final short CTLINK_ACK_CLIENT_TO_SERVER_SUBTYPE = 10000;
	
	// SEND PACKET, RETRY, TIMEOUT CONSTANT(S)
	private static final int SEND_RETRY_COUNT = 5;				// Default Packet Retry
	/**
	 * Both defaults are copied into pPacketRetry and pPacketRetryTimeout in onCreate and from
	 * there into each queued message by sendData.
	 */
	private static final int SEND_RETRY_TIMEOUT = 5;			// Default Packet Retry Timeout in seconds
	
	// ALARM TICK ACTION(S)
	private static final String UDP_ALIVE_TICK_ACTION = "ctClient_Udp_Alive_Tick";
	/**
	 * Each action ties an alarm's PendingIntent to the receiver registered for it with an
	 * IntentFilter of the same action.
	 */
	private static final String CTSERVER_ALIVE_TICK_ACTION = "ctClient_Server_Alive_Tick";
	
	// CONNECTION STATE(S)
	private static final int STATE_CT_DISCONNECTED = 0;
	private static final int STATE_UDP_CONNECTING = 1;
	private static final int STATE_TCP_CONNECTING = 2;
	private static final int STATE_TCP_CONNECTED = 3;
	private static final int STATE_CT_SENT_REGISTRATION = 4;
	private static final int STATE_CT_WAIT_REGISTRATION = 5;
	private static final int STATE_CT_CONNECTED = 6;
	
	// TELTETIX VARIABLE(S)
    private Ipport ip;
    private Udpport udp;
    /**
     * Attaches event listeners to whatever ip and udp objects exist when it runs; SetupTelteTix
     * must run first, since it replaces both objects and this Runnable.
     */
    private Runnable rTelteTix;
    
    // TASKS VARIABLE(S)
    private Runnable tSystemTick;						// TASK - Manages Registration, Data Queue and KeepAlive
    private Runnable tUdpConnectTimeout;				// TASK - Retries UDP discovery of the CT Server
    /**
     * Built by TcpConnectTick each time connectIP runs, so the retry count restarts at app_retry
     * for every new series of TCP attempts.
     */
    private Runnable tTcpConnectTimeout;
    
    // TASK FUTURE(S)
	private ScheduledFuture<?> fUdpConnectTimeout;
	/**
	 * Kept so the connected callback can stop further TCP attempts and Shutdown can cancel them;
	 * set to null once cancelled.
	 */
	private ScheduledFuture<?> fTcpConnectTimeout;
	
	/**
	 * Three threads run the system tick and the UDP and TCP retry tasks, so these can run at the
	 * same time as each other and as TelteTix callbacks.
	 */
	private ScheduledThreadPoolExecutor tTasks;
	private ScheduledFuture<?> fSystemTick;
	
	// HEADER VARIABLE(S)
    private ctHeader out_header = new ctHeader();
    /**
     * in_header parses every incoming packet and async_out_header rereads a packet inside
     * onNewDataReceived, while out_header is shared by the discovery, registration and alive
     * builders.
     */
    private ctHeader in_header = new ctHeader();
	private ctHeader async_out_header = new ctHeader();
	
	// OUTGOING PACKET QUEUE
	private ArrayList<ctLink_TX_Message> mOutPacketList = new ArrayList<ctLink_TX_Message>();
	/**
	 * The queue holds the reference; this field only carries the newest message between statements
	 * of sendData.
	 */
	private ctLink_TX_Message mOutPacketItem;
    
	// DATA IN/OUT VARIABLE(S)
	private byte[] mOutPayload;
	private byte[] mInPayload;
	
	// REGISTRATION DATA VARIABLE(S)
	private int[][] mRegistrationData;
	
	// Connect related variables(s)
	private int app_retry = 3;
	/**
	 * Shared countdown for both UDP discovery and TCP connect attempts; each *ConnectTick builder
	 * resets it to app_retry.
	 */
	private int pRetry;
	/**
	 * Read by the system tick when choosing how to reconnect; Disconnect and Shutdown clear it.
	 */
	private boolean pConnectUDP;		// Connection via UDP
	private boolean pConnect;			// Set when UDP or TCP is conencting
	private String  pRemoteHost;
	private int 	pRemote_UDPPort;
	private String  pDiscoveryHost = "255.255.255.255";	// UDP discovery target, broadcast by default
	private int 	pRemote_IPPort;
	/**
	 * Seconds between UDP alive alarms; zero turns them off and also lets the UDP port close once
	 * the server has answered discovery.
	 */
	private int		pKeepAlive;
	private int		pEncryption;
	private short	pClientType;
	private String  pUniqueId;
	private int		pPacketRetry;
	private int		pPacketRetryTimeout;
	private int 	mConnState;
	private boolean pctServerAliveEnabled;
	private int     pctServerAliveCount;
	
	// Local endpoint used in outgoing headers
	private int local_ip;
	/**
	 * Set from the TCP socket in the connected callback, local_ip packed by IpAddressToInt, and
	 * written as the source in registration, alive and data headers.
	 */
	private short local_port;
	
	
	// Payload Element Data Type Variables
	public static final byte NEXT		= (byte)0x80;
	
	/**
	 * The low seven bits of an element's type byte hold one of these codes; NEXT, the top bit,
	 * says another element follows.
	 */
	public static final byte D_NONE		= (byte)0x00;
	public static final byte D_U8		= (byte)0x01;
	public static final byte D_S8		= (byte)0x02;
	public static final byte D_U8_ARRAY	= (byte)0x03;
	public static final byte D_U16		= (byte)0x04;
	public static final byte D_S16		= (byte)0x05;
	public static final byte D_U16_ARRAY = (byte)0x06;
	public static final byte D_U32		= (byte)0x07;
	public static final byte D_S32		= (byte)0x08;
	public static final byte D_U32_ARRAY = (byte)0x09;
	public static final byte D_STRING	= (byte)0x0A;
	
	// CT Packet Encryption Flag Value Variables
	public static final byte ENCRYPTION_OFF = (byte)0x00;
	public static final byte ENCRYPTION_ON = (byte)0x01;
	
	// Last parsed payload element of incoming data
    private Element<?> payloadelement;
    
    // Power Variables
    private PowerManager powermanager;
    /**
     * Made not reference counted in onCreate, so one release drops the lock however many Connect
     * or sendData calls acquired it.
     */
    private PowerManager.WakeLock wakelock;

    // Alarm tick variables
    private AlarmManager managerAliveTick;
    /**
     * Each alarm is one-shot and its receiver re-arms it on every firing, so cancelling the
     * PendingIntent and unregistering the receiver together end the chain.
     */
    private BroadcastReceiver receiverAliveTick;
    private PendingIntent pintent_alive;
    
    private AlarmManager managerctServerAliveTick;
    private BroadcastReceiver receiverctServerAliveTick;
    private PendingIntent pintent_ctServeralive;
    
    private BroadcastReceiver mConnReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Local binding only: clients cast the binder to ctClientBinder and call getService to
		// reach this instance.
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	    // Order matters: SetupTelteTix creates the ports and rTelteTix, which then attaches
	    // listeners, and SystemTick must build tSystemTick before it is scheduled below.
	    SetupTelteTix();
	    
	    rTelteTix.run();
	    
	    SystemTick();
	    
		tTasks = new ScheduledThreadPoolExecutor(3);
		
		// First tick one second after creation, then every two seconds until Shutdown cancels it.
		fSystemTick = tTasks.scheduleAtFixedRate(tSystemTick, 1, 2, TimeUnit.SECONDS);
		
		// Defaults for what a caller may change before Connect; the retry values become each
		// queued message's retry count and timeout.
		pPacketRetry = SEND_RETRY_COUNT;
		
		pPacketRetryTimeout = SEND_RETRY_TIMEOUT;
		
		pctServerAliveCount = 0;
		
		pctServerAliveEnabled = false;
		
		pKeepAlive = 0;
		
		pConnect = false;
		
		pConnectUDP = false;
		
		pRetry = 3;
		
		mConnState = STATE_CT_DISCONNECTED;
		
		disconnectedNow = false;
		
		/* Partial wake lock keeps the CPU running while connecting and while packets are queued */
		powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ctClient_Service");
		
		wakelock.setReferenceCounted(false);
		
		/* ALARM MANAGERS AND PENDING INTENTS SETUP TO SEND RELATIVE TIMEOUTS TO CT SERVER*/
		pintent_alive = PendingIntent.getBroadcast(this, 47, new Intent(UDP_ALIVE_TICK_ACTION), 0);
		
		// Request codes and actions differ, so the two alarms are separate PendingIntents and
		// cancelling one leaves the other armed.
		pintent_ctServeralive = PendingIntent.getBroadcast(this, 48, new Intent(CTSERVER_ALIVE_TICK_ACTION), 0);
		
		mConnReceiver = new  BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			
				if(mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
					
					if(pConnect == true && mConnState == STATE_CT_DISCONNECTED) {
					
					}
					
				}
				
				if(mNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
					
				}

			}
		};
		
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
	}


	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Receivers and alarms are stopped first, then Shutdown closes the ports, then the
		// executor stops; the wake lock is released last in case a connect attempt still held it.
		if(mConnReceiver != null) {
			unregisterReceiver(mConnReceiver);
		}
		
		if(receiverAliveTick != null) {
			unregisterReceiver(receiverAliveTick);
			receiverAliveTick = null;
		}
		
		if(receiverctServerAliveTick != null) {
			unregisterReceiver(receiverctServerAliveTick);
			receiverctServerAliveTick = null;
		}
		
		if(managerAliveTick != null) {
			managerAliveTick.cancel(pintent_alive);
		}
		
		if(managerctServerAliveTick != null) {
			managerctServerAliveTick.cancel(pintent_ctServeralive);
		}
		
		Shutdown();
		
		// Runs after Shutdown has cancelled and purged the tasks; shutdown lets a task that is
		// already running finish.
		tTasks.shutdown();
		
		if(wakelock.isHeld()) {
			wakelock.release();
		}
		
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// START_STICKY asks Android to recreate the service after its process is killed; the
    	// intent itself is not read.
    	return START_STICKY;
    }
	
	
    /* TELTETIX START UP AND SHUTDOWN COMMANDS ***************************************************************************************************************/

	private void SetupTelteTix() {
		
		// Creates fresh objects on every call; the system tick calls this again after a
		// disconnect, so listeners must be added afterwards through rTelteTix.
		ip = new Ipport();
		
		udp = new Udpport();
		
		// Runtime license for the TelteTix components
    	ip.setRuntimeLicense("TELTETIX_RUNTIME_LICENSE_PLACEHOLDER");
    	udp.setRuntimeLicense("TELTETIX_RUNTIME_LICENSE_PLACEHOLDER");
    	
    	rTelteTix = new Runnable() {
    		
    		@Override
			public void run() {       
     
    			try {
    				
    				ip.addIpportEventListener(new IpportEventListener() {
    					
    					@Override
						public void dataIn(IpportDataInEvent event) {
    					
    						// Every TCP data event goes to the synchronized parser, so incoming
    						// packets are handled one at a time.
    						parseReceivedInData(event);
    					}

    					@Override
						public void readyToSend(IpportReadyToSendEvent event) {
    						
    						// Only the first ready-to-send after connecting moves the state on;
    						// the system tick then sends the registration.
    						if(mConnState == STATE_TCP_CONNECTED) {
    							
    							mConnState = STATE_CT_SENT_REGISTRATION;
    							
    						}
    
    					}

    					@Override
						public void connected(IpportConnectedEvent iparg) {
    						
    						// Any other status or description leaves the state at TCP connecting,
    						// and the retry task keeps trying.
    						if (iparg.statusCode == 0 && iparg.description.equals("OK")) {
    							
    							if(fTcpConnectTimeout != null) {
    								
    								fTcpConnectTimeout.cancel(true);
    								
    								fTcpConnectTimeout = null;
    							}
    							
    							// The local address and port go into every header built while this
    							// connection lasts.
    							local_ip = IpAddressToInt(ip.getLocalHost());
    							
    							local_port = (short)ip.getLocalPort();
    							
								try {
									ip.setKeepAlive(true);
								} catch(TelteTixException exception) {
									Log.e(LOG_TAG, "Exception setting IP Keep Alive: " + exception.getMessage());
								}
    							
    							mConnState = STATE_TCP_CONNECTED;
    							
    						}
    						
    					}

    					@Override
						public void connectionStatus(IpportConnectionStatusEvent iparg) {

    						onConnectionChange(iparg);
    						
    					}
    					
    					@Override
						public void disconnected(IpportDisconnectedEvent iparg) {
    						
    						/* HANDLES DISCONNECT EVENT FROM THE SERVER */
    						disconnectedNow = true;
    						// With the state at disconnected the system tick sees disconnectedNow
    						// and reloads the ports; listeners hear onDisconnected at once.
    						mConnState = STATE_CT_DISCONNECTED;
    						onDisconnect();
    						
    					}
    					
    					@Override
						public void error(IpportErrorEvent iparg) {

    						Log.e(LOG_TAG, "IP ErrorEvent: " + iparg.description + ", Status code: " + String.valueOf(iparg.errorCode));

    					}
    					
    				});	

    			}
        		catch(Exception ex) {
        			Log.e(LOG_TAG, "Exception with IP EventListner: " + ex.getMessage());
        		}        
        		
        		/* Start listening for UDP responses as well */
        		try {
        			
        			udp.addUdpportEventListener(new UdpportEventListener() {
    					
    					@Override
						public void dataIn(UdpportDataInEvent event) {
    						
    						// getPayload strips the header, then three more bytes are skipped
    						// before the rest is compared as text; a datagram shorter than the
    						// header plus three bytes throws here.
    						String data = new String(getPayload(event.datagram), 3, getPayload(event.datagram).length - 3);
    						
    						if(data.equals("Welcome")) {
    							
    							if(fUdpConnectTimeout != null) {
    								
    								fUdpConnectTimeout.cancel(true);
    								
    								fUdpConnectTimeout = null;
    							}
    							
    							// The reply's sender address becomes the server host for the TCP
    							// connection and for UDP alives.
    							pRemoteHost = event.sourceAddress;
    							
    							Connect(pRemoteHost);
    							
    							try {
									
    								// With UDP alives configured the port stays open for
    								// sendUDPAlive; otherwise it closes once discovery has
    								// succeeded.
    								if(pKeepAlive == 0) {
    									udp.setActive(false);
    								}
    								
								} catch (TelteTixException e1) {
									Log.e(LOG_TAG, "UDP set Inactive error " + e1.getMessage());
								}
    							
    						}
    						
    					}

    					@Override
						public void readyToSend(UdpportReadyToSendEvent event) {

    					}

    					@Override
						public void error(UdpportErrorEvent event) {

    						Log.e(LOG_TAG, "UDP ErrorEvent: " + event.description + ", Status code: " + String.valueOf(event.errorCode));

    					}
    					
    				});	

    			}
        		catch(Exception ex) {
        			Log.e(LOG_TAG, "Exception with UDP EventListner: " + ex.getMessage());
        		}  
		    }
    		 		
    	};
		
	}
	
	/**
	 * Clears both connect flags before closing the ports; if ip.disconnect throws, the UDP port is
	 * left as it was and the error is only logged.
	 */
	public void Disconnect() {
		
		try {
			
			pConnectUDP = false;
			
			pConnect = false;
			
			ip.disconnect();
			
			udp.setActive(false);
			
		} catch (TelteTixException e) {
			Log.e(LOG_TAG, "Disconnect exception: " + e.getMessage());
		}
		
	}

	/**
	 * Called from onDestroy: closes the ports, cancels every scheduled task including the system
	 * tick, and purges them from the executor queue.
	 */
	public void Shutdown() {
		
		Disconnect();
		
		try {
		
			if(fSystemTick != null) {
	    		fSystemTick.cancel(true);
	    		fSystemTick = null;
	    	}
			
			if(fUdpConnectTimeout != null) {
	    		fUdpConnectTimeout.cancel(true);
	    		fUdpConnectTimeout = null;
			}
			
			if(fTcpConnectTimeout != null) {
				fTcpConnectTimeout.cancel(true);
				fTcpConnectTimeout = null;
			}
			
		} catch(Exception exception) {
			
		}
		
		// purge drops the cancelled futures from the executor's queue so they no longer hold their
		// Runnables.
		tTasks.purge();
		
		/* RESET BACK TO DISONNECTED STATE
		 */
		pConnectUDP = false;
		
		pConnect = false;
		
	}
	
	/* CONNECT & DISCONNECT FUNCTIONS */
	
	public void Connect() {
		
		// Discovery path. The lock is released when the registration is accepted, when retries run
		// out, or by the tick once connected with an empty queue.
		if(!wakelock.isHeld()) {
			wakelock.acquire();
		}
		
		pctServerAliveCount = 0;
		
		pConnectUDP = true;
		
		connectUDP();
		
	}
	
	/**
	 * Direct path, also reached from a UDP discovery reply: stops any discovery retries and starts
	 * TCP attempts to RemoteHost.
	 */
	public synchronized void Connect(String RemoteHost) {
		
		if(!wakelock.isHeld()) {
			wakelock.acquire();
		}
		
		pConnectUDP = false;
		
		if(fUdpConnectTimeout != null) {
			
			fUdpConnectTimeout.cancel(true);
			
			fUdpConnectTimeout = null;
			
		}
		
		// A new connection starts with no missed alives, so the tick does not tear it down again
		// at once.
		pctServerAliveCount = 0;
		
		pRemoteHost = RemoteHost;
		
		connectIP();
		
	}
	
	/* DATA SEND FUNCTION */
	
	public synchronized void sendData(byte[] data, short stype, int crypto, byte TagDestination, short command_id, boolean ack) {
		
		// The lock stays held until the system tick finds the queue empty while registered.
		if(!wakelock.isHeld()) {
			wakelock.acquire();
		}
		
		// A header of its own: the executor builds registration, alive and discovery packets meanwhile
		ctHeader out_header = new ctHeader();
		
		// The payload length is cast to short, so arrays over 32767 bytes would give a negative
		// length in the header.
		out_header.setPayloadLength((short)data.length);
		out_header.setType(getClientType());
		out_header.setSType(stype);
		out_header.setFlags((byte)0x00);
		out_header.setPriority((byte)0x05);
		out_header.setIPSource(local_ip);
		out_header.setPortSource(local_port);
		out_header.setIPDestination(pRemoteHost);
		out_header.setPortDestination((short)pRemote_IPPort);
		out_header.setInstanceIDSource((byte)0x01);
		out_header.setInstanceIDDestination((byte)0x00);
		out_header.setTagSource((byte)0x01);
		out_header.setTagDestination(TagDestination);
		out_header.setExtInfo((short)0x0000);
		
		byte[] packet;
		
		// Both paths currently build the same unencrypted packet
		if(crypto == 0) {
			packet = combineHeaderWithPayloadInoutpacket(out_header.getHeader(), data);
		}
		else {
			packet = combineHeaderWithPayloadInoutpacket(out_header.getHeader(), data);
		}
		
		mOutPacketItem = new ctLink_TX_Message();
		mOutPacketItem.setPacket(packet);
		mOutPacketItem.setCommandID(command_id);
		mOutPacketItem.setTimeOut(pPacketRetryTimeout);
		mOutPacketItem.setRetry(pPacketRetry);
		mOutPacketItem.setAckFlag(ack);
		mOutPacketItem.setType(getClientType());
		mOutPacketItem.setSType(stype);
		
		// Only the head of the queue runs a timer; a message added behind others gets its timer
		// started when it becomes the head.
		if(mOutPacketList.size() == 0) {
			mOutPacketItem.startTimer();
		}
		
		// sendData is synchronized on this instance, the same lock the system tick takes before
		// touching the queue.
		mOutPacketList.add(mOutPacketItem);
		
	}
	
	/* GLOBAL VARIABLE FUNCTION(S) */
	
	/* SETTER(S) *****************************************************************************************************/
	public void addctClientEventListener(IctClientListener ctel) {
		// Listeners are kept in the order added, and each notify loop calls them in that order.
		eventlisteners.add(ctel);
	}
	
	public void delctClientEventListener(IctClientListener ctel) {
		eventlisteners.remove(ctel);
	}
	
	/**
	 * Row 0 is sent as the registration filter array and row 1 as the accept array; both rows must
	 * exist before the registration is sent.
	 */
	public void setRegistration(int[][] RegistrationData) {
		mRegistrationData = RegistrationData;
	}
	
	public int[][] getRegistration() {
		return mRegistrationData;
	}
	
	public void setIP_Remote_Port(int port) {
		pRemote_IPPort = port;
	}
	
	public int getIP_Remote_Port() {
		return pRemote_IPPort;
	}
	
	public void setUDP_Remote_Port(int port) {
		pRemote_UDPPort = port;
	}
	
	public void setUDP_Discovery_Host(String host) {
		pDiscoveryHost = host;
	}
	
	public int getUDP_Remote_Port() {
		return pRemote_UDPPort;
	}
	
	/**
	 * app_retry is copied into pRetry whenever a UDP or TCP attempt series starts, so a change
	 * applies from the next Connect.
	 */
	public void setRetry(int Retry) {
		app_retry = Retry;
	}
	
	public int getRetry() {
		return app_retry;
	}
	
	/**
	 * Enabling clears the missed-alive count, replaces any earlier receiver and arms the first
	 * alarm 10 seconds out; disabling unregisters the receiver and cancels the alarm.
	 */
	public void setctServerAlive(boolean enable) {
		
		pctServerAliveEnabled = enable;
		
		pctServerAliveCount = 0;
		
		if(pctServerAliveEnabled) {
			
			if(receiverctServerAliveTick != null) {
				unregisterReceiver(receiverctServerAliveTick);
			}
			
			receiverctServerAliveTick = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					// The alarm re-arms whether or not a request was sent, so alives resume once
					// the link reaches CT connected again.
					if(ip.isConnected() && mConnState == STATE_CT_CONNECTED) {
						
						sendctServerAlive();
						
					}
					
					// Example: with CT_SERVER_KEEPALIVE at 25 the next broadcast comes 25000 ms of
					// elapsed realtime later, waking the device if it sleeps.
					managerctServerAliveTick.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
							(SystemClock.elapsedRealtime() + (CT_SERVER_KEEPALIVE * 1000)), pintent_ctServeralive);
					
				}
				
			};
			
			registerReceiver(receiverctServerAliveTick, new IntentFilter(CTSERVER_ALIVE_TICK_ACTION));
			
			managerctServerAliveTick = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			managerctServerAliveTick.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					(SystemClock.elapsedRealtime()+10000), pintent_ctServeralive);
			
		}
		else {
			
			if(receiverctServerAliveTick != null) {
				unregisterReceiver(receiverctServerAliveTick);
				receiverctServerAliveTick = null;
			}
			
			if(managerctServerAliveTick != null) {
				managerctServerAliveTick.cancel(pintent_ctServeralive);
			}
		}
		
	}
	
	public boolean getctServerAlive() {
		return pctServerAliveEnabled;
	}
	
	public Boolean isConnected() {
		
		// Reports the TCP socket only; the link can be connected before the registration has been
		// accepted.
		return ip.isConnected();
		
	}
	
	public String getLocalIP() {
		return ip.getLocalHost();
	}
	
	public void setClientType(int Type) {
		// Stored as a short; it is the type in outgoing data headers, goes into registration and
		// alive payloads, and filters incoming data.
		pClientType = (short)Type;
	}
	
	public short getClientType() {
		return pClientType;
	}
	
	public void setEncryption(int Encrypt) {
		pEncryption = Encrypt;
	}
	
	public int getEncryption() {
		return pEncryption;
	}
	
	public void setPacketRetry(int Retry) {
		pPacketRetry = Retry;
	}
	
	public int getPacketRetry() {
		return pPacketRetry;
	}
	
	public void setPacketRetryTimeout(int Timeout) {
		pPacketRetryTimeout = Timeout;
	}
	
	public int getPacketRetryTimeout() {
		return pPacketRetryTimeout;
	}
	
	public void setUID(String UniqueID) {
		pUniqueId = UniqueID;
	}
	
	public String getUID() {
		return pUniqueId;
	}
	
	public int getKeepAlive() {
		return pKeepAlive;
	}
	
	/**
	 * Any call first tears down the previous receiver and alarm, so calling with the same value
	 * restarts the 10-second first delay.
	 */
	public void setKeepAlive(int keepAlive) {
		
		pKeepAlive = keepAlive;
		
		if(receiverAliveTick != null) {
			unregisterReceiver(receiverAliveTick);
			receiverAliveTick = null;
		}
		
		if(managerAliveTick != null) {
			managerAliveTick.cancel(pintent_alive);
		}
		
		if(pKeepAlive > 0) {
			
			receiverAliveTick = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					// The alarm fires regardless; listeners are only notified while the TCP link
					// is up and registered.
					if(ip.isConnected() && mConnState == STATE_CT_CONNECTED) {
						
						int size = eventlisteners.size();
						for(int i = 0; i < size; i++) {
							
							eventlisteners.get(i).onUDPAliveReadyToSend();
							
						}
					
					}
					
					// Example: pKeepAlive 30 gives a first broadcast 10 s after setting and then
					// one every 30 s.
					managerAliveTick.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
							(SystemClock.elapsedRealtime() + (pKeepAlive * 1000)), pintent_alive);
					
				}
				
			};
			
			registerReceiver(receiverAliveTick, new IntentFilter(UDP_ALIVE_TICK_ACTION));
			
			managerAliveTick = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			managerAliveTick.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					(SystemClock.elapsedRealtime() + 10000), pintent_alive);
			
		}
		
	}
	
	/**
	 * Sends a caller-built packet to the server host on the UDP port, reopening the port if
	 * discovery closed it.
	 */
	public void sendUDPAlive(byte[] packet) {

			try {
				
				if(!udp.isActive()) {
					udp.setActive(true);
				}
				
				udp.setRemoteHost(pRemoteHost);
				udp.setRemotePort(pRemote_UDPPort);
				
				udp.send(packet);
				
			} catch(TelteTixException exception) {
				Log.e(LOG_TAG, "IP KeepAlive connect/send request failed exception: " + exception.getMessage());
			}    	
		
	}
	
	/******************************************************************************************************/
	
	public byte[] getPayload(byte[] datain) {
		
		// datain must be at least HEADER_LENGHT long; a shorter array gives a negative size and
		// throws.
		byte[] data = new byte[datain.length - ctHeader.HEADER_LENGHT];
		
		System.arraycopy (datain, ctHeader.HEADER_LENGHT, data, 0, datain.length - ctHeader.HEADER_LENGHT);
		
		return data;
		
	}
	
	/**
	 * Decodes the element at zero-based position index of a payload whose byte 0 is the entry
	 * byte; multi-byte numbers are little-endian.
	 */
	public Element<?> getElement(byte[] data, int index) {
		
		Element<?> element;
		
		RawElement rawelement = getElementAtPosition(data,index);
		
		switch(rawelement.Type) {
			
			// D_NONE sets Data to null, replacing the list the constructor made, so callers must
			// check Type before reading Data.
			case D_NONE :	element = new Element<Object>();				
							element.Type = rawelement.Type;
							element.Data = null;
							break;

			case D_STRING : 
							Element<String> Element_3 = new Element<String>();
							Element_3.Type = rawelement.Type;
							try {
								// ISO-8859-1 maps each byte to one char, so the string has as many
								// chars as there are raw bytes.
								Element_3.Data.add(new String(rawelement.Data, "ISO-8859-1"));
							} catch (UnsupportedEncodingException e) {
								Element_3.Data.add(new String(rawelement.Data));
							}
							element = Element_3;
							
							break;
							
			case D_U16 : 
							Element<Short> Element_2 = new Element<Short>();
							Element_2.Type = rawelement.Type;
							// Example: raw bytes 0x34, 0x12 give 0x1234; unsigned and signed
							// 16-bit values both land in a Java short, so values above 0x7FFF read
							// as negative.
							Element_2.Data.add((short)(((0xFF & rawelement.Data[0]) | ((0xFF & rawelement.Data[1]) << 8))));
							element = Element_2;
							
							break;
			
			case D_S8 : 
							Element<Byte> Element_3_0 = new Element<Byte>();
							Element_3_0.Type = rawelement.Type;
							Element_3_0.Data.add(rawelement.Data[0]);
							element = Element_3_0;
							
							break;
							
			case D_U8 : 
							Element<Byte> Element_1 = new Element<Byte>();
							Element_1.Type = rawelement.Type;
							Element_1.Data.add(rawelement.Data[0]);
							element = Element_1;
							
							break;
			
			case D_S16 : 
							Element<Short> Element_2_0 = new Element<Short>();
							Element_2_0.Type = rawelement.Type;
							Element_2_0.Data.add((short)(((0xFF & rawelement.Data[0]) | ((0xFF & rawelement.Data[1]) << 8))));
							element = Element_2_0;
							
							break;
			
			case D_U32 : 
							Element<Integer> Element_4 = new Element<Integer>();
							Element_4.Type = rawelement.Type;
							// Example: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
							Element_4.Data.add((0xFF & rawelement.Data[0]) |
													((0xFF & rawelement.Data[1]) << 8) |
													((0xFF & rawelement.Data[2]) << 16) |
													((0xFF & rawelement.Data[3]) << 24));
							element = Element_4;
			
							break;
			
			case D_S32 : 
							Element<Integer> Element_4_2 = new Element<Integer>();
							Element_4_2.Type = rawelement.Type;
							Element_4_2.Data.add((0xFF & rawelement.Data[0]) |
													((0xFF & rawelement.Data[1]) << 8) |
													((0xFF & rawelement.Data[2]) << 16) |
													((0xFF & rawelement.Data[3]) << 24));
							element = Element_4_2;
			
							break;
							
			case D_U8_ARRAY : 
							Element<byte[]> Element_5 = new Element<byte[]>();
							Element_5.Type = rawelement.Type;
							Element_5.Data.add(rawelement.Data);
							element = Element_5;
			
							break;
							
			case D_U16_ARRAY : 
							
							// A trailing odd byte is dropped by the integer division.
							short ar16[] = new short[rawelement.Data.length / 2];
							
							for(int i = 0; i < (rawelement.Data.length / 2); i++) {
								ar16[i] = (short)(((0xFF & rawelement.Data[(i * 2)]) | ((0xFF & rawelement.Data[(i * 2) + 1]) << 8)));
							}
							
							Element<short[]> Element_6 = new Element<short[]>();
							Element_6.Type = rawelement.Type;
							Element_6.Data.add(ar16);
							element = Element_6;
			
							break;
							
			case D_U32_ARRAY : int ar32[] = new int[rawelement.Data.length / 4];
							
							for(int i = 0; i < (rawelement.Data.length / 4); i++) {
								ar32[i] = (0xFF & rawelement.Data[(i * 4)]) | ((0xFF & rawelement.Data[(i * 4) + 1]) << 8) |
										   ((0xFF & rawelement.Data[(i * 4) + 2]) << 16) | ((0xFF & rawelement.Data[(i * 4) + 3]) << 24);
							}
							
							Element<int[]> Element_7 = new Element<int[]>();
							Element_7.Type = rawelement.Type;
							Element_7.Data.add(ar32);
							element = Element_7;
			
							break;
			
			// Unknown type codes return null.
			default : element = null;
							break;
		}

		return element;

	}
	
	/**
	 * Counts elements from index 1 while the NEXT bit is set. Example: {0, 0x84, 0x10, 0x00, 0x0A,
	 * 2, 'a', 'b'} holds a U16 with NEXT (index 1 to 4) and then a string without it, so the count
	 * is 2. Null or one-byte input gives 0.
	 */
	public int getNumberOfElements(byte[] data) {
		
		int len=0;
		int index = 1;
		boolean next;
		
		if( (data != null) && (data.length > 1) ) {
			
			do {
				
				if( (data[index] & NEXT) == 0 ) next = false;
				else 							next = true;
				len++;
				
				// The mask keeps the low seven bits, since ~NEXT is 0x7F after int promotion.
				switch(data[index] & ~NEXT) {
					
					case D_NONE:
						
						index += 1;
						break;
						
					case D_U8:
					case D_S8:
						
						index += 2;
						break;
						
					case D_U8_ARRAY:
						
						// Array and string lengths come from the count byte after the type byte,
						// read as a signed byte.
						index += 2 + data[index + 1];
						break;
					
					case D_U16:
					case D_S16:
						
						index += 3;
						break;
					
					case D_U16_ARRAY:
						
						index += 2 + (data[index + 1] * 2); 
						break;
						
					case D_U32:
					case D_S32:
						
						index += 5;
						break;
						
					case D_U32_ARRAY:
						
						index += 2 + (data[index + 1] * 4); 
						break;
					
					case D_STRING:
						
						index += 2 + data[index + 1];
						break;
					
				} //END of Data Type SWIITCH-CASE loop

			}
			while(next == true);

		} //END of data is > 1 
		
		return len;
	
	}
	
	/**
	 * Walks the same layout to the element at zero-based pos and copies its data bytes, skipping
	 * the type byte and, for arrays and strings, the count byte. The walk does not stop at an
	 * element without NEXT, so pos must exist in data.
	 */
	private RawElement getElementAtPosition(byte[] data, int pos)
	{
		// Starts at -1 so the first pass makes len 0 and pos 0 selects the first element.
		int len=-1;
		int index = 1;
		int lastindex = 0;
		
		byte type = D_NONE;
		int offset = 0;
		
		RawElement newdata = new RawElement();
		
		if( (data != null) && (data.length > 1) ) {
			
			do {
				
				len++;
				lastindex = index;
				
				switch(data[index] & ~NEXT) {
					
					case D_NONE:
						
						index += 1;
						type = D_NONE;
						offset = 0;
						break;
						
					case D_U8:
						
						index += 2;
						type = D_U8;
						offset = 0;
						break;
						
					case D_S8:
						
						index += 2;
						type = D_S8;
						offset = 0;
						break;
						
					case D_U8_ARRAY: 
						
						index += 2 + data[index + 1];
						type = D_U8_ARRAY;
						offset = 1;
						break;
					
					case D_U16:
						
						index += 3;
						type = D_U16;
						offset = 0;
						break;
						
					case D_S16:
						
						index += 3;
						type = D_S16;
						offset = 0;
						break;
					
					case D_U16_ARRAY: 
						
						index += 2 + (data[index + 1] * 2); 
						type = D_U16_ARRAY;
						offset = 1;
						break;
						
					case D_U32:
						
						index += 5;
						type = D_U32;
						offset = 0;
						break;
						
					case D_S32:
						
						index += 5;
						type = D_S32;
						offset = 0;
						break;
					
					case D_U32_ARRAY: 
						
						index += 2 + (data[index + 1] * 4); 
						type = D_U32_ARRAY;
						offset = 1;
						break;
						
					case D_STRING:
						
						index += 2 + data[index + 1];
						type = D_STRING;
						offset = 1;
						break;

				} //END of Data Type SWIITCH-CASE loop

			}
			while(len != pos);

		} //END of data is > 1 
		
		// Example: a string element of length 2 advances index by 4, so 4 - 1 - 1 gives 2 data
		// bytes copied from lastindex + 2.
		byte val[] = new byte[(index - lastindex) - 1 - offset];
		
		System.arraycopy (data, (lastindex + 1 + offset), val, 0, ((index - lastindex) - 1 - offset));
		
		newdata.Type = type;
		newdata.Data = val;
		
		return newdata;
	
	}
	
	/* ---------------------------------------------------------------------------------------------------------------------------------
	 * FUNCTION - TRIES TO GET CT SERVER IP FROM UDP BROADCAST
	 * FUNCTION - RETRIES EVERY 10 SECONDS UNTIL THE RETRY COUNT RUNS OUT, THEN SHUTS DOWN THE UDP PORT
	 */
    private void connectUDP() {
		
    	// Only builds the retry task; the first broadcast goes out when the executor runs it one
    	// second later.
    	UdpConnectTick();
    	
		// With app_retry at 3, broadcasts go out at about 1, 11 and 21 seconds and the task gives
		// up at 31.
		fUdpConnectTimeout = tTasks.scheduleAtFixedRate(tUdpConnectTimeout, 1, 10, TimeUnit.SECONDS);
		
    }
    
    private void UdpConnectTick() {
    	
    	pRetry = app_retry;
		
		tUdpConnectTimeout = new Runnable() {

			@Override
			public void run() {
				
				pConnect = true;
				
				mConnState = STATE_UDP_CONNECTING;
				
				// Out of retries: the task cancels its own future without interrupting itself,
				// closes UDP and lets the CPU sleep.
				if(pRetry == 0) {
					
					try {
						
						if(fUdpConnectTimeout != null) {
							fUdpConnectTimeout.cancel(false);
							fUdpConnectTimeout = null;
						}
						
						udp.setActive(false);
								
						pConnect = false;
						
						if(wakelock.isHeld()) {
							wakelock.release();
						}
						
					} catch (TelteTixException exception) {
						Log.e(LOG_TAG, "UDP shutdown request failed exception: " + exception.getMessage());
					}
					
				} 
				else {
					
					try {
					
						/* Send UDP broadcast; once the retry count reaches 0 the UDP port is shut down */
						
						udp.setActive(false);
						// Turning the port off and on gives each attempt a fresh socket before
						// sending.
						udp.setActive(true);  
						
						// The discovery target defaults to the broadcast address;
						// setUDP_Discovery_Host can point it at one host.
						udp.setRemoteHost(pDiscoveryHost);
						udp.setRemotePort(pRemote_UDPPort);
						
	    				out_header.setPayloadLength((short)UDP_CONNECT_PAYLOAD.length);
	    				out_header.setType(SERVER_REG_TYPE);
	    				out_header.setSType(UDP_REG_SUBTYPE);
	    				out_header.setFlags((byte)0x00);
	    				out_header.setPriority((byte)0x05);
	    				out_header.setIPSource(udp.getLocalHost());
	    				out_header.setPortSource((short)udp.getLocalPort());
	    				out_header.setIPDestination(0);
	    				out_header.setPortDestination((short)pRemote_UDPPort);
	    				out_header.setInstanceIDSource((byte)0x01);
	    				out_header.setInstanceIDDestination((byte)0x00);
	    				out_header.setTagSource((byte)0x01);
	    				out_header.setTagDestination((byte)0x00);
	    				out_header.setExtInfo((short)0x0000);
	    				
	    				final byte[] packet = combineHeaderWithPayloadInoutpacket(out_header.getHeader(), UDP_CONNECT_PAYLOAD);
						
						udp.send(packet);
						
					} 
					catch(TelteTixException exception) {
						Log.e(LOG_TAG, "UDP connect request failed exception: " + exception.getMessage());
					}
					
				}
				
				if(pRetry > 0) {
					pRetry--;
				}
				
			}	
		};
		
    }
    
    /**
     * Same pattern as connectUDP: attempts at 1 s and then every 10 s, until the connected
     * callback cancels the future or pRetry reaches 0.
     */
    private void connectIP(){
		
		TcpConnectTick();
		
		fTcpConnectTimeout = tTasks.scheduleAtFixedRate(tTcpConnectTimeout, 1, 10, TimeUnit.SECONDS);
		
	}
	
	private void TcpConnectTick() {
		
		pRetry = app_retry;
		
		tTcpConnectTimeout = new Runnable() {
			
			@Override
			public void run() {
				
				pConnect = true;
				
				mConnState = STATE_TCP_CONNECTING;
				
				if(pRetry == 0) {
					
					try {

						if(fTcpConnectTimeout != null) {
							
							fTcpConnectTimeout.cancel(false);
							fTcpConnectTimeout = null;
							
						}
						
						ip.disconnect();
						
						pConnect = false;
						
						if(wakelock.isHeld()) {
							wakelock.release();
						}
						
					} catch(TelteTixException exception) {
						Log.e(LOG_TAG, "TCP disconnect request failed exception: " + exception.getMessage());
					}
   
				} 
				else {
				
					try {
						
						// A socket left from an earlier attempt is closed before connecting again.
						if(ip.isConnected()) {
							
							ip.disconnect();
							
						}
						
						// Success is handled in the connected callback, which cancels this task.
						ip.connect(pRemoteHost, pRemote_IPPort);
						
					} catch(TelteTixException exception) {
						Log.e(LOG_TAG, "TCP connect request failed exception: " + exception.getMessage());
					}
					
				}
				
				if(pRetry > 0) {
					pRetry--;
				}
				
			}
			
		};
		
	}
	
	/**
	 * Payload layout: entry byte 0, client type as a U16 with NEXT, row 0 as a U16 array with
	 * NEXT, then row 1 as a U16 array without NEXT.
	 */
	private void sendRegistration() {
		
   		if(ip.isConnected()) {
   			
   			int pos = 0;
   			
	    	try {
	    		
	    		mOutPayload = null;
	    		
	    		// The 8 bytes cover the entry byte, three type bytes, two client-type bytes and
	    		// two count bytes. Example: rows of 2 and 1 entries give 8 + 6 = 14 bytes.
	    		mOutPayload = new byte[8 + ((mRegistrationData[0].length + mRegistrationData[1].length) * 2)];
	    		
	    		/* Client Type */
	    		mOutPayload[pos++] = 0;
	    		mOutPayload[pos++] = (byte)(0x80 | D_U16);
	    		mOutPayload[pos++] = (byte) (pClientType & 0xFF);
	    		mOutPayload[pos++] = (byte)((pClientType >> 8) & 0xFF);
	    		
	    		/* Registration Filter */	    		
	    		mOutPayload[pos++] = (byte)(0x80 | D_U16_ARRAY);
	    		// The count byte holds the row length minus one; every value of the row follows
	    		// it.
	    		mOutPayload[pos++] = (byte) (mRegistrationData[0].length - 1);
	    		
	    		for(int i = 0; i < mRegistrationData[0].length; i++) {
	    			
		    		mOutPayload[pos++] = (byte) (mRegistrationData[0][i] & 0xFF);
		    		mOutPayload[pos++] = (byte)((mRegistrationData[0][i] >> 8) & 0xFF);
		    	
	    		}
	    		
	    		/* Registration Accept */
	    		
	    		mOutPayload[pos++] = D_U16_ARRAY;
	    		mOutPayload[pos++] = (byte) (mRegistrationData[1].length - 1);
	    		
	    		for(int i = 0; i < mRegistrationData[1].length; i++) {

		    		mOutPayload[pos++] = (byte) (mRegistrationData[1][i] & 0xFF);
		    		mOutPayload[pos++] = (byte)((mRegistrationData[1][i] >> 8) & 0xFF);
		    		
	    		}
	    		
	    		out_header.setPayloadLength((short)mOutPayload.length);
	    		out_header.setType(SERVER_REG_TYPE);
	    		out_header.setSType(CTLINK_REG_SUBTYPE);
	    		out_header.setFlags((byte)0x00);
	    		out_header.setPriority((byte)0x05);
	    		out_header.setIPSource(local_ip);
	    		out_header.setPortSource(local_port);
	    		out_header.setIPDestination(pRemoteHost);
	    		out_header.setPortDestination((short)pRemote_IPPort);
	    		out_header.setInstanceIDSource((byte)0x01);
	    		out_header.setInstanceIDDestination((byte)0x00);
	    		out_header.setTagSource((byte)0x01);
	    		out_header.setTagDestination((byte)0x00);
	    		out_header.setExtInfo((short)0x0000);
	    		
				final byte[] packet = combineHeaderWithPayloadInoutpacket(out_header.getHeader(), mOutPayload);
					
				ip.send(packet);
			
	    	} catch(Exception exception) {
				// A null or one-row mRegistrationData throws inside the try and is only logged;
				// the state stays at waiting for the ack.
				Log.e(LOG_TAG, "Registration request failed exception: " + exception.getMessage());
			}  
   			
		}
   		
	}
    
    /**
     * Sends a 4-byte payload with the client type as a single U16 element; the counter it raises
     * is lowered only by alive replies in parseReceivedInData.
     */
    private void sendctServerAlive() {
    	
   		if(ip.isConnected()) {
   			
   			if(mConnState == STATE_CT_CONNECTED) {
   				
   				int pos = 0;
   			
	   	    	try {
	   	    		
	   	    		mOutPayload = null;
	   	    		
	   	    		mOutPayload = new byte[4];
	   	    		
	   	    		/* Client Type */
	   	    		mOutPayload[pos++] = 0;
	   	    		mOutPayload[pos++] = D_U16;
	   	    		mOutPayload[pos++] = (byte) (pClientType & 0xFF);
	   	    		mOutPayload[pos++] = (byte)((pClientType >> 8) & 0xFF);
	   	    		
	   	    		out_header.setPayloadLength((short)mOutPayload.length);
	   	    		out_header.setType(SERVER_REG_TYPE);
	   	    		out_header.setSType(CTSERVER_ALIVE_REQUEST);
	   	    		out_header.setFlags((byte)0x00);
	   	    		out_header.setPriority((byte)0x05);
	   	    		out_header.setIPSource(local_ip);
	   	    		out_header.setPortSource(local_port);
	   	    		out_header.setIPDestination(pRemoteHost);
	   	    		out_header.setPortDestination((short)pRemote_IPPort);
	   	    		out_header.setInstanceIDSource((byte)0x01);
	   	    		out_header.setInstanceIDDestination((byte)0x00);
	   	    		out_header.setTagSource((byte)0x01);
	   	    		out_header.setTagDestination((byte)0x00);
	   	    		out_header.setExtInfo((short)0x0000);
	   	    		
					byte[] packet = combineHeaderWithPayloadInoutpacket(out_header.getHeader(), mOutPayload);
						
					ip.send(packet);
					
					// Counted only after send returns without throwing.
					pctServerAliveCount++;
				
		    	} catch(Exception exception) {
					Log.e(LOG_TAG, "ctServer Alive send failed exception: " + exception.getMessage());
				}  
   				
   			}
			
		}
    	
    }
    
    private int IpAddressToInt(String IPAddress) {
    	
    	int ip = 0;
    	
    	int group = 0;
    	
    	int j = 0;
    	
    	int i;
        
    	for (i = 0; i < IPAddress.length(); i++) {
            
        	if(IPAddress.substring(i, i + 1).equals(".")) {
                   
        		if (group == 0) {
        			
                	ip = Integer.parseInt(IPAddress.substring(j, i), 10) << 24;
                   
                	j = i + 1;
               
        		}
        		
                if (group == 1) {
                	
                	ip |= Integer.parseInt(IPAddress.substring(j, i), 10) << 16;
                	
                	j = i + 1;
                	
                }
                
                if (group == 2) {
                	
                	ip |= Integer.parseInt(IPAddress.substring(j, i), 10) << 8;
                	
                	j = i + 1;
                	
                }
                
                group++;
                
            }
            
        }
        
        if (group == 3) 
            
        	ip |= Integer.parseInt(IPAddress.substring(j, i), 10) << 0;
        	
        return ip;
    }
    
    /* TICK TASK's ****************************************************************************************************/
    
    private void SystemTick() {
		
		// Runs every 2 s on the executor, in this order: queue service under the lock, then the
		// registration send, then the reload check.
		tSystemTick = new Runnable() {
		
			@Override
			public void run() {
	    		
				/* CTLINK PACKET TX QUEQUE MANAGEMENT */
				// The queue is shared with sendData and the ack handler on other threads
				synchronized(ctClient.this) {
					// Nothing is sent until the TCP link is up and registered; queued messages
					// wait meanwhile.
					if(ip.isConnected()) {
					
						if(mConnState == STATE_CT_CONNECTED) {
		    		
							try {
							
				    			if(mOutPacketList.size() > 0) {
				    			
					    			ctLink_TX_Message tx_message = mOutPacketList.get(0);
				    			
					    			// The head is sent only when its ready flag is set, and the
					    			// flag is cleared, so it goes out once per setting of the
					    			// flag.
					    			if(tx_message.getPacketReadyFlag()) {
				    				
					    				tx_message.setPacketReadyFlag(false);
				    				
					    				ip.send(tx_message.getPacket());
				    				
					    			}
				    			
					    		}
				    		
							} catch (Exception exception) {
							    Log.e(LOG_TAG, "Data send request failed exception: " + exception.getMessage());
							}
						
							if(mOutPacketList.size() > 0) {
			    			
				    			ctLink_TX_Message tx_message = mOutPacketList.get(0);
			    			
				    			// The remove flag is not set in this method; once it is set the
				    			// head is dropped and the next message's timer starts.
				    			if(tx_message.getRemoveFlag()) {
			    				
				    				tx_message.stopTimer();
				    				mOutPacketList.remove(0);
			    				
				    				if(mOutPacketList.size() > 0) {
			    					
				    	    			ctLink_TX_Message tx_message_next = mOutPacketList.get(0);
			    	    			
				    					tx_message_next.startTimer();
			    					
				    				}
			    				
				    			}
			    			
				    		}
						
							// Ends the lock taken by sendData once nothing is left to send.
							if(mOutPacketList.size() == 0 && wakelock.isHeld()) {
								wakelock.release();
							}
			    		
						}
					
		    		}
				}
				
				/* REGISTRATION CODE */
				if(mConnState == STATE_CT_SENT_REGISTRATION) {
					
					// The state changes before sending so a reply on the TelteTix thread finds it
					// already waiting; a rejected ack sets it back and the next tick sends again.
					mConnState = STATE_CT_WAIT_REGISTRATION;
					
					sendRegistration();
					
				}
				
				
				
				/* TCP KEEP ALIVE */
		    	
		    	if((disconnectedNow == true && mConnState == STATE_CT_DISCONNECTED) ||
		    	   (pctServerAliveCount > MAX_MISSING_ALIVE)) {
		    		
		    		/* RESET FLAG AND START AN TELTETIX RELOAD OPERATION */
		    		disconnectedNow = false;
		    		
		    		// The old ports are disconnected, replaced by new ones and given fresh
		    		// listeners before reconnecting. Disconnect has just cleared pConnectUDP, so
		    		// the else branch runs Connect(pRemoteHost) with the last known host, which
		    		// also resets the missed-alive count.
		    		Disconnect();
		    		SetupTelteTix();
		    		rTelteTix.run();
		    		
		    		/* TRY TO RECONNECT NOW */
		    		
		    		if(pConnectUDP) {
		    			Connect();
		    		}
		    		else {
		    			Connect(pRemoteHost);
		    		}
		    	}
		    	
	    	}
	    
		};
		
	}
    
    /* UTILITY FUNCTION(S) ********************************************************************************************/

    private String byteArrayToAscii(byte[] dataIn)
    {
        // Builds text such as 0x3F 0x0A followed by a space, two hex digits per byte, for logging.
        String res = "";
        for (int i = 0; i < dataIn.length; i++)
        {
            res += "0x";
            res += hdig_to_asc((byte)(dataIn[i] >> 4));
            res += hdig_to_asc(dataIn[i]);
            res += " ";
        }
        return res;

    }
    
    private char hdig_to_asc(byte hex)
    {
        // Only the low nibble counts: 0 to 9 add 0x30 for the digit, 10 to 15 add 0x37, so 10
        // becomes 'A'.
        char Character = (char) (hex & 0x0F);
        if (Character > 0x09) { Character += 0x37; }
        else { Character += 0x30; }
        return Character;
    }
    
    // Joins header and payload into one outgoing packet
    private byte[] combineHeaderWithPayloadInoutpacket(byte[] Header, byte[] Payload) {
    		
        // Header and payload go back to back, with no length or checksum added.
        byte[] packet = new byte[Header.length + Payload.length];
    	
        System.arraycopy(Header, 0, packet, 0, Header.length);
        
        System.arraycopy(Payload, 0, packet, Header.length, Payload.length);
        
        return packet;
        
    }
    
    /* INTERFACE AND RELATED CALLS TO ALL THE UI LEVEL ACTIVITIES *****************************************************/
	
	private Vector<IctClientListener> eventlisteners = new Vector<IctClientListener>();
    
    //lister notifier for  when a new data received comes !!!
    private void onNewDataReceived(byte[] data) {
    	
    	// Splits the packet into header and payload; payload byte 0 is the entry byte, bytes 1 to
    	// 3 a U16 command id, and the next element the sender's UID.
    	byte[] header = new byte[ctHeader.HEADER_LENGHT];
    	
    	byte[] payload = new byte[data.length - ctHeader.HEADER_LENGHT];
    	
    	byte entries = 0;
    	
    	short command_id = 0x00;
    	
    	String rcv_uid = "";
    	
    	System.arraycopy(data, 0, header, 0, ctHeader.HEADER_LENGHT);
    	
    	System.arraycopy(data, ctHeader.HEADER_LENGHT, payload, 0, data.length - ctHeader.HEADER_LENGHT);
    	
    	try {
    		
    		if(payload.length > 0) {
    			entries = payload[0];
    		}
    		
    		// Little-endian from payload bytes 2 and 3. Example: 0x05, 0x01 gives command id
    		// 0x0105. A payload under four bytes throws and is logged below.
    		command_id = (short)(((payload[3] << 8) & 0xFF00) | (payload[2] & 0xFF));
    		
    		// rcv_uid is only taken from a string element, and it must equal pUniqueId for either
    		// branch below to run.
    		payloadelement = getElement(payload, 1);
			if(payloadelement.Type == D_STRING) {
				rcv_uid = (String) payloadelement.Data.get(0);
			}
    		
    		async_out_header.parseHeader(data);
    		
    		if(async_out_header.getType() == pClientType && async_out_header.getSType() == CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE &&
    		    rcv_uid.equals(pUniqueId)) {

    			 /* ACK RECEIVED CODE */
    			 
    			try {
    				
    				// The iterator walks the whole queue, so every message with this command id is
    				// removed, not just the first; the caller holds the instance lock that the
    				// tick uses.
    				Iterator<ctLink_TX_Message> tx_message = mOutPacketList.iterator();
    				
    				while(tx_message.hasNext()) {
    					
    					ctLink_TX_Message tx_m = tx_message.next();
    					
    					short queued_command_id = (short) tx_m.getCommandID();
    					
    					if(command_id == queued_command_id) {
    						
    						tx_m.stopTimer();
    		    			
    		    			tx_message.remove();
    		    			
    		    			// After each removal the current head's timer is started, which covers
    		    			// the case where the head itself was acked.
    		    			if(mOutPacketList.size() > 0) {
    		    	    			
    		    	         ctLink_TX_Message tx_message_next = mOutPacketList.get(0);
    		    	    			
    		    	         tx_message_next.startTimer();
    		    	         
    		    	     }
    						
    					}
    					
    				}
    				
    			} catch (Exception exception) {
    				Log.e(LOG_TAG, "Data from queque remove failed exception: " + exception.getMessage());
    			}
    			
    		}
    		
    		/* SEND ACK CODE */
    		
    		if(async_out_header.getType() == pClientType && async_out_header.getSType() != CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE &&
    		    rcv_uid.equals(pUniqueId)) {
    			
    			// Ack payload: entry byte set to pEncryption, U16 command id, string UID, then a
    			// U16 of zero. Example: a UID of 4 characters gives 13 bytes.
    			byte[] outdata = new byte[9 + pUniqueId.length()];
    			
    			outdata[0] = (byte)pEncryption;
    			outdata[1] = (byte)(0x80 | D_U16);
    			outdata[2] = (byte)(command_id & 0xFF);
    			outdata[3] = (byte)((command_id & 0xFF00) >> 8);
    			outdata[4] = (byte)(0x80 | D_STRING);
    			outdata[5] = (byte)pUniqueId.length();
    			System.arraycopy(pUniqueId.getBytes(), 0, outdata, 6, pUniqueId.length());
    			outdata[6 + pUniqueId.length()] = (byte)(0x80 | D_U16);
    			outdata[7 + pUniqueId.length()] = (byte)0x00;
    			outdata[8 + pUniqueId.length()] = (byte)0x00;
    			
    			// The ack is queued like any data, with ack false and addressed to the sender's
    			// source tag, and the system tick sends it in order.
    			sendData(outdata, CTLINK_ACK_CLIENT_TO_SERVER_SUBTYPE, pEncryption, async_out_header.getTagSource(), command_id, false);

    			// Listeners only see packets of this client type and UID that are not acks.
    			ctClientEvent args = new ctClientEvent(this, header, payload, true);
    			
    			int size = eventlisteners.size();
    			for(int i = 0; i < size; i++) {
    				eventlisteners.get(i).onDataReceived(args);
    			}
    			
    		}
    		
    	}
    	catch(Exception exception) {
    		
    		Log.e(LOG_TAG, "Error parsing received packet: " + exception.getMessage());
    		
    	}

    }

    private void onNewAliveReceived() {
    	
    	ctClientEvent args = new ctClientEvent(this, null, null, true);
		
		int size = eventlisteners.size();
		for(int i = 0; i < size; i++) {
			eventlisteners.get(i).onAliveResponse(args);
		}

    }
    
    private synchronized void onConnect() {

        /* Notify all the event listeners of the Connect */
        
    	ctClientEvent args = new ctClientEvent(this, null, null, true);
    	
    	int size = eventlisteners.size();
		
		for(int i = 0; i < size; i++) {
			eventlisteners.get(i).onConnected(args);
		}
    	
    }
    
    private synchronized void onDisconnect() {
    	
    	/* Notify all the event listeners of the Disconnect */
        
    	ctClientEvent args = new ctClientEvent(this, null, null, false);
    	
		int size = eventlisteners.size();
		for(int i = 0; i < size; i++) {
			eventlisteners.get(i).onDisconnected(args);
		}
    	
    }
    
    private synchronized void onConnectionChange(IpportConnectionStatusEvent iparg) {

        /* Notify all the event listeners of the ConnectionChange */
        
    	int size = eventlisteners.size();
		for(int i = 0; i < size; i++) {
			eventlisteners.get(i).onConnectionChange(iparg);
		}
		
    }
    
    /**
     * All incoming TCP packets pass here under the instance lock, so parsing never overlaps queue
     * handling in the system tick or sendData.
     */
    private synchronized void parseReceivedInData(IpportDataInEvent iparg) {
    	
    	in_header.parseHeader(iparg.text);
		
    	mInPayload = getPayload(iparg.text);
    	
    	if(mConnState == STATE_CT_WAIT_REGISTRATION) {
    	
    		// Payload byte 5 must be 1 for acceptance; any other packet arriving in this state,
    		// data included, is treated as a rejection.
    		if(in_header.getType() == SERVER_REG_TYPE && in_header.getSType() == TCP_REG_ACK_SUBTYPE && mInPayload[5] == 0x01) {
    		
    			mConnState = STATE_CT_CONNECTED;
    			
    			onConnect();
    		
    			if(wakelock.isHeld()) {
    	            wakelock.release();
    	        }
    			
    		}
    		else {
    			
    			/* NOT ACCEPTED: THE NEXT SYSTEM TICK SENDS THE REGISTRATION AGAIN */
    			mConnState = STATE_CT_SENT_REGISTRATION;
    			
    		}
    		
    	}
		
    	// A separate if, not an else: the ack that just set the state to connected also reaches
    	// onNewDataReceived, which ignores it unless its type matches pClientType.
    	if(mConnState == STATE_CT_CONNECTED) {
    		
    		if(in_header.getType() == SERVER_REG_TYPE && in_header.getSType() == TCP_ALIVE_SUBTYPE) {
    			
    			// Each reply offsets one request, and the floor at zero keeps extra replies from
    			// cancelling out later misses.
    			pctServerAliveCount--;
    			
    			if(pctServerAliveCount < 0) {
    				pctServerAliveCount = 0;
    			}
    			
	    		onNewAliveReceived();
	    		
	    	}
	    	else {
	    		
	    		onNewDataReceived(iparg.text);
                
	    	}
    		
    	}
    	
    }
    
	
    /**
     * Type code plus the element's data bytes, without its type and count bytes.
     */
    private class RawElement {
		
		public byte Type;
		public byte[] Data;

	}
	
	/**
	 * After getElement, Data holds one decoded value, except for D_NONE where it is null.
	 */
	public class Element<T> {
		
		public byte Type;
		public ArrayList<T> Data;
		
		public Element() {
			
			Data = new ArrayList<T>();
			
		}
		
	}
	
	/**
	 * Returned from onBind; getService hands the bound client this service instance so it can call
	 * the public methods directly.
	 */
	public class ctClientBinder extends Binder{
		
		public ctClient getService() {
			
			return ctClient.this;
			
		}
		
	}
	
	private final IBinder mBinder = new ctClientBinder();

}
