package cz.peldedex.contracts.android.whisperscorners.utils;

import android.content.Context;

public class DimensUtils {

	/**
	 * Density-independent pixels to pixels on this screen.
	 */
	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
