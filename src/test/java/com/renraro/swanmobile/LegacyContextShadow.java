package com.renraro.swanmobile;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: like the platform, allows implicit service intents for apps that target an SDK
 * below 21 (this app targets 10); Robolectric's own shadow refuses them for every target.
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
}
