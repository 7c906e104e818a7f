/*
 * Tests move time only through advance and idle. Each step runs the main looper, and then deliver
 * hands queued startService and stopService intents to services, keeping them in Robolectric's
 * bound-service record map so that started and bound use one instance. Outgoing SMS are read from
 * ShadowSmsManager's last multipart parameters, and since only the last send is kept there,
 * collectSms runs after every delivery round, with lastParams marking the one already recorded.
 * reset must run first in each test, because it also installs a proxy ISms service through
 * reflection.
 */
package com.renraro.swanmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Android system's part for the tests: runs the main looper, delivers started and
 * stopped services (bound ones are created by Robolectric's real bound services, which share the
 * same records), delivers SMS as real GSM PDUs and collects the SMS the app sends.
 */
final class AppHost {

    static final String UNIT = "+4520000001";
    static final String CENTRAL = "+4520000002";
    /**
     * Configuration and setup messages as the central sends them, with positional fields separated
     * by §.
     */
    static final String CONFIG_SMS = "§SYS§CON§" + UNIT + "§127.0.0.1§8888§TCP§7777§" + CENTRAL
            + "§127.0.0.5§255.0.0.0§127.0.0.1§Ward§DHCP_ON§SMS§LIC_OFF";
    static final String SETUP_SMS = "§SETUP§20§5§0*§1#§1§4520000003§4520000004§1§0§1234";

    /**
     * Each entry is {destination, body} in send order; lastSmsTo scans it from the end.
     */
    static final List<String[]> sent = new ArrayList<String[]>();
    /**
     * The params object last copied into sent, compared by identity so one send is not recorded
     * twice.
     */
    private static Object lastParams;

    private AppHost() {
    }

    /** Forgets the SMS collected or sent by an earlier test. */
    static void reset() {
        sent.clear();
        // Marks whatever ShadowSmsManager still holds from an earlier test as already seen, so it
        // is not collected again.
        lastParams = params();
        // the phone this app runs on sends SMS
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // and has the telephony SMS service, answering its queries with plain defaults
        Object sms = java.lang.reflect.Proxy.newProxyInstance(AppHost.class.getClassLoader(),
                new Class<?>[] {com.android.internal.telephony.ISms.class}, (proxy, method, args) -> {
                    Class<?> t = method.getReturnType();
                    if (t == boolean.class) {
                        return false;
                    }
                    return t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
                });
        try {
            // The first entry sets the cache flag to true and the second installs the proxy; a
            // null second element selects the flag value.
            for (String[] f : new String[][] {{"sServiceHandleCacheEnabled", null}, {"sISms", ""}}) {
                Field field = android.telephony.TelephonyManager.class.getDeclaredField(f[0]);
                field.setAccessible(true);
                field.set(null, f[1] == null ? (Object) true : sms);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** SwanMobile started the way the launcher starts it. */
    static org.robolectric.android.controller.ActivityController<SwanMobile> launch() {
        // Started with the launcher's MAIN intent, then idled so services the launch started are
        // delivered before the test goes on.
        org.robolectric.android.controller.ActivityController<SwanMobile> c = org.robolectric.Robolectric.buildActivity(
                SwanMobile.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return c;
    }

    /** Configuration (SMS mode, no licence) and the setup reply, both by SMS from the central. */
    static void configureBySms() {
        // Each SMS is followed by 1.5 s so the app can act on it and send its replies before the
        // next one arrives.
        receiveSms(CENTRAL, CONFIG_SMS);
        advance(1500);
        receiveSms(CENTRAL, SETUP_SMS);
        advance(1500);
    }

    static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs due main-looper work and service starts/stops until nothing is left. */
    static void idle() {
        // Zero ms still runs one delivery loop, so idle only drains work that is already due.
        advance(0);
    }

    /** Lets ms of (virtual) time pass in 100 ms steps, delivering services after each step. */
    static void advance(long ms) {
        long done = 0;
        do {
            // Up to 50 rounds of looper plus delivery, ending early once a round starts or stops
            // no service; services started by other services thus run within the same step.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!deliver()) {
                    break;
                }
            }
            // Checked after delivery, so the work of the final step is delivered before returning.
            if (done >= ms) {
                return;
            }
            // For ms = 250 the steps are 100, 100 and 50, with a delivery loop before the first
            // step and after each one.
            long step = Math.min(100, ms - done);
            int queued = smsQueue();
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
            // A shorter queue means SMS_Transmit handed a message to SmsManager during this step,
            // so the test waits for that send to show up.
            if (smsQueue() < queued) {
                awaitSms();
            }
            done += step;
        } while (true);
    }

    /** Waits up to ms of real time for a condition that other threads make true. */
    static void await(java.util.function.BooleanSupplier condition, long ms) {
        // Real time bounds the wait, while each pass also advances 100 ms of virtual time; the
        // condition may still be false on return.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            advance(100);
            sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // A missing record, or a record whose service field is null, yields null, meaning the
        // service is not running.
        Object record = records().get(new ComponentName(app(), cls));
        return record == null ? null : (T) get(record, "service");
    }

    /** An incoming SMS, broadcast the way the telephony system does. */
    static void receiveSms(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // One PDU in the 3gpp format, placed in the pdus extra.
        intent.putExtra("pdus", new Object[] {pdu(from, body)});
        intent.putExtra("format", "3gpp");
        // Ordered, like the system's SMS broadcast, so a receiver may abort it; idle then delivers
        // what the receivers started.
        app().sendOrderedBroadcast(intent, null);
        idle();
    }

    /** The body of the last SMS sent to a number, or null. */
    static String lastSmsTo(String number) {
        // Collects first so a send not yet recorded is included.
        collectSms();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i)[0].equals(number)) {
                return sent.get(i)[1];
            }
        }
        return null;
    }

    private static boolean deliver() {
        boolean work = false;
        Intent intent;
        // Each started intent is resolved to a component; intents that no service matches are
        // skipped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = resolve(intent);
            if (component == null) {
                continue;
            }
            Object record = records().get(component);
            if (record == null) {
                // A new record is registered and its create method invoked before the first start
                // command.
                record = newRecord(component);
                invoke(record, "create");
            } else if (get(record, "service") == null) {
                // created by a pending bind: deliver once the looper has run it
                shadowOf(Looper.getMainLooper()).idle();
            }
            ((Service) get(record, "service")).onStartCommand(intent, 0, 1);
            work = true;
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ComponentName component = resolve(intent);
            Object record = component == null ? null : records().get(component);
            // A stop destroys the service only if it exists and has no bound connections;
            // otherwise the stop intent is dropped.
            if (record != null && get(record, "service") != null && ((java.util.Set<?>) get(record, "connections")).isEmpty()) {
                records().remove(component);
                ((Service) get(record, "service")).onDestroy();
                work = true;
            }
        }
        // Records an SMS sent during this round.
        collectSms();
        return work;
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        // Implicit intents are matched against the installed services, giving null when nothing
        // matches.
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static int smsQueue() {
        SMS_Transmit sms = service(SMS_Transmit.class);
        // The length of SMS_Transmit's pending list, read by reflection; zero while the service is
        // not running.
        return sms == null ? 0 : ((List<?>) get(sms, "pSMS_TX_Array")).size();
    }

    private static void awaitSms() {
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s of real time for SmsManager's last params to become a different object,
        // then records them.
        while (params() == lastParams && System.currentTimeMillis() < end) {
            sleep(5);
        }
        collectSms();
    }

    private static ShadowSmsManager.TextMultipartParams params() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private static void collectSms() {
        ShadowSmsManager.TextMultipartParams p = params();
        if (p != null && p != lastParams) {
            lastParams = p;
            // The parts of a multipart message are joined back into one body.
            sent.add(new String[] {p.getDestinationAddress(), String.join("", p.getParts())});
        }
    }

    /** A GSM SMS-DELIVER PDU in the default 7-bit alphabet (§ is 0x5F there). */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // Digits are packed two per byte with the first in the low nibble, and an odd count is
        // padded with 0xF; for example, 4520000001 gives 0x54, 0x02, 0x00, 0x00, 0x10.
        String digits = from.replace("+", "");
        // The address length is the digit count, not the byte count.
        out.write(digits.length());
        // The type byte depends on whether the number was given with a leading plus.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((hi << 4) | lo);
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length is the character count, written before the packed characters.
        out.write(body.length());
        // Each character adds 7 bits above those already in acc, and whole bytes are written from
        // the low end; 8 characters fill exactly 7 bytes.
        int acc = 0;
        int bits = 0;
        for (char c : body.toCharArray()) {
            acc |= gsm(c) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits go out in one last byte, so a 3-character body packs 21 bits into 3 bytes.
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }

    /**
     * Maps the characters whose GSM code differs from their Java char value; any other character
     * is passed through as its char value.
     */
    private static int gsm(char c) {
        if (c == '§') {
            return 0x5F;
        }
        if (c == '@') {
            return 0x00;
        }
        if (c == '$') {
            return 0x02;
        }
        if (c == '_') {
            return 0x11;
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> records() {
        // The map lives in Robolectric's RealBoundServices and is reached by reflection, so
        // started and bound services share one record per component.
        ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        return (Map<Object, Object>) get(get(instrumentation, "realBoundServices"), "records");
    }

    private static Object newRecord(ComponentName component) {
        try {
            // The record class is not public, so it is built through its ComponentName constructor
            // and registered before create runs.
            Class<?> cls = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
            Constructor<?> c = cls.getDeclaredConstructor(ComponentName.class);
            c.setAccessible(true);
            Object record = c.newInstance(component);
            records().put(component, record);
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            // Walks up the class hierarchy so inherited private fields are found too; a field
            // found nowhere becomes an IllegalStateException.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    // look further up
                }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Object target, String name) {
        try {
            // Only a no-argument method declared on the target's own class is found.
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
    }
}
