/*
 * A single callback for a setup request, given the request's IPSource string.
 */
package com.renraro.swanmobile.ctlink.client;

public abstract interface IsettingsManagerSink
{
    public abstract void onSetupRequest(String IPSource);
}
