/*
 * Runs numbered requests on the main looper; only message 259, which GoogleIAP.restorePurchases
 * sends, does anything: it starts the store refresh.
 */
package com.velvivia.messageHandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvivia.googleIAP.GoogleIAP;

public class MessageHandler {

	public static Handler ApiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 259:	// store refresh
				GoogleIAP.queryInventory();
				break;

			default:
				break;
			}
		}
	};
}
