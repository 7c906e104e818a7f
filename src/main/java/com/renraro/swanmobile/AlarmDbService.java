package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the alarm archive shared by AlarmHandler and the alarm history screens.
 */
public class AlarmDbService extends Service
{
	public static AlarmDbAdapter AlarmDatabase;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		AlarmDatabase = new AlarmDbAdapter(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		return START_STICKY;
	}
}
