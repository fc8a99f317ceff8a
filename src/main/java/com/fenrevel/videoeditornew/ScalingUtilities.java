package com.fenrevel.videoeditornew;

import android.graphics.Bitmap;

// TEMP-STUB
public class ScalingUtilities {
	public enum ScalingLogic {
		CROP
	}

	public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		return null;
	}
}
