package com.fenrevel.videoeditornew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales a bitmap to a given size. CROP keeps the middle of the source at the destination's aspect
 * ratio and scales that part to fill the destination, so nothing is stretched.
 */
public class ScalingUtilities {
	public enum ScalingLogic {
		CROP
	}

	/** Returns a new dstWidth x dstHeight bitmap; the source is left as it is. */
	public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Rect srcRect;
		// A source wider than the destination loses its sides, a taller one its top and bottom.
		if ((long) srcWidth * dstHeight > (long) srcHeight * dstWidth) {
			int width = (int) ((long) srcHeight * dstWidth / dstHeight);
			int left = (srcWidth - width) / 2;
			srcRect = new Rect(left, 0, left + width, srcHeight);
		} else {
			int height = (int) ((long) srcWidth * dstHeight / dstWidth);
			int top = (srcHeight - height) / 2;
			srcRect = new Rect(0, top, srcWidth, top + height);
		}
		Bitmap scaled = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaled);
		canvas.drawBitmap(src, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
