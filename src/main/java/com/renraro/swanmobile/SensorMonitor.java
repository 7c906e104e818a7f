/*
 * Feeds battery, proximity, light and temperature readings to an ISensorListener. The constructor
 * looks up the default sensors, start registers the battery receiver and the three sensor
 * listeners, and stop undoes both. stop must follow a start, since unregistering a receiver that
 * was never registered throws. The battery intent is sticky, so the current level is reported
 * right after start.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

public class SensorMonitor implements SensorEventListener
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "SensorMonitor";

	private SensorManager sensorManager;
	private Context context;
	private Sensor proximitySensor;
	private Sensor lightSensor;
	private Sensor temperatureSensor;

	private ISensorListener sensorListener;

	public SensorMonitor(Context context, ISensorListener listener)
	{
		sensorListener = listener;

		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				// A missing level gives 0, and a missing scale gives 100, which keeps the division
				// defined.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Any non-zero plug type (AC, USB, wireless) counts as plugged.
				boolean isPlugged = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
				
				// Integer percentage, e.g. level 45 of scale 50 gives 90.
				sensorListener.onBatteryLevelChanged( (level * 100 / scale), isPlugged );
			}
		}
	};

	public void start()
	{
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop()
	{
		context.unregisterReceiver(batteryReceiver);
		// A single call removes this listener from all three sensors.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Events are routed by sensor type, and only the first value is passed on.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
			sensorListener.onProximityChanged(event.values[0]);

		if (event.sensor.getType() == Sensor.TYPE_LIGHT)
			sensorListener.onLightChanged(event.values[0]);

		if (event.sensor.getType() == Sensor.TYPE_TEMPERATURE)
			sensorListener.onTemperatureChanged(event.values[0]);
	}
}
