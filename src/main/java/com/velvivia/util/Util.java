package com.velvivia.util;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;

import com.velvivia.cLib.VelviviaLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Util {

	/**
	 * The game's view. Its renderer draws a frame each time Vsync asks for one.
	 */
	public static GLSurfaceView mySurface;
	public static OrientationEventListener orientationListener;

	/**
	 * The screen size in pixels.
	 */
	public static int mWidth;
	public static int mHeight;
	/**
	 * The size of the game's coordinates, which the keyboards scale to the screen. It starts as the
	 * screen size.
	 */
	public static int mWidthScale;
	public static int mHeightScale;

	public static void initialise(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		mWidthScale = mWidth;
		mHeightScale = mHeight;

		mySurface = new GLSurfaceView(activity);
		mySurface.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				VelviviaLib.SetOSScreenSize(width, height);
			}

			public void onDrawFrame(GL10 gl) {
				VelviviaLib.Render();
			}
		});
		mySurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		orientationListener = new OrientationEventListener(activity) {
			public void onOrientationChanged(int orientation) {
				VelviviaLib.SetDeviceRotation(orientation);
			}
		};
	}

	/**
	 * Hides the system bars again.
	 */
	public static void resumeSoftkeys() {
		mySurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void resumeSoftkeysDelayed() {
		mySurface.postDelayed(new Runnable() {
			public void run() {
				resumeSoftkeys();
			}
		}, 500);
	}
}
