/*
 * Part of the home-screen stand-in, for it and the tests: Android copies an intent into a
 * PendingIntent when it makes one, while Robolectric keeps the caller's object, so a later change
 * to that object would reach a PendingIntent made before it. This shadow copies it as Android does.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

@Implements(PendingIntent.class)
public class AndroidPendingIntent extends ShadowPendingIntent {

	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
		// Only getBroadcast copies the intent; getActivity and getService still keep the caller's
		// object here, unlike Android.
		return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
	}
}
