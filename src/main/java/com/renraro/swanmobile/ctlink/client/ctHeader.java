/*
 * Builds and reads the 33-byte header of a ct link packet, with every multi-byte field stored low
 * byte first. Setters fill private fields, and getHeader writes them into one reused array. It
 * also stamps the current local date and time into bytes 2 to 8, so every call carries a fresh
 * timestamp. parseHeader does the reverse: it copies the first 33 bytes of a received buffer and
 * decodes each field, including the timestamp. Dotted IPv4 strings are packed into ints with the
 * first group in the top byte.
 */
package com.renraro.swanmobile.ctlink.client;

import java.util.Calendar;

public class ctHeader
{
    /**
     * getHeader and parseHeader both work on exactly this many bytes. The length offset of 31 is
     * this size minus the two bytes of the length field itself.
     */
    public static final int HEADER_LENGHT = 33;

    private short pLength;
    private short pYear;
    private byte pMonth;
    private byte pDay;
    private byte pHour;
    private byte pMin;
    private byte pSec;
    private short pType;
    private short pSType;
    private byte pFlags;
    private byte pPriority;
    private int pIPSource;
    private short pPortSource;
    private int pIPDestination;
    private short pPortDestination;
    private byte pInstanceIDSource;
    private byte pInstanceIDDestination;
    private byte pTagSource;
    private byte pTagDestination;
    private short pExtInfo;

    /**
     * getHeader returns this array itself, so a later getHeader or parseHeader call rewrites bytes
     * that an earlier caller still holds.
     */
    private byte[] header;

    /**
     * Type, subtype and both addresses start at Java's default of zero. Priority starts at 5 and
     * the source instance ID at 1.
     */
    public ctHeader()
    {
        header = new byte[HEADER_LENGHT];

        this.pLength = 0;
        this.pFlags = 0;
        this.pPriority = (byte) 0x05;
        this.pPortSource = 0;
        this.pInstanceIDSource = 0x01;
        this.pInstanceIDDestination = 0x00;
        this.pTagSource = 0x00;
        this.pTagDestination = 0x00;
        this.pExtInfo = 0x0000;
    }

    public byte[] getHeader()
    {
        // The stored length is the payload length plus 31. A 10-byte payload is written as 41,
        // that is 0x29 then 0x00.
        this.header[0] = (byte)(((this.pLength+31) >> 0) & 0xFF);
        this.header[1] = (byte)(((this.pLength+31) >> 8) & 0xFF);

        this.header[9] = (byte)((this.pType >> 0) & 0xFF);
        this.header[10]= (byte)((this.pType >> 8) & 0xFF);

        this.header[11]= (byte)((this.pSType >> 0) & 0xFF);
        this.header[12]= (byte)((this.pSType >> 8) & 0xFF);

        this.header[13]= (byte)(this.pFlags & 0xFF);
        this.header[14]= (byte)(this.pPriority & 0xFF);

        // The int is written low byte first, so a source set from a.b.c.d puts d at byte 15 and a
        // at byte 18.
        this.header[15]= (byte)((this.pIPSource >> 0) & 0xFF);
        this.header[16]= (byte)((this.pIPSource >> 8) & 0xFF);
        this.header[17]= (byte)((this.pIPSource >> 16) & 0xFF);
        this.header[18]= (byte)((this.pIPSource >> 24) & 0xFF);

        this.header[19]= (byte)((this.pPortSource >> 0) & 0xFF);
        this.header[20]= (byte)((this.pPortSource >> 8) & 0xFF);

        this.header[21]= (byte)((this.pIPDestination >> 0) & 0xFF);
        this.header[22]= (byte)((this.pIPDestination >> 8) & 0xFF);
        this.header[23]= (byte)((this.pIPDestination >> 16) & 0xFF);
        this.header[24]= (byte)((this.pIPDestination >> 24) & 0xFF);

        this.header[25]= (byte)((this.pPortDestination >> 0) & 0xFF);
        this.header[26]= (byte)((this.pPortDestination >> 8) & 0xFF);

        this.header[27]= (byte)(this.pInstanceIDSource & 0xFF);
        this.header[28]= (byte)(this.pInstanceIDDestination & 0xFF);
        this.header[29]= (byte)(this.pTagSource & 0xFF);
        this.header[30]= (byte)(this.pTagDestination & 0xFF);

        this.header[31]= (byte)((this.pExtInfo >> 0) & 0xFF);
        this.header[32]= (byte)((this.pExtInfo >> 8) & 0xFF);

        // The time is stamped last and on every call, so it records when the header was written
        // out, not when the fields were set.
        updateTime();
        return this.header;
    }

    /**
     * Data must hold at least 33 bytes or System.arraycopy throws. Bytes past the header are
     * ignored.
     */
    public void parseHeader(byte[] Data)
    {
        System.arraycopy(Data, 0, this.header, 0, HEADER_LENGHT);

        // The length field holds the payload length plus 31, as getHeader writes it.
        this.pLength = (short)(((header[0]&0xFF) | ((header[1]&0xFF) << 8)) - 31);
        this.pYear = (short)((header[2]&0xFF) | ((header[3]&0xFF) << 8));
        this.pMonth = header[4];
        this.pDay = header[5];
        this.pHour = header[6];
        this.pMin = header[7];
        this.pSec = header[8];

        this.pType = (short)((header[9]&0xFF) | ((header[10]&0xFF) << 8));
        this.pSType = (short)((header[11]&0xFF) | ((header[12]&0xFF) << 8));
        this.pFlags = header[13];
        this.pPriority = header[14];

        this.pIPSource = ((header[15]&0xFF) | ((header[16]&0xFF) << 8) | ((header[17]&0xFF) << 16) | ((header[18]&0xFF) << 24));

        // Each byte is masked to 0..255 before combining, but the result is cast to short, so
        // values above 32767 read back negative: port 50000 becomes -15536.
        this.pPortSource = (short)((header[19]&0xFF) | ((header[20]&0xFF) << 8));

        this.pIPDestination =((header[21]&0xFF) | ((header[22]&0xFF) << 8) | ((header[23]&0xFF) << 16) | ((header[24]&0xFF) << 24));

        this.pPortDestination = (short)((header[25]&0xFF) | ((header[26]&0xFF) << 8));

        this.pInstanceIDSource = header[27];
        this.pInstanceIDDestination = header[28];
        this.pTagSource = header[29];
        this.pTagDestination = header[30];

        this.pExtInfo = (short)((header[31]&0xFF) | ((header[32]&0xFF) << 8));
    }

    public short getPayloadLength() {return this.pLength;}
    public void setPayloadLength(short Length) {this.pLength = Length;}

    public short getType() {return this.pType;}
    public void setType(short Type) {this.pType = Type;}

    public short getSType() {return this.pSType;}
    public void setSType(short SType) {this.pSType = SType;}

    public byte getFlags() {return this.pFlags;}
    public void setFlags(byte Flags) {this.pFlags = Flags;}

    public byte getPriority() {return this.pPriority;}
    public void setPriority(byte Priority) {this.pPriority = Priority;}

    public int getIPSource() {return this.pIPSource;}
    public void setIPSource(int IPSource) {this.pIPSource = IPSource;}
    public void setIPSource(String IPSource) {this.pIPSource = IpAddressToInt(IPSource);}

    public short getPortSource() {return this.pPortSource;}
    public void setPortSource(short PortSource) {this.pPortSource = PortSource;}

    public int getIPDestination() {return this.pIPDestination;}
    public void setIPDestination(int IPDestination) {this.pIPDestination = IPDestination;}
    public void setIPDestination(String IPDestination) {this.pIPDestination = IpAddressToInt(IPDestination);}

    public short getPortDestination() {return this.pPortDestination;}
    public void setPortDestination(short PortDestination) {this.pPortDestination = PortDestination;}

    public byte getInstanceIDSource() {return this.pInstanceIDSource;}
    public void setInstanceIDSource(byte InstanceIDSource) {this.pInstanceIDSource = InstanceIDSource;}

    public byte getInstanceIDDestination() {return this.pInstanceIDDestination;}
    public void setInstanceIDDestination(byte InstanceIDDestination) {this.pInstanceIDDestination = InstanceIDDestination;}

    public byte getTagSource() {return this.pTagSource;}
    public void setTagSource(byte TagSource) {this.pTagSource = TagSource;}

    public byte getTagDestination() {return this.pTagDestination;}
    public void setTagDestination(byte TagDestination) {this.pTagDestination = TagDestination;}

    public short getExtInfo() {return this.pExtInfo;}
    public void setExtInfo(short ExtInfo) {this.pExtInfo = ExtInfo;}

    /**
     * Writes the time fields to bytes 2 to 8, with the year low byte first. Calendar counts months
     * from 0, so the +1 gives 1 to 12.
     */
    private void updateTime()
    {
        // One reading of the clock for all fields
        Calendar now = Calendar.getInstance();
        this.pYear = (short)now.get(Calendar.YEAR);
        this.pMonth = (byte)(now.get(Calendar.MONTH)+1);
        this.pDay = (byte)now.get(Calendar.DAY_OF_MONTH);
        this.pHour = (byte)now.get(Calendar.HOUR_OF_DAY);
        this.pMin = (byte)now.get(Calendar.MINUTE);
        this.pSec = (byte)now.get(Calendar.SECOND);

        this.header[2]= (byte)((this.pYear >> 0) & 0xFF);
        this.header[3]= (byte)((this.pYear >> 8) & 0xFF);
        this.header[4]= this.pMonth;
        this.header[5]= this.pDay;
        this.header[6]= this.pHour;
        this.header[7]= this.pMin;
        this.header[8]= this.pSec;
    }

    /**
     * Splits a dotted string into four bytes in reverse order: the first group goes to index 3 and
     * the last to index 0. Each dot closes the group before it. The text after the last dot is
     * parsed only when exactly three dots were seen, and with any other count the unparsed bytes
     * stay zero. Any parse failure, including a null string or an empty or non-numeric group,
     * returns all zeros.
     */
    private byte[] IpAddressToByteArray(String IPAddress)
    {
        int i,j,group;
        byte[] ip_grouped = new byte[4];
        try
        {
            group=0;
            j=0;

            for (i=0; i<IPAddress.length(); i++)
            {
                if (IPAddress.substring(i,i+1).equals("."))
                {
                    if (group == 0)
                    {
                        // The cast keeps only the low 8 bits. 200 is stored as byte -56, and the &
                        // 0xff in IpAddressToInt turns it back into 200, while 300 would end up as
                        // 44.
                        ip_grouped[3] = (byte)Short.parseShort(IPAddress.substring(j, i), 10);
                        j = i+1;
                    }
                    if (group == 1)
                    {
                        ip_grouped[2] = (byte)Short.parseShort(IPAddress.substring(j, i), 10);
                        j = i+1;
                    }
                    if (group == 2)
                    {
                        ip_grouped[1] = (byte)Short.parseShort(IPAddress.substring(j, i), 10);
                        j = i+1;
                    }
                    group++;
                }
            }
            if (group==3)
            {
                ip_grouped[0] = (byte)Short.parseShort(IPAddress.substring(j, i), 10);
            }
            return ip_grouped;
        }
        catch (Exception e)
        {
            ip_grouped[0] = (byte)0;
            ip_grouped[1] = (byte)0;
            ip_grouped[2] = (byte)0;
            ip_grouped[3] = (byte)0;
            return ip_grouped;
        }
    }

    /**
     * Index 3, the first group, becomes the top byte: a.b.c.d packs to a<<24 | b<<16 | c<<8 | d.
     */
    private int IpAddressToInt(String IPAddress)
    {
        byte[] ip_grouped = IpAddressToByteArray(IPAddress);
        int ip = ((ip_grouped[3] & 0xff) << 24) | ((ip_grouped[2] & 0xff) << 16) | ((ip_grouped[1] & 0xff) << 8) | (ip_grouped[0] & 0xff);
        return ip;
    }
}
