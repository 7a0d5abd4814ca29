/*
 * Robolectric tests of Keyboard, a single text box in a popup window whose content view is the
 * EditText itself. openBox builds the popup and gives it game bounds. The tests then check where
 * the window lands on screen and how a placeholder stands in for empty text. They also check which
 * text survives when editing ends by DONE, by a touch outside the box, by BACK, or by the game
 * pausing and resuming: text confirmed with DONE or set by the engine is kept, and text typed
 * since then is dropped.
 */
package com.velvivia.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.game.GameTest;

import java.util.Arrays;

import org.junit.Test;

public class KeyboardTest extends GameTest {

	private final Keyboard keyboard = new Keyboard();

	/**
	 * The box at 100, 50, 200 by 40 in game coordinates: 99, 49, 198 by 39 on the screen.
	 */
	private EditText openBox() throws Exception {
		keyboard.createPopUpWindow();
		keyboard.setTextboxBounds(100, 50, 200, 40, 0, 1);
		runFor(100);
		// Unlike KeyboardMultiple, the content view is the box itself, not a group of boxes.
		return (EditText) Keyboard.popUp.getContentView();
	}

	private static int[] bounds(EditText box) {
		// The popup holds only the box, so the window's position and size are the box's on screen.
		WindowManager.LayoutParams window = (WindowManager.LayoutParams) box.getRootView().getLayoutParams();
		return new int[] { window.x, window.y, window.width, window.height };
	}

	@Test
	public void boxTakesItsBoundsTextAndLook() throws Exception {
		EditText box = openBox();
		// Each game value times 0.99 with the fraction dropped: 50 gives 49.5 and so 49, and 40
		// gives 39.6 and so 39.
		assertArrayEquals(new int[] { 99, 49, 198, 39 }, bounds(box));
		keyboard.setTextboxString("abc");
		assertEquals("abc", box.getText().toString());
		// Once a placeholder is set, the box is expected to show it rather than "abc", in grey
		// 0xa0a0a0 with alpha 128 in the top byte.
		keyboard.setTextboxPlaceholderString("Name");
		keyboard.setTextboxAlpha(128);
		assertEquals("Name", box.getText().toString());
		assertEquals(0x80a0a0a0, box.getCurrentTextColor());
		keyboard.setTextBoxAlignTextRight();
		assertEquals(Gravity.RIGHT | Gravity.TOP, box.getGravity());
		// Kept to check that turning the background back on restores this very Drawable, not a new
		// one.
		Drawable background = box.getBackground();
		// Off means a ColorDrawable of colour 0, which is fully transparent.
		keyboard.setTextBoxEnableBackground(0);
		assertEquals(0, ((ColorDrawable) box.getBackground()).getColor());
		keyboard.setTextBoxEnableBackground(1);
		assertSame(background, box.getBackground());
		keyboard.destroyPopUpWindow();
		assertNull(Keyboard.popUp);
	}

	@Test
	public void typingReplacesThePlaceholderAndDoneKeepsTheText() throws Exception {
		EditText box = openBox();
		keyboard.setTextboxPlaceholderString("Name");
		// 120, 60 lies inside the box on screen (99 to 297 across, 49 to 88 down) and starts
		// editing; 5, 5 lies outside and ends it.
		touch(box, 120, 60);
		// Inserting at 0 while the placeholder shows gives "a", not "aName", and the text turns
		// opaque black.
		box.getText().insert(0, "a");
		assertEquals("a", box.getText().toString());
		assertEquals(0xff000000, box.getCurrentTextColor());
		touch(box, 5, 5);
		assertEquals("Name", box.getText().toString());
		// Nothing was confirmed with DONE, so the engine reads empty text while the placeholder is
		// shown.
		assertEquals("", keyboard.getTextboxString());
		// Cleared so the list holds just this edit's start and end callbacks.
		ShadowVelviviaLib.clear();
		touch(box, 120, 60);
		box.getText().insert(0, "b");
		box.getText().append("o");
		// DONE confirms "bo", which later edits fall back to.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("bo", keyboard.getTextboxString());
		assertEquals(Arrays.asList("KeyboardExecuteOnStartEditingCallback()", "KeyboardExecuteOnEndEditingCallback()"),
				calls());
		// Editing again and leaving without DONE puts the confirmed text back, also after a pause.
		touch(box, 120, 60);
		// Clearing the text during editing brings the placeholder back.
		box.getText().clear();
		assertEquals("Name", box.getText().toString());
		box.getText().insert(0, "x");
		// Leaving by a touch outside, without DONE, drops the "x" and restores "bo", and still
		// sends the end callback.
		touch(box, 5, 5);
		assertEquals("bo", box.getText().toString());
		assertEquals("bo", keyboard.getTextboxString());
		assertEquals("KeyboardExecuteOnEndEditingCallback()", calls().get(calls().size() - 1));
		touch(box, 120, 60);
		box.getText().append("!");
		// BACK drops the "!" in the same way.
		box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("bo", box.getText().toString());
		// Pause and resume rebuild the popup, so the box is fetched anew from Keyboard.popUp.
		game.pause().resume();
		assertEquals("bo", ((EditText) Keyboard.popUp.getContentView()).getText().toString());
		assertEquals("bo", keyboard.getTextboxString());
	}

	@Test
	public void backEndsEditingAndDropsWhatWasTypedSinceDone() throws Exception {
		EditText box = openBox();
		// Text set by the engine counts as confirmed, so BACK falls back to it.
		keyboard.setTextboxString("kept");
		touch(box, 120, 60);
		box.getText().append("!");
		ShadowVelviviaLib.clear();
		box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("KeyboardExecuteOnEndEditingCallback()"), calls());
		assertEquals("kept", box.getText().toString());
		assertFalse(keyboard.isKeyboardUp());
	}

	@Test
	public void emptyStringsFromTheEngineCountAsEmpty() throws Exception {
		EditText box = openBox();
		// The engine's strings come through JNI, never as the interned literal.
		keyboard.setTextboxString(new String(""));
		// With empty text and a placeholder, typing Z and pressing DONE must confirm Z alone, with
		// no placeholder text mixed in.
		keyboard.setTextboxPlaceholderString("Your name");
		touch(box, 120, 60);
		box.getText().insert(0, "Z");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Z", box.getText().toString());
		assertEquals("Z", keyboard.getTextboxString());
		// An empty placeholder, again a fresh String, means none: entering and leaving the box
		// keeps "kept" in opaque black rather than grey placeholder text.
		keyboard.setTextboxPlaceholderString(new String(""));
		keyboard.setTextboxString("kept");
		touch(box, 120, 60);
		touch(box, 5, 5);
		assertEquals("kept", box.getText().toString());
		assertEquals(0xff000000, box.getCurrentTextColor());
		// BACK and a pause and resume must both keep the engine's text.
		touch(box, 120, 60);
		box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("kept", keyboard.getTextboxString());
		game.pause().resume();
		assertEquals("kept", ((EditText) Keyboard.popUp.getContentView()).getText().toString());
	}

	@Test
	public void pauseDropsTheBoxAndResumeRebuildsIt() throws Exception {
		openBox();
		keyboard.setTextboxString("kept");
		// Pausing drops the popup; resuming rebuilds it with the same text and bounds and leaves
		// restorePopup false.
		game.pause();
		assertNull(Keyboard.popUp);
		game.resume();
		EditText box = (EditText) Keyboard.popUp.getContentView();
		assertEquals("kept", box.getText().toString());
		assertArrayEquals(new int[] { 99, 49, 198, 39 }, bounds(box));
		assertFalse(Keyboard.restorePopup);
	}
}
