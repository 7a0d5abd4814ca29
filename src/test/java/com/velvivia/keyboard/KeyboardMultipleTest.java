/*
 * Robolectric tests of KeyboardMultiple, a form of several text boxes shown in one popup window.
 * openForm gives boxes 0 and 1 their hints before the window is built. The tests then act on the
 * EditText children of the popup's content view directly, and check both the views and the engine
 * callbacks that calls() returns. KeyboardMultiple.popUp is static, so closeForm destroys the form
 * after every test. Two tests call the keyboard from a second thread, as the engine does, and join
 * that thread before checking.
 */
package com.velvivia.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.game.GameTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class KeyboardMultipleTest extends GameTest {

	private final KeyboardMultiple keyboard = new KeyboardMultiple();

	@After
	public void closeForm() {
		// formShowsItsBoxesWithTheirSettings has already destroyed its form, so this call must
		// also cope with no form open; without it the static popUp would carry into the next test.
		keyboard.destroyPopUpWindow();
	}

	/**
	 * A form at 20, 30 whose boxes are 200 by 40, 60 apart, in game coordinates.
	 */
	private void openForm(int boxes) throws Exception {
		// Hints are set by index before the window exists, and they must show on the boxes it
		// creates.
		keyboard.setHintText(0, "Name");
		keyboard.setHintText(1, "Password");
		keyboard.createPopUpWindow(boxes, 20, 30, 200, 40, 60);
		runFor(100);
	}

	private static EditText box(int index) {
		// Box i is child i of the content view, so the index in each keyboard call picks the same
		// child here.
		return (EditText) ((ViewGroup) KeyboardMultiple.popUp.getContentView()).getChildAt(index);
	}

	private static void touchBox(int index) {
		int[] at = new int[2];
		// Touches 5 pixels right of and below the box's top-left corner on screen, a point inside
		// the box.
		box(index).getLocationOnScreen(at);
		touch(box(index), at[0] + 5, at[1] + 5);
	}

	@Test
	public void formShowsItsBoxesWithTheirSettings() throws Exception {
		openForm(2);
		assertEquals("Name", box(0).getHint());
		assertEquals("Password", box(1).getHint());
		// setTextboxString is expected to reach the view at once, with no runFor.
		keyboard.setTextboxString(1, "bob");
		assertEquals("bob", box(1).getText().toString());
		keyboard.setTextboxPlaceholderString(0, "your name");
		// The placeholder shows while the box's text is empty, in grey 0xa0a0a0; alpha 128 (0x80)
		// goes into the top byte, giving 0x80a0a0a0.
		keyboard.setTextboxAlpha(128);
		assertEquals("your name", box(0).getText().toString());
		assertEquals(0x80a0a0a0, box(0).getCurrentTextColor());
		keyboard.setTextBoxAlignTextCenter(1);
		// Centring changes only the horizontal part; the vertical gravity stays TOP.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, box(1).getGravity());
		keyboard.setSecureText(1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, box(1).getInputType());
		// hideAllBox makes boxes INVISIBLE, not GONE, so they keep their place in the layout.
		keyboard.hideAllBox();
		assertEquals(View.INVISIBLE, box(0).getVisibility());
		assertEquals(View.INVISIBLE, box(1).getVisibility());
		keyboard.destroyPopUpWindow();
		assertNull(KeyboardMultiple.popUp);
	}

	@Test
	public void doneKeepsEveryBoxsTextForTheEnginesThread() throws Exception {
		openForm(2);
		// Cleared after the form is open, so the list below holds only the calls that editing
		// makes.
		ShadowVelviviaLib.clear();
		touchBox(1);
		box(0).setText("ann");
		box(1).setText("secret");
		// Only box 1 gets DONE, yet box 0's text must also be kept; setText itself adds no
		// callback.
		box(1).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("KeyboardMultipleExecuteOnStartEditingCallback()",
				"KeyboardMultipleExecuteOnEndEditingCallback()"), calls());
		String[] read = new String[2];
		// Reads from a new thread, as the engine would; join makes that thread's writes to read
		// visible here.
		Thread engine = new Thread(() -> {
			read[0] = keyboard.getTextboxString(0);
			read[1] = keyboard.getTextboxString(1);
		});
		engine.start();
		engine.join();
		assertArrayEquals(new String[] { "ann", "secret" }, read);
	}

	@Test
	public void backEndsEditingWithTheMultipleBoxCallback() throws Exception {
		openForm(1);
		touchBox(0);
		box(0).setText("ann");
		// Cleared after editing has started, so only the end callback is counted.
		ShadowVelviviaLib.clear();
		// BACK before the IME ends editing with the multiple-box callback and keeps the text,
		// whereas the single Keyboard drops text typed since DONE.
		box(0).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("KeyboardMultipleExecuteOnEndEditingCallback()"), calls());
		assertFalse(keyboard.isKeyboardUp());
		assertEquals("ann", keyboard.getTextboxString(0));
	}

	@Test
	public void aClosedFormsBoxesHintsAndIdsDoNotOutliveIt() throws Exception {
		openForm(2);
		// The engine closes one form and opens the next from its own thread, before the UI thread runs.
		Thread engine = new Thread(() -> {
			keyboard.destroyPopUpWindow();
			keyboard.setHintText(0, "Email");
			keyboard.createPopUpWindow(1, 20, 30, 200, 40, 60);
		});
		engine.start();
		engine.join();
		// The UI catches up only after the engine thread has finished; the one box found then must
		// be the new form's, with the new hint and id 0.
		runFor(100);
		keyboard.setTextboxString(0, "a@b");
		assertEquals("a@b", box(0).getText().toString());
		assertEquals("Email", box(0).getHint());
		assertEquals(0, box(0).getId());
	}

	/**
	 * The popup's width and height, which bound where it takes touches from the game.
	 */
	private static int[] popupSize() {
		// The popup window's layout parameters hang on the root view that holds the boxes.
		WindowManager.LayoutParams window = (WindowManager.LayoutParams) box(0).getRootView().getLayoutParams();
		return new int[] { window.width, window.height };
	}

	@Test
	public void newBoundsMoveTheBoxesToWhereTouchesAreTested() throws Exception {
		openForm(1);
		// The expected numbers fit game values times 0.99 with the fraction dropped (200 gives
		// 198, 150 gives 148.5 and so 148); the width follows the box while the height stays 59 +
		// 50.
		assertArrayEquals(new int[] { 198, 59 + 50 }, popupSize());
		// Moves box 0 to game position 100, 200 with size 150 by 30.
		keyboard.setTextboxBounds(100, 200, 150, 30, 0, 1);
		runFor(100);
		int[] at = new int[2];
		box(0).getLocationOnScreen(at);
		// On screen, 100, 200 becomes 99, 198.
		assertArrayEquals(new int[] { 99, 198 }, at);
		assertEquals(148, box(0).getWidth());
		assertArrayEquals(new int[] { 148, 59 + 50 }, popupSize());
		// A touch at the box's new screen place must start editing, so the popup takes touches
		// there.
		touchBox(0);
		assertTrue(calls().contains("KeyboardMultipleExecuteOnStartEditingCallback()"));
	}

	@Test
	public void systemMessageShowsTitleMessageAndOk() throws Exception {
		keyboard.showSystemMessage("Saved", "Your game was saved.");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getTitle());
		assertEquals("Your game was saved.", shadowOf(dialog).getMessage());
		// Pressing OK should dismiss the dialog once the UI has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runFor(20);
		assertFalse(dialog.isShowing());
	}
}
