package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtils {

	/**
	 * The screen size in pixels: x is the width, y the height.
	 */
	public static Point getScreenResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
