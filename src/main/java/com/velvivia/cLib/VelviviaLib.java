/*
 * Loads the native library once and declares every entry point that Java code uses to push events
 * and settings into it. They cover setup, frame and sleep handling, joypad, server and download
 * replies, store and purchase results, Facebook login and friends, deep links, recording,
 * keyboard, Play services files, ads and the image picker. Other classes call these directly from
 * their callbacks. For example, AdMob reports ad load and close, and Interface feeds store entries
 * and purchase outcomes.
 */
package com.velvivia.cLib;

import android.app.Activity;

/**
 * Java side of the "velvivia" native library. Each method here binds by JNI name to a native
 * function. Renaming a method, changing its parameters or moving this package breaks that binding,
 * and the call then fails with UnsatisfiedLinkError.
 */
public class VelviviaLib {
	
	static {
        // Runs in the static initializer, so the library is present before any native method below
        // can be called. If it cannot be found, UnsatisfiedLinkError is thrown and the class
        // cannot be used.
        System.loadLibrary("velvivia");
	}

	public static native int GetBoardType();
	public static native int GetWordType();

	public static native void SetOSScreenSize(int width, int height);
	public static native void DeviceTweaks(int deviceType, int boardType);
	public static native void ExperiaZhack();
	public static native void SetMemoryLimits(int deviceType);
    public static native void initLowLatencySound(boolean lowLatencySound, int SamplesPerBuffer, int SamplesPerSecond);
	
	public static native void fillAudioForKamcord(short buffer[], int size);

	public static native void SetDeviceRotation(int deviceRotation);
	public static native void Render();
	/**
	 * InterfaceShared.onResume calls this right after ResetFrameDelay and before the vsync
	 * callback is set again.
	 */
	public static native void OnWakeUp();
	/**
	 * InterfaceShared.onPause calls this first, before the vsync callback is removed, so native
	 * code stops before frames stop arriving.
	 */
	public static native void OnPutToSleep();
	public static native void ResetFrameDelay();
	public static native void SetSyncInfo(float refreshRate, int mono);
	
	public static native void JaypadIsSupported();
	public static native void StartJoypad(int i);
	public static native void StopJoypad();
	
	public static native void ServerResponse(byte[] response, int length, int code);
	public static native void ServerError(int code, int fileSize);

	public static native void updateDlcTotalSize(int dlcno, int totalSize);
	public static native void updateDlcRecievedSize(int dlcno, byte data[], int length);
	public static native void DlcError(int dlcno);
	public static native void DlcOnloaded(int dlcno);
	public static native void setDlcForDwnload(int dlcno);
	
	public static native void accountSwitched();
	
	public static native void initKamcord(Activity activity);
    public static native void listenerKamcordCallback();

	public static native void initStore(boolean canPurchaseItems);
	/**
	 * Interface.onQueryInventoryFinished calls this once for each listed SKU that has details,
	 * passing the SKU with its title, description and price strings.
	 */
	public static native void populateStore(String sku, String title, String description, String price);
	public static native void itemDataFail();
	public static native void unavaiableItems(String skus);
	public static native void alreadyEntitled(String sku);
	public static native void purchaseSet(String sku);
	/**
	 * During a restore, Interface passes the purchase's original JSON, a UTF-8 URL-encoded
	 * signature and 0 for pending.
	 */
	public static native void purchaseSuccess(String sku, String responseData, String signature, int pending);
	/**
	 * Interface passes either the billing result's response code or -2000 when the payload check
	 * fails or the signature cannot be encoded.
	 */
	public static native void purchaseFail(String AppStoreGoodId, int errorCode);
	public static native void RestoreDLC(String sku, String json, String signature);
	public static native void IAPCheckFail(int errorCode);
	public static native void IAPCheckSuccess(int bfund, int purchaseState, int purchaseTime, int purchaseTime_JS_Low, int purchaseTime_JS_High, int originalTransactionDate);
	/**
	 * Called from Interface.onResumeExtra just before message 259 is posted, on resumes that are
	 * not returning from an ad, login or purchase.
	 */
	public static native void ResetIAPMessages();
	public static native void resetRestoreMenu();
	/**
	 * Sent after all store entries have been populated and before any restore results.
	 */
	public static native void VerifyCompleted();
	
	public static native void	fbStartFriendsList(int friendCount);	// On get friends :  Start first
	public static native void	fbSetFriendCount(int friendCount);
	public static native void	fbSetFriendsList(String friendFBID, String friendName);	// On get friends :  exec multiple times
	public static native void	fbEndFriendsList();		// On get friends :  End last

	public static native void	fbEndFriendsListForSKATE();	// On get friends :  SKATE only
	
	public static native void	fbGetFriendsComplete();	// On get friends : End Get from To
	
	public static native void	fbDidLogin();					//Send login
	public static native void	fbDidNotLogin();					//Send login
	
	public static native void	fbSetLoginState(int state);					//Send logged IN NOT
	public static native void	fbSetUserInfo(String userFBID, String userName);
	
	public static native void	fbDidLogout();					//Send log out
	
	public static native void	fbAddFriend(int friendIndex, String friendFBID, String friendName);	// Send friend and current index
	
	public static native void OnDeepLinkAndroid(String linkURL);
	
	public static native void EveryplayReadyForRecording(int isEveryplayReadyForRecording);
	public static native void EveryplayFinishedRecordingCallback();
	public static native void EveryplayStartRecordingCallback();
	public static native void EveryplayHiddenCallback();
		
	public static native void KeyboardExecuteOnEndEditingCallback();
	public static native void KeyboardExecuteOnChangeCallback();
	public static native void KeyboardExecuteOnStartEditingCallback();
	
	public static native void KeyboardMultipleExecuteOnEndEditingCallback();
	public static native void KeyboardMultipleExecuteOnChangeCallback();
	public static native void KeyboardMultipleExecuteOnStartEditingCallback();
	
	public static native void OnGooglePlayServicesOnConnection(int result);
	public static native void OnGooglePlayServicesSaveFileComplete(boolean ok, String fileName);
	public static native void OnGooglePlayServicesReadFileComplete(byte[] data, String fileName);
	
	/**
	 * The ad listener calls this on load, and requestAd calls it when an ad is already loaded.
	 */
	public static native void AdMobNotifyAdLoaded();
	/**
	 * Sent from onAdClosed, that is, when the user dismisses the interstitial.
	 */
	public static native void AdMobNotifyAdFinished();
	
	public static native void LoadFromPicker(int iWidth, int iHeight, boolean isMultiPicker, int[] pixelData);
	public static native void CancelPicker();
	public static native void SetRestart(int i, int j);

	public static native void SetIsAboveIceCreamSandwich();
	
}
