package com.sytevia.aws;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sytevia.common.EdoEnvironment;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads an image to the image storage bucket (an S3 PUT to the image_store_url setting) and
 * reports the public URL it is served from.
 */
public class AWSS3Helper {
	static final String TAG = "AWSS3Helper";

	private final Context mCtx;
	private final IEdoDataCallback mCallback;

	public AWSS3Helper(Context appCtx, IEdoDataCallback callback) {
		mCtx = appCtx;
		mCallback = callback;
	}

	/**
	 * Calls back on the main thread with (0, public URL) once stored, (-4, text) when the server
	 * cannot be reached, or (-1, text) when the image cannot be read or the upload is refused.
	 */
	public void start(final Uri image, final String objectName) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				byte[] data;
				try {
					InputStream in = mCtx.getContentResolver().openInputStream(image);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						bytes.write(buf, 0, n);
					}
					in.close();
					data = bytes.toByteArray();
				} catch (Exception e) {
					EdoLog.e(TAG, "cannot read " + image, e);
					return new Object[] {-1, "Cannot read the image"};
				}

				HttpURLConnection conn = null;
				try {
					String url = EdoEnvironment.getImageStoreUrl() + "/" + URLEncoder.encode(objectName, "UTF-8");
					String type = mCtx.getContentResolver().getType(image);
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(60000);
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", type == null ? "image/jpeg" : type);
					conn.setFixedLengthStreamingMode(data.length);
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
					int code = conn.getResponseCode();
					EdoLog.d(TAG, "PUT " + url + " -> " + code);
					if (code == 200) {
						return new Object[] {0, url};
					}
					return new Object[] {-1, "Upload image failed (" + code + ")"};
				} catch (IOException e) {
					EdoLog.e(TAG, "upload failed", e);
					return new Object[] {-4, "Network error, upload image failed"};
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(Object[] result) {
				mCallback.callback((Integer) result[0], result[1]);
			}
		}.execute();
	}
}
