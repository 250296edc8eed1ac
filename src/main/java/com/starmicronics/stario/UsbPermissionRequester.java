/*
 * Asks Android's UsbManager for access to a USB device, then polls every 100 ms until access is
 * granted, cancel() is called from another thread, or the timeout passes. A static timestamp
 * limits permission dialogs to one per 3000 ms across all instances; a call made inside that
 * window returns the current permission state without waiting.
 */
package com.starmicronics.stario;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbPermissionRequester {

	private final static String permissionAction = "com.StarMicronics.StarIO.USB_PERMISSION";
	private final static int defaultTimeoutMs = 5000;
	private final static int requestIntervalMs = 3000;
	private volatile boolean cancelled = false;
	private long timeoutMs;
	private Context context;
	/**
	 * Shared by every instance without locking, so throttling spans requesters.
	 */
	private static long lastRequestTime = 0;

	/** Constructor.
	 *
	 * @param[in] context application context.
	 */
	UsbPermissionRequester(Context context) {
		this(context, defaultTimeoutMs);
	}

	/** Constructor.
	 *
	 * @param[in] context application context.
	 * @param[in] timeoutMs timeout (milliseconds).
	 */
	UsbPermissionRequester(Context context, int timeoutMs) {
		this.context = context;
		this.timeoutMs = timeoutMs;
		// A negative timeout is clamped to 0, so the wait ends after one 100 ms sleep.
		if (this.timeoutMs < 0) {
			this.timeoutMs = 0;
		}
	}

	/** Request permission to use specified USB device.
	 *
	 * @param[in] device USB device.
	 * @return true if permission was granted.
	 */
	boolean requestPermission(UsbDevice device) {
		long startTime;
		boolean ignoreRequest = false;

		// Cleared here so a cancel from an earlier request does not end this wait.
		cancelled = false;

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			return false;
		}
		// 既に許可されていたらすぐに返す
		if (device == null || usbManager.hasPermission(device)) {
			return usbManager.hasPermission(device);
		}
		// 許可を求める
		Intent intent = new Intent(permissionAction);
		PendingIntent deferredIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		// Example: last request 2000 ms ago gives 3000 < 2000 false, so no dialog is shown and the
		// poll loop is skipped.
		if (requestIntervalMs < System.currentTimeMillis() - lastRequestTime) {
			lastRequestTime = System.currentTimeMillis();
			usbManager.requestPermission(device, deferredIntent);
		} else {
			ignoreRequest = true;
		}
		
		// 確認を待機
		startTime = System.currentTimeMillis();
		while (!usbManager.hasPermission(device) && !ignoreRequest) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ex) {}

			if (!cancelled && !usbManager.hasPermission(device)
					&& timeoutMs >= System.currentTimeMillis() - startTime) {
				continue;
			}
			if (usbManager.hasPermission(device)) {
				// Resetting to 0 lets the next request show its dialog at once.
				lastRequestTime = 0;
			}
			break;
		}

		return usbManager.hasPermission(device);
	}

	/** Cancel permission request.
	 */
	void cancel() {
		cancelled = true;
	}
}

/* UsbPermissionRequester.java */
