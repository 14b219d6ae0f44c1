package cz.peldedex.contracts.android.whisperscorners.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	private static final int JPEG_QUALITY = 90;

	/**
	 * The bitmap as a JPEG, Base64 encoded.
	 */
	public static String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Writes the bitmap as a JPEG into the cache directory under the given name, replacing an
	 * older file of that name.
	 */
	public static File saveToFile(Context context, Bitmap bitmap, String name) throws IOException {
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} finally {
			out.close();
		}
		return file;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales to the given height, keeping the aspect ratio.
	 */
	public static Bitmap scaleToFitHeight(Bitmap bitmap, int height) {
		int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Shrinks the bitmap, keeping the aspect ratio, until it fits within maxWidth x maxHeight; a
	 * bitmap that already fits is returned as it is.
	 */
	public static Bitmap scaleToFill(Bitmap bitmap, int maxWidth, int maxHeight) {
		float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (ratio >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
				Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
	}
}
