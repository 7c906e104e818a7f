package com.renraro.swanmobile.ctlink.client;

import teltetix.IpportConnectionStatusEvent;

/**
 * Callbacks from the ct link client; connection status arrives as an teltetix IPPort event.
 */
public interface IctClientListener
{
    public abstract void onConnected(ctClientEvent event);
    public abstract void onDisconnected(ctClientEvent event);
    public abstract void onUDPAliveReadyToSend();
    public abstract void onAliveResponse(ctClientEvent event);
    public abstract void onDataReceived(ctClientEvent event);
    public abstract void onConnectionChange(IpportConnectionStatusEvent event);
}
