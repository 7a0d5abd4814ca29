package com.velvivia.vsync;

import android.view.Choreographer;

import com.velvivia.util.Util;

/**
 * Asks the game's surface for a frame on each vsync, from the UI thread.
 */
public class Vsync {

	private static Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
		public void doFrame(long frameTimeNanos) {
			Util.mySurface.requestRender();
			Choreographer.getInstance().postFrameCallback(this);
		}
	};

	public static void setVsyncCallback() {
		Choreographer.getInstance().postFrameCallback(frameCallback);
	}

	public static void removeVsyncCallback() {
		Choreographer.getInstance().removeFrameCallback(frameCallback);
	}
}
