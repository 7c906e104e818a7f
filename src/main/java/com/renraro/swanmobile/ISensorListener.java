package com.renraro.swanmobile;

/**
 * Battery and sensor changes reported by SensorMonitor.
 */
public interface ISensorListener
{
	public abstract void onBatteryLevelChanged(int level, boolean plugged);
	public abstract void onProximityChanged(float cm);
	public abstract void onLightChanged(float lux);
	public abstract void onTemperatureChanged(float temp);
}
