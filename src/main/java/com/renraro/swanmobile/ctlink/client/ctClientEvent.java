/*
 * An event holding a raw header byte array, a payload byte array and a status flag for a source.
 * The constructor stores both arrays as given, without copying them.
 */
package com.renraro.swanmobile.ctlink.client;

import java.util.EventObject;

public class ctClientEvent extends EventObject
{
    private static final long serialVersionUID = 1L;
    public byte[] header=null;
    public byte[] payload=null;
    public boolean status;

    public ctClientEvent(Object source, byte[] header, byte[] payload, boolean status)
    {
        super(source);
        this.header = header;
        this.payload = payload;
        this.status = status;
    }
}
