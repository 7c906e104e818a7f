// Stand-in (stubs/) for the alarm central's CT server, which cannot be had here. It speaks the
// ctLink framing over real sockets on 127.0.0.1 only: answers UDP discovery ("Hello" ->
// "Welcome"), accepts the client over TCP, acknowledges (or, when told, rejects) its
// registration, acknowledges server-alive requests and packets, sends the messages its caller
// gives it, and records and prints what it receives.
package ctserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CtServer {

    public static final short SERVER_TYPE = 100;
    public static final short CLIENT_TYPE = 525;
    public static final short ALARM_REQUEST = 5001;
    public static final short GROUP_UPDATE_RESPONSE = 5003;
    public static final short CONTACT_PERSON_RESPONSE = 5004;
    public static final short SETUP_RESPONSE = 5200;
    public static final short PHONE_STATUS_REQUEST = 5202;

    private static final int HEADER = 33;
    private static final short UDP_DISCOVERY = 5001;
    private static final short REGISTRATION = 5003;
    private static final short SERVER_ALIVE = 5002;
    private static final short REGISTRATION_ACK = 3;
    private static final short ALIVE_ACK = 2;
    private static final short CLIENT_ACK = 10000;
    private static final short SERVER_ACK = 10001;

    /** A packet received from the client: its type, subtype and decoded payload elements. */
    public static class Packet {
        public final short type;
        public final short subtype;
        public final List<Object> elements;

        Packet(short type, short subtype, List<Object> elements) {
            this.type = type;
            this.subtype = subtype;
            this.elements = elements;
        }

        public String toString() {
            return type + "/" + subtype + " " + elements;
        }
    }

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Packet> received = new ArrayList<Packet>();
    private volatile Socket client;
    private volatile String unit = "";
    private volatile int rejections;
    private short commandId = 0x4000;

    /** Binds 127.0.0.1 on the given ports (0 picks free ones) and starts serving. */
    public CtServer(int tcpPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, tcpPort));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(loopback, udpPort));
        thread(this::acceptLoop, "CtServer-tcp");
        thread(this::discoveryLoop, "CtServer-udp");
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Stops serving and drops the client: the server goes away. */
    public void close() throws IOException {
        tcp.close();
        udp.close();
        Socket c = client;
        if (c != null) {
            c.close();
        }
    }

    /** Waits up to ms for the n-th (from 1) packet of a subtype from the client; null if none. */
    public Packet await(short subtype, int n, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                int seen = 0;
                for (Packet p : received) {
                    if (p.subtype == subtype && ++seen == n) {
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Answers the next n registrations with a rejection. */
    public void rejectRegistrations(int n) {
        rejections = n;
    }

    public int count(short subtype) {
        synchronized (received) {
            int n = 0;
            for (Packet p : received) {
                if (p.subtype == subtype) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Sends a client-type message of this subtype: a new command id and the unit's id, then the
     * given values as elements (Short: U16, Integer: U32, Byte: U8, String: string).
     */
    public void send(short subtype, Object... values) throws IOException {
        Object[] elements = new Object[values.length + 2];
        elements[0] = ++commandId;
        elements[1] = unit;
        System.arraycopy(values, 0, elements, 2, values.length);
        write(CLIENT_TYPE, subtype, encode(elements));
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                client = s;
                System.out.println("CtServer: client connected from " + s.getRemoteSocketAddress());
                read(s);
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void read(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
            byte[] data = buffer.toByteArray();
            int at = 0;
            while (data.length - at >= HEADER) {
                int size = ((data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8) + 2;
                if (data.length - at < size) {
                    break;
                }
                byte[] packet = new byte[size];
                System.arraycopy(data, at, packet, 0, size);
                handle(packet);
                at += size;
            }
            buffer.reset();
            buffer.write(data, at, data.length - at);
        }
        System.out.println("CtServer: client disconnected");
    }

    private void handle(byte[] packet) throws IOException {
        short type = u16(packet, 9);
        short subtype = u16(packet, 11);
        byte[] payload = new byte[packet.length - HEADER];
        System.arraycopy(packet, HEADER, payload, 0, payload.length);
        List<Object> elements = type == CLIENT_TYPE ? decode(payload) : new ArrayList<Object>();
        Packet p = new Packet(type, subtype, elements);
        System.out.println("CtServer: received " + p);
        if (type == SERVER_TYPE && subtype == REGISTRATION) {
            write(SERVER_TYPE, REGISTRATION_ACK, new byte[] {0, (byte) 0x84, 0, 0, 0x01, (byte) (rejections-- > 0 ? 0x00 : 0x01)});
        } else if (type == SERVER_TYPE && subtype == SERVER_ALIVE) {
            write(SERVER_TYPE, ALIVE_ACK, new byte[] {0, 0});
        } else if (type == CLIENT_TYPE && subtype != CLIENT_ACK && elements.size() > 1) {
            unit = (String) elements.get(1);
            write(CLIENT_TYPE, SERVER_ACK, encode(new Object[] {elements.get(0), unit}));
        }
        synchronized (received) {
            received.add(p);
            received.notifyAll();
        }
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udp.receive(in);
                String hello = new String(in.getData(), HEADER + 3, in.getLength() - HEADER - 3, StandardCharsets.ISO_8859_1);
                if (u16(in.getData(), 11) == UDP_DISCOVERY && hello.equals("Hello")) {
                    byte[] reply = packet(SERVER_TYPE, UDP_DISCOVERY, encode(new Object[] {"Welcome"}));
                    udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                // closed, or not a discovery datagram
            }
        }
    }

    private synchronized void write(short type, short subtype, byte[] payload) throws IOException {
        Socket c = client;
        if (c == null) {
            throw new IOException("no client connected");
        }
        OutputStream out = c.getOutputStream();
        out.write(packet(type, subtype, payload));
        out.flush();
        // the client takes each read as one packet: give it time to read this one alone
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] packet(short type, short subtype, byte[] payload) {
        byte[] p = new byte[HEADER + payload.length];
        put16(p, 0, payload.length + 31);
        Calendar now = Calendar.getInstance();
        put16(p, 2, now.get(Calendar.YEAR));
        p[4] = (byte) (now.get(Calendar.MONTH) + 1);
        p[5] = (byte) now.get(Calendar.DAY_OF_MONTH);
        p[6] = (byte) now.get(Calendar.HOUR_OF_DAY);
        p[7] = (byte) now.get(Calendar.MINUTE);
        p[8] = (byte) now.get(Calendar.SECOND);
        put16(p, 9, type);
        put16(p, 11, subtype);
        p[14] = 5;
        p[27] = 1;
        System.arraycopy(payload, 0, p, HEADER, payload.length);
        return p;
    }

    /** The payload: an encryption byte (0), then the elements, each but the last flagged NEXT. */
    static byte[] encode(Object[] elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (int i = 0; i < elements.length; i++) {
            int next = i < elements.length - 1 ? 0x80 : 0;
            Object e = elements[i];
            if (e instanceof Short) {
                out.write(next | 0x04);
                out.write((Short) e & 0xFF);
                out.write(((Short) e >> 8) & 0xFF);
            } else if (e instanceof Integer) {
                out.write(next | 0x07);
                for (int b = 0; b < 4; b++) {
                    out.write(((Integer) e >> (8 * b)) & 0xFF);
                }
            } else if (e instanceof Byte) {
                out.write(next | 0x01);
                out.write((Byte) e);
            } else {
                byte[] text = ((String) e).getBytes(StandardCharsets.ISO_8859_1);
                out.write(next | 0x0A);
                out.write(text.length);
                out.write(text, 0, text.length);
            }
        }
        return out.toByteArray();
    }

    /** Decodes the elements after the encryption byte, to the end of the payload. */
    static List<Object> decode(byte[] data) {
        List<Object> elements = new ArrayList<Object>();
        int i = 1;
        while (i < data.length) {
            int type = data[i] & 0x7F;
            switch (type) {
                case 0x01:
                case 0x02:
                    elements.add(data[i + 1]);
                    i += 2;
                    break;
                case 0x04:
                case 0x05:
                    elements.add(u16(data, i + 1));
                    i += 3;
                    break;
                case 0x07:
                case 0x08:
                    elements.add((data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF) << 16 | (data[i + 4] & 0xFF) << 24);
                    i += 5;
                    break;
                case 0x0A:
                    int length = data[i + 1] & 0xFF;
                    elements.add(new String(data, i + 2, length, StandardCharsets.ISO_8859_1));
                    i += 2 + length;
                    break;
                default:
                    elements.add(null);
                    i += 1;
                    break;
            }
        }
        return elements;
    }

    private static short u16(byte[] data, int at) {
        return (short) ((data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8);
    }

    private static void put16(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >> 8);
    }

    private static void thread(Runnable body, String name) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
