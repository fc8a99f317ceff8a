/*
 * Checks that ScalingUtilities' CROP mode keeps the centre of a wider picture at the destination's
 * square shape.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScalingUtilitiesTest {
	/** A 300x100 picture, red | green | blue in thirds, cropped to a square keeps only the green. */
	@Test
	public void cropKeepsTheMiddleAtTheDestinationAspect() {
		Bitmap src = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 100; y++) {
				src.setPixel(x, y, x < 100 ? Color.RED : x < 200 ? Color.GREEN : Color.BLUE);
			}
		}
		Bitmap out = new ScalingUtilities().createScaledBitmap(src, 50, 50, ScalingUtilities.ScalingLogic.CROP);
		assertEquals(50, out.getWidth());
		assertEquals(50, out.getHeight());
		// The centred 100x100 square of the source spans x 100 to 199, all green. Probing near
		// both sides means any red or blue left at the edges fails the test.
		assertEquals(Color.GREEN, out.getPixel(1, 25));
		assertEquals(Color.GREEN, out.getPixel(48, 25));
	}
}
