package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small working replacement for the android-async-http client: the code calls getIsCanceled and
 * setIsCanceled, which the served 1.4.x lacks. get() does a real GET on a background thread with
 * HttpURLConnection, retrying failed connections, then reports to the handler: onSuccess for a 2xx
 * status, else onFailure. The cancel flag is only kept; the caller checks it.
 */
public class AsyncHttpClient {
	private int timeout = 10000;
	private int maxRetries = 5;
	private volatile boolean isCanceled = false;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxRetries(int retries) {
		this.maxRetries = retries;
	}

	public boolean getIsCanceled() {
		return isCanceled;
	}

	public void setIsCanceled(boolean canceled) {
		isCanceled = canceled;
	}

	public void get(final String url, final AsyncHttpResponseHandler responseHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String body = null;
				IOException error = null;
				for (int i = 0; i <= maxRetries; ++i) {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setConnectTimeout(timeout);
						connection.setReadTimeout(timeout);
						status = connection.getResponseCode();
						body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
						connection.disconnect();
						error = null;
						break;
					} catch (IOException e) {
						error = e;
					}
				}
				if (error == null && status / 100 == 2) {
					// Both callbacks run on this background thread in this stub.
					// android-async-http instead hands them to the handler's thread when that
					// thread has a Looper.
					responseHandler.onSuccess(status, body);
				} else {
					responseHandler.onFailure(status, error != null ? error : new IOException("HTTP " + status), body);
				}
			}
		}, "AsyncHttpClient").start();
	}

	private static String read(InputStream input) throws IOException {
		if (input == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = input.read(buffer)) >= 0; ) {
			output.write(buffer, 0, count);
		}
		input.close();
		return output.toString("UTF-8");
	}
}
