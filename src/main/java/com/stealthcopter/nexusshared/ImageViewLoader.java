/*
 * Fetches a picture over the network and shows it in this view without blocking the main thread.
 * setImageDrawable records the URL, then starts one thread per call that runs download. Any bitmap
 * it gets is posted back to the view's thread. currentUrl is the only state those threads share
 * with the caller, and a result is dropped when its URL is no longer the one held there.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * ImageView that loads its picture from a URL: setImageDrawable(String url) fetches and decodes the
 * image on a background thread and shows it once it arrives. Only the latest requested URL is shown.
 */
public class ImageViewLoader extends ImageView {
	private static final String TAG = "com.stealthcopter.nexusshared";
	/**
	 * Written on the caller's thread and read inside the posted Runnable; volatile makes the
	 * newest write visible there.
	 */
	private volatile String currentUrl;

	public ImageViewLoader(Context context) {
		super(context);
	}

	public ImageViewLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewLoader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageDrawable(final String url) {
		currentUrl = url;
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed or undecodable download leaves the current picture in place; download
				// has already logged the reason.
				if (bitmap == null) {
					return;
				}
				post(new Runnable() {
					public void run() {
						// Example: A is requested, then B. If A arrives last, currentUrl is B, so
						// A's bitmap is discarded.
						if (url.equals(currentUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		}, "ImageViewLoader").start();
	}

	/**
	 * Returns null on any IOException or when the bytes do not decode; the stream is closed on
	 * every path.
	 */
	private static Bitmap download(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				Log.e(TAG, "Not an image: " + url);
			}
			return bitmap;
		} catch (IOException e) {
			Log.e(TAG, "Could not load image " + url, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
