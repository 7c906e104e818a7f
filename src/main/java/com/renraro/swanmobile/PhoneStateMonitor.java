/*
 * Watches the phone's telephony state through an inner PhoneStateListener and passes service
 * state, GSM signal strength and cell location on to the IPhoneStateListener given to the
 * constructor. start() registers that inner listener, not this object, with the TelephonyManager
 * for the three event kinds, and stop() unregisters it. Callbacks therefore arrive after start()
 * until stop(). Each callback turns its values into ints or strings and logs any exception through
 * LogService rather than letting it propagate.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class PhoneStateMonitor extends PhoneStateListener 
{
	private static final String LOG_TAG = "PhoneStateMonitor";
	private Context mcontext;
	private TelephonyManager mTelephonyMgr;
	private IPhoneStateListener psListener;
	
	// Create listener for telephone info
	private PhoneStateListener mPhoneListener = new PhoneStateListener() 
	{
		public void onServiceStateChanged(ServiceState serviceState)
		{
			  super.onServiceStateChanged(serviceState);
			  try 
			  {
				  switch (serviceState.getState()) 
				  {
				  // Every state code reaches default and is forwarded unchanged.
				  default:
					 psListener.onServiceStateChanged(serviceState.getState());
					  break;
				  }	  
			  }
			  catch(Exception e)
			  {
				  LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Phone state service failed: " + e.getMessage());
			  }
		}
		
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
		  super.onSignalStrengthsChanged(signalStrength);
		  
		  try 
		  {
			  int rssi = signalStrength.getGsmSignalStrength();
			  String rssi_dbm = "Undefined RSSI";
			  
			  // Converts the 0–31 scale to dBm as 2*rssi-113, so a reading of 10 gives "-93".
			  if((rssi >= 0) || (rssi < 31))
			  {
				  // See table 9.5 TS27007_gsmCmdSet
				  rssi_dbm = Integer.toString((rssi*2)-113);
			  }
			  // Checked after the conversion so that the unknown code 99 replaces the computed
			  // text.
			  if(rssi == 99)
			  {
				  rssi_dbm = "Unknown RSSI";
			  }
			  psListener.onRSSIChanged(rssi_dbm);
		  }
		  catch(Exception e)
		  {
			  LogService.getInstance().writeToLog("ERROR", LOG_TAG, "GSM RSSI value change failed: " + e.getMessage());
		  }
		}
		public void onCellLocationChanged(CellLocation location)
		{
		  super.onCellLocationChanged(location);
		  try 
		  {
			  // A non-GSM location makes this cast throw, which is caught below and logged.
			  GsmCellLocation gsmCellLocation = (GsmCellLocation)location;
			  int cid = gsmCellLocation.getCid();
			  int lac = gsmCellLocation.getLac();
			  psListener.onLocationChanged(Integer.toString(cid), Integer.toString(lac));
		  }
		  catch(Exception e)
		  {
			  LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Cell location changed failed: " + e.getMessage());
		  }
		}
	};
	
	/***
	 * Constructor
	 * Creates a new instance of the Phone state monitor class.
	 * @param context System context
	 */
	public PhoneStateMonitor(Context context, IPhoneStateListener psListener) 
	{
		mcontext = context;
		mTelephonyMgr = (TelephonyManager)mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		this.psListener = psListener;
	}
	
	
	/*
	 * Used to start listening.
	 */
	public void start() 
	{
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	
	/***
	 * Stop listening.
	 */
	public void stop() 
	{
		// LISTEN_NONE on the same listener object stops all three event kinds registered in
		// start().
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}
}
