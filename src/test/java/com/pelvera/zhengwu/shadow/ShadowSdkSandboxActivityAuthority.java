package com.pelvera.zhengwu.shadow;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host configuration, not app code: Robolectric's ActivityThread lacks an answer that SDK 35 asks
 * for when an ActivityGroup starts an embedded activity; no activity here is an SDK sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false: no activity here is a sandbox one, so every intent takes the normal start
		// path.
		return false;
	}
}
