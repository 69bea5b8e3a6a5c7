package com.ixdatia.driver.utility;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Base64Coder
{
	/**
	 * Base64 text in lines of 76 characters.
	 */
	public static String encodeLines(byte[] data)
	{
		// DEFAULT breaks lines at 76 characters and ends with a newline.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * The bitmap as PNG bytes.
	 */
	public static byte[] getBitMapToBytesArray(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
