/*
 * Stand-in for the native engine "velvivia" (the game engine and renderer, in C/C++, which is not part
 * of this repository). This Robolectric shadow of VelviviaLib replaces the library load and records
 * each native that the Java side calls, with its arguments, in the order of the calls, and prints it.
 * The engine itself does not run: a native returns nothing back to Java.
 */
package com.velvivia.cLib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VelviviaLib.class)
public class ShadowVelviviaLib {

	private static final List<String> calls = new ArrayList<String>();

	/**
	 * The calls so far, each as name(arguments); a byte array is shown as the text it holds.
	 */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	public static synchronized void clear() {
		calls.clear();
	}

	private static synchronized void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; ++i) {
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		calls.add(call.append(')').toString());
		System.out.println("engine: " + call);
	}

	private static String text(byte[] data, int length) {
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * Robolectric runs this empty body in place of VelviviaLib's static initializer, so nothing
	 * that initializer does happens in tests.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void SetOSScreenSize(int width, int height) {
		record("SetOSScreenSize", width, height);
	}

	@Implementation
	protected static void SetDeviceRotation(int deviceRotation) {
		record("SetDeviceRotation", deviceRotation);
	}

	@Implementation
	protected static void Render() {
		record("Render");
	}

	@Implementation
	protected static void OnWakeUp() {
		record("OnWakeUp");
	}

	@Implementation
	protected static void OnPutToSleep() {
		record("OnPutToSleep");
	}

	@Implementation
	protected static void ResetFrameDelay() {
		record("ResetFrameDelay");
	}

	@Implementation
	protected static void ServerResponse(byte[] response, int length, int code) {
		record("ServerResponse", text(response, length), length, code);
	}

	@Implementation
	protected static void ServerError(int code, int fileSize) {
		record("ServerError", code, fileSize);
	}

	@Implementation
	protected static void updateDlcTotalSize(int dlcno, int totalSize) {
		record("updateDlcTotalSize", dlcno, totalSize);
	}

	@Implementation
	protected static void updateDlcRecievedSize(int dlcno, byte data[], int length) {
		record("updateDlcRecievedSize", dlcno, text(data, length), length);
	}

	@Implementation
	protected static void DlcError(int dlcno) {
		record("DlcError", dlcno);
	}

	@Implementation
	protected static void DlcOnloaded(int dlcno) {
		record("DlcOnloaded", dlcno);
	}

	@Implementation
	protected static void setDlcForDwnload(int dlcno) {
		record("setDlcForDwnload", dlcno);
	}

	@Implementation
	protected static void initStore(boolean canPurchaseItems) {
		record("initStore", canPurchaseItems);
	}

	@Implementation
	protected static void populateStore(String sku, String title, String description, String price) {
		record("populateStore", sku, title, description, price);
	}

	@Implementation
	protected static void purchaseSuccess(String sku, String responseData, String signature, int pending) {
		record("purchaseSuccess", sku, responseData, signature, pending);
	}

	@Implementation
	protected static void purchaseFail(String AppStoreGoodId, int errorCode) {
		record("purchaseFail", AppStoreGoodId, errorCode);
	}

	@Implementation
	protected static void IAPCheckFail(int errorCode) {
		record("IAPCheckFail", errorCode);
	}

	@Implementation
	protected static void IAPCheckSuccess(int bfund, int purchaseState, int purchaseTime, int purchaseTime_JS_Low,
			int purchaseTime_JS_High, int originalTransactionDate) {
		record("IAPCheckSuccess", bfund, purchaseState, purchaseTime, purchaseTime_JS_Low, purchaseTime_JS_High,
				originalTransactionDate);
	}

	@Implementation
	protected static void ResetIAPMessages() {
		record("ResetIAPMessages");
	}

	@Implementation
	protected static void VerifyCompleted() {
		record("VerifyCompleted");
	}

	@Implementation
	protected static void fbStartFriendsList(int friendCount) {
		record("fbStartFriendsList", friendCount);
	}

	@Implementation
	protected static void fbSetFriendsList(String friendFBID, String friendName) {
		record("fbSetFriendsList", friendFBID, friendName);
	}

	@Implementation
	protected static void fbEndFriendsList() {
		record("fbEndFriendsList");
	}

	@Implementation
	protected static void KeyboardExecuteOnEndEditingCallback() {
		record("KeyboardExecuteOnEndEditingCallback");
	}

	@Implementation
	protected static void KeyboardExecuteOnStartEditingCallback() {
		record("KeyboardExecuteOnStartEditingCallback");
	}

	@Implementation
	protected static void KeyboardMultipleExecuteOnEndEditingCallback() {
		record("KeyboardMultipleExecuteOnEndEditingCallback");
	}

	@Implementation
	protected static void KeyboardMultipleExecuteOnStartEditingCallback() {
		record("KeyboardMultipleExecuteOnStartEditingCallback");
	}

	@Implementation
	protected static void AdMobNotifyAdLoaded() {
		record("AdMobNotifyAdLoaded");
	}

	@Implementation
	protected static void AdMobNotifyAdFinished() {
		record("AdMobNotifyAdFinished");
	}
}
