/*
 * Round-trips a ctHeader through getHeader and parseHeader, checking that the payload length, type
 * and first header byte survive.
 */
package com.renraro.swanmobile.ctlink.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CtHeaderTest {

    @Test
    public void aParsedHeaderKeepsItsPayloadLengthAndWritesItBackUnchanged() {
        ctHeader sent = new ctHeader();
        sent.setPayloadLength((short) 10);
        sent.setSType((short) 5003);
        ctHeader received = new ctHeader();
        received.parseHeader(sent.getHeader());
        assertEquals(10, received.getPayloadLength());
        assertEquals(5003, received.getSType());
        assertEquals(41, received.getHeader()[0]);
    }
}
