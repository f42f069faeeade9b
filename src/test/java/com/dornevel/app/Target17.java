package com.dornevel.app;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host as the app's platform: it targets SDK 17, where implicit service intents
 * (signService, chief_musicService) are allowed. Robolectric refuses them at any level.
 * Set for every run in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Target17 extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
	}
}
