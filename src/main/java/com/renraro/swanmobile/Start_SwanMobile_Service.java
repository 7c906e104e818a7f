/*
 * Waits until the phone has network service, then launches the main SwanMobile activity once.
 * onCreate registers a PhoneStateListener for service-state changes. The first STATE_IN_SERVICE
 * callback unregisters the listener and starts the activity, and onDestroy unregisters the
 * listener as well.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class Start_SwanMobile_Service extends Service 
{
	private Context mcontext;
	private TelephonyManager mTelephonyMgr;
	   
  // This overrides the onServiceStateChanged transition
   private PhoneStateListener mPhoneListener = new PhoneStateListener()
   {  
	   @Override
	   public void onServiceStateChanged (ServiceState serviceState)
	   {
		   super.onServiceStateChanged(serviceState);
		   
		   try
		   {
			   switch (serviceState.getState())
			   {
				   	case ServiceState.STATE_IN_SERVICE:
		    		   	// Unregistering before the launch keeps later in-service changes from
		    		   	// starting the activity again.
		    		   	mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		    		    
		    		   	// Start mainline SwanMobile..
				   		Intent i = new Intent(mcontext, SwanMobile.class);
					    // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
					    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    mcontext.startActivity(i);
					    
					    try 
					    {
			    		    this.finalize();
			    	    } catch (Throwable e) {/* */}	
					   	break;

				   	default:
				   		break;
			   }
		   }
		   catch (Exception ex)
		   {
			   // A failure anywhere in the callback, including the activity start, is only logged,
			   // and the listener then stays registered.
			   LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Service State listener failed: " + ex.getMessage());
		   }
	   }
   };

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	 
	@Override
	public void onCreate() 
	{
		// Do all initializations here for the service
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		mcontext = this;
	}

	@Override
	public void onDestroy() 
	{
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startid) 
    {
    	// START_STICKY asks Android to recreate the service after it is killed; onCreate then
    	// registers the listener again, allowing one more launch.
    	return START_STICKY;
    }
}
