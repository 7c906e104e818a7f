/*
 * Callbacks for link connect, disconnect and battery level or charging changes.
 */
package com.renraro.swanmobile.ctlink.client;

public abstract interface IctClientSwanMobileService
{
    public abstract void onConnected();
    public abstract void onDisconnected();
    public abstract void onBatteryChanged(int BatteryLevel, boolean Charging);
}
