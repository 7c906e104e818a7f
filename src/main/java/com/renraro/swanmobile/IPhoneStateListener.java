package com.renraro.swanmobile;

/**
 * Service state, signal strength and cell changes reported by PhoneStateMonitor.
 */
public interface IPhoneStateListener
{
	public abstract void onServiceStateChanged(int state);
	public abstract void onRSSIChanged(String signalStrength);
	public abstract void onLocationChanged(String Cid, String Lac);
}
