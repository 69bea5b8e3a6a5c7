/*
 * Loads a bitmap for an ImageView. A hit in the in-memory map is shown at once. Otherwise a
 * default resource is shown while a new thread downloads and decodes the URL, stores the bitmap
 * and posts it to the view through a main-looper handler. The map is static, so every instance
 * shares it, and clearCache empties it for all of them.
 */
package com.ixdatia.driver.imgloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows images from URLs, fetched off the main thread and kept in memory.
 */
public class ImageLoader
{
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Handler handler;

	public ImageLoader(Context context)
	{
		// Bound to the main looper so the view is updated on the UI thread even though the
		// download runs on another thread.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Shows the default image until the one at the URL arrives; a failed fetch keeps the default.
	 */
	public void DisplayImage(final String url, int defaultResId, final ImageView imageView)
	{
		Bitmap cached;
		synchronized (cache)
		{
			cached = cache.get(url);
		}
		if (cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(defaultResId);
		if (url == null || url.length() == 0)
		{
			return;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// An undecodable body leaves the default image and caches nothing, so the next
					// call for this URL tries again.
					if (bitmap == null)
					{
						return;
					}
					synchronized (cache)
					{
						cache.put(url, bitmap);
					}
					handler.post(new Runnable()
					{
						public void run()
						{
							imageView.setImageBitmap(bitmap);
						}
					});
				}
				catch (Exception e)
				{
					Log.e("ImageLoader", url + " " + e);
				}
			}
		}).start();
	}

	public void clearCache()
	{
		synchronized (cache)
		{
			cache.clear();
		}
	}
}
