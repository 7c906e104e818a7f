/*
 * Starts the app's startup service after boot, but only when the autostart preference was set.
 * Because the flag is cleared on every boot, it takes effect for one boot.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Start_SwanMobile extends BroadcastReceiver 
{
	private Context mcontext;
	private Intent mintent;
	private SharedPreferences prefs;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mcontext = context;
		
		// A null action is ignored, as is any action other than boot completed.
		if (intent.getAction() != null)
		{
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			{
				//----------------------------------
				// get preferences
				//----------------------------------
				prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);
				boolean autostart = prefs.getBoolean("PREF_AUTOSTART_CKH_BOX", false);
				
				SharedPreferences.Editor editor = prefs.edit();
				// Cleared before the check on every boot, so a later boot starts nothing unless
				// PREF_AUTOSTART_CKH_BOX is set again.
				editor.putBoolean("PREF_AUTOSTART_CKH_BOX", false);
				editor.commit();
				
				//----------------------------------
				// intent to start the activity
				//----------------------------------
				if (autostart)
				{
					mintent = new Intent();
					mintent.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
					mcontext.startService(mintent);
				}
			}
		}
	}
}
