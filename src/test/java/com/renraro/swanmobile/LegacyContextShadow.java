package com.renraro.swanmobile;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part, as the platform does it: allows implicit service intents for apps that target an
 * SDK below 21 (this app targets 10; Robolectric refuses them for every target), and hands
 * broadcasts and service starts a parcelled copy of the intent, as the system does when it
 * delivers them (Robolectric passes the sender's objects on).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyContextShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(parcelled(intent));
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(parcelled(service));
    }

    private static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            copy.setExtrasClassLoader(LegacyContextShadow.class.getClassLoader());
            return copy;
        } finally {
            p.recycle();
        }
    }
}
