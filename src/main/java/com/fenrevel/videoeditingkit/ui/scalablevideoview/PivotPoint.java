package com.fenrevel.videoeditingkit.ui.scalablevideoview;

/**
 * Definition of pivot point for scaling.
 * <p>
 * The pivot points on x axis are {@code LEFT}, {@code CENTER} and {@code RIGHT}
 * and on y axis are {@code TOP}, {@code CENTER} and {@code BOTTOM}.
 * <p>
 * For example {@code RIGHT_TOP} means the top right corner is used as the
 * pivot point.
 */
public enum PivotPoint
{
	/**
	 * Ordered by x first: the three LEFT values, then CENTER, then RIGHT, each from top to bottom.
	 */
	LEFT_TOP, LEFT_CENTER, LEFT_BOTTOM, CENTER_TOP, CENTER, CENTER_BOTTOM, RIGHT_TOP, RIGHT_CENTER, RIGHT_BOTTOM
};
