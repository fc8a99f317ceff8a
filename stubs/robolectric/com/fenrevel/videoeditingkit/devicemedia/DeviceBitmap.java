// Host stand-in (Robolectric shadow) for the device Bitmap's pixel buffers: ARGB_8888 copied in RGBA byte order.
package com.fenrevel.videoeditingkit.devicemedia;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Robolectric's native bitmaps (graphicsMode NATIVE) copy ARGB_8888 pixels to and from buffers in BGRA
 * order (measured once, in case a host's native graphics already use RGBA); a device uses RGBA. This
 * swaps bytes 0 and 2 of each pixel around the native copy and leaves the rest to ShadowNativeBitmap. Registered in robolectric.properties without a shadow picker, so it takes
 * the place that ShadowBitmap.Picker would give ShadowNativeBitmap.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class DeviceBitmap extends ShadowNativeBitmap {
	private static Boolean hostIsBgra;

	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		int start = dst.position();
		reflector(BitmapDirect.class, realBitmap).copyPixelsToBuffer(dst);
		swapRedBlue(dst, start, dst.position());
	}

	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		int start = src.position();
		int end = start + Math.min(src.remaining(), realBitmap.getByteCount());
		swapRedBlue(src, start, end);
		try {
			reflector(BitmapDirect.class, realBitmap).copyPixelsFromBuffer(src);
		} finally {
			swapRedBlue(src, start, end);
		}
	}

	private void swapRedBlue(Buffer buffer, int start, int end) {
		if (!(buffer instanceof ByteBuffer) || realBitmap.getConfig() != Bitmap.Config.ARGB_8888 || !hostIsBgra()) {
			return;
		}
		ByteBuffer bytes = (ByteBuffer) buffer;
		for (int i = start; i + 3 < end; i += 4) {
			byte b = bytes.get(i);
			bytes.put(i, bytes.get(i + 2));
			bytes.put(i + 2, b);
		}
	}

	private static boolean hostIsBgra() {
		if (hostIsBgra == null) {
			Bitmap red = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			ByteBuffer pixel = ByteBuffer.allocate(4);
			reflector(BitmapDirect.class, red).copyPixelsToBuffer(pixel);
			hostIsBgra = pixel.get(2) == (byte) 0xff;
		}
		return hostIsBgra;
	}

	@ForType(Bitmap.class)
	interface BitmapDirect {
		@Direct
		void copyPixelsToBuffer(Buffer dst);

		@Direct
		void copyPixelsFromBuffer(Buffer src);
	}
}
