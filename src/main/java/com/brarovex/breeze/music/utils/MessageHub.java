/*
 * Fans each handled message out to every registered Handler.Callback through one shared Handler.
 * ConnectService posts bare what codes here, and listeners register to react to them.
 */
package com.brarovex.breeze.music.utils;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

public class MessageHub extends Handler {
	private static MessageHub instance = null;

	private CopyOnWriteArrayList<Callback> callbacks;

	/**
	 * A Handler built without a Looper argument uses the calling thread's Looper, so the thread
	 * that first calls getInstance decides where messages are handled.
	 */
	public MessageHub() {
		this.callbacks = new CopyOnWriteArrayList<Handler.Callback>();
	}

	public static synchronized MessageHub getInstance() {
		if (instance == null) {
			synchronized (MessageHub.class) {
				if (instance == null) {
					instance = new MessageHub();
				}
			}
		}

		return instance;
	}

	/**
	 * The callbacks' return values are ignored, so every callback sees every message. The
	 * copy-on-write list lets a callback remove itself during dispatch.
	 */
	private void dispatch(Message msg) {
		for (Callback callback : this.callbacks) {
			callback.handleMessage(msg);
		}
	}

	public void addCallback(Callback callback) {
		// Adding a callback that is already present does nothing, so no callback receives a
		// message twice.
		if (!this.callbacks.contains(callback)) {
			this.callbacks.add(callback);
		}
	}

	public boolean removeCallback(Callback callback) {
		return this.callbacks.remove(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		dispatch(msg);
	}
}
