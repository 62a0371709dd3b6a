/*
 * Application object that owns the Bluetooth serial link to the robot. DeviceSelectActivity asks it
 * to connect, MainActivity writes one-letter commands through it, and link status goes to the
 * Handler that the visible activity installed: 1 when the link is up, 3 with a String when it is
 * down, and 4 after 3 when the link dropped by itself.
 */
package com.ixtenor.yura.ecobot_rc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothRemoteControlApp extends Application {
	// Serial Port Profile
	private static final UUID SERIAL_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private Handler activityHandler;
	private BluetoothSocket socket;
	private OutputStream outputStream;

	public void setActivityHandler(Handler handler) {
		activityHandler = handler;
	}

	/**
	 * Opens the link off the UI thread, then keeps reading from it on the same thread, so that the
	 * end of its input stream tells that the link dropped.
	 */
	public void connect(final BluetoothDevice device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket newSocket = null;
				try {
					newSocket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
					newSocket.connect();
					synchronized (BluetoothRemoteControlApp.this) {
						outputStream = newSocket.getOutputStream();
						socket = newSocket;
					}
				} catch (IOException e) {
					if (newSocket != null) {
						close(newSocket);
					}
					send(3, "Unable to connect.");
					return;
				}
				send(1, null);
				listen(newSocket);
			}
		}).start();
	}

	private void listen(BluetoothSocket openSocket) {
		try {
			InputStream inputStream = openSocket.getInputStream();
			byte[] buffer = new byte[64];
			while (inputStream.read(buffer) != -1) {
				// the robot sends nothing that the remote shows
			}
		} catch (IOException e) {
			// the link is gone
		}
		synchronized (this) {
			// A socket that disconnect() closed is no longer this one: no drop to report.
			if (socket != openSocket) {
				return;
			}
			socket = null;
			outputStream = null;
		}
		close(openSocket);
		send(3, "Connection lost.");
		send(4, null);
	}

	/**
	 * Returns false when there is no link or the write fails.
	 */
	public synchronized boolean write(String message) {
		if (outputStream == null) {
			return false;
		}
		try {
			outputStream.write(message.getBytes());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void disconnect() {
		BluetoothSocket oldSocket;
		synchronized (this) {
			oldSocket = socket;
			socket = null;
			outputStream = null;
		}
		if (oldSocket != null) {
			close(oldSocket);
		}
		send(3, "Disconnected.");
	}

	private void close(BluetoothSocket oldSocket) {
		try {
			oldSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void send(int what, Object obj) {
		Handler handler = activityHandler;
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
