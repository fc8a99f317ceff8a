// Host stand-in for appcompat's ContextThemeWrapper, which the app does not have (see below).
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Test stand-in for an appcompat class the app does not have. Glide's DrawableDecoderCompat names
 * it: on a device the missing class throws NoClassDefFoundError when used, which Glide catches
 * before loading the drawable without appcompat; the JVM's verifier instead rejects the whole
 * DrawableDecoderCompat, so every Glide placeholder fails. This class only restores the device's
 * behaviour.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
	public ContextThemeWrapper(Context base, Resources.Theme theme) {
		throw new NoClassDefFoundError("androidx/appcompat/view/ContextThemeWrapper");
	}
}
