/*
 * Keeps one on-screen text box for the native game layer: a static EditText shown in a PopupWindow
 * that floats over the game at bounds the engine gives. The engine calls the setters, each run on
 * the UI thread, to place, scale, rotate, fill and style the box, and it reads back
 * getTextboxString and isKeyboardUp. A touch down inside the box starts editing and tells the
 * native side. A touch down outside, the Back key or the IME DONE action ends editing, and only
 * DONE keeps the typed text. All state is static and shared, so restorePopUpWindow can rebuild the
 * box after destroyPopUpWindowForPause, and each setter does nothing until createPopUpWindow has
 * made editBox or popUp.
 */
package com.velvivia.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.util.Util;

public class Keyboard 
{
	public Keyboard()
	{
	}
	
	/**
	 * The one text box; each createEditBox call replaces it, so the listeners always reach it
	 * through this field.
	 */
	private static EditText editBox = null;
	private static LinearLayout mainLayout = null;
	public static PopupWindow popUp = null;
	/**
	 * Screen position of the box in pixels, set by setTextboxBounds; it places the popup and also
	 * turns the box's bounds into screen coordinates in the touch interceptor.
	 */
	private static int x_Offset = 0;
	private static int y_Offset = 0;
	/**
	 * Text handed back to the engine; it is set to "" whenever editing ends with the placeholder
	 * showing.
	 */
	private static String editStr = "";
	private static String editPlaceHolderStr = "";
	/**
	 * The text last set by the engine or confirmed with DONE; ending an edit any other way puts it back.
	 */
	private static String savedStr = "";
	/**
	 * True from a touch down inside an opaque box until editing ends by a touch outside, Back or
	 * DONE.
	 */
	private static boolean isKeyboardUp = false;
	/**
	 * Text alpha, expected from 0 to 255 because it is shifted into the top byte of the colour;
	 * only 255 lets a touch start editing.
	 */
	private static int mAlpha = 255;
	/**
	 * Text as it was before the current change, recorded only while a placeholder is set.
	 */
	private static String textBefore = null;
	/**
	 * Current text colour without alpha, 0x000000 for typed text or 0xa0a0a0 for the placeholder,
	 * so setTextboxAlpha can combine it with a new alpha.
	 */
	private static int textColor = 0;
	private static int gravityType = 0;
	private static int backgroundType = 1; // always enable background by default
	private static float m_fAngleDegrees = 0.0f;						// Rotation angle of the text box
	private static float m_fScale = 0.0f;								// Text size scale
	/**
	 * Scaled box size in pixels, used as the rotation pivot and as the popup size when the box is
	 * restored.
	 */
	private static float m_fW = 0.0f;
	private static float m_fH = 0.0f;
	/**
	 * Cleared by restorePopUpWindow; nothing in this class sets it.
	 */
	public static boolean restorePopup = false;
	/**
	 * Background captured the first time it is turned off, so that turning it on again can put it
	 * back.
	 */
	private static Drawable originalDrawable = null;
	
	/**
	 * Sees every touch on the popup; returning true swallows the event and returning false passes
	 * it on to the edit box.
	 */
	static View.OnTouchListener customPopUpTouchListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// The box's bounds are relative to the popup, so adding the offsets gives screen
	    	// coordinates that can be compared with the raw touch point; the rotation applied by
	    	// the animation is not part of this frame.
	    	Rect frame = new Rect(Keyboard.editBox.getLeft() + x_Offset, Keyboard.editBox.getTop() + y_Offset, Keyboard.editBox.getRight() + x_Offset, Keyboard.editBox.getBottom() + y_Offset);
	    	// Only a touch's first event starts or ends editing; the rest go where it went.
	    	if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
	    		return !frame.contains((int)event.getRawX(), (int)event.getRawY());
	    	// A down outside ends editing: the last confirmed text replaces whatever was typed,
	    	// the native end callback runs and the event is swallowed, even if editing was not
	    	// active.
	    	if(!frame.contains((int)event.getRawX(), (int)event.getRawY()))
	        {
	    		// The popup takes IME input only while it is focusable, and update applies the
	    		// change.
	    		Keyboard.popUp.setFocusable(false);
	    		editStr = savedStr;
	    		// Show the saved text in black unless it is empty and a placeholder exists, in
	    		// which case show the placeholder in grey; both keep the current alpha.
	    		if (editPlaceHolderStr.equals("") || !editStr.equals(""))
	    		{
	    			// editing has finished, set back to normal text color
	    			editBox.setTextColor (mAlpha << 24 | 0x000000); 
	    			textColor = 0x000000;
	    			editBox.setText(Keyboard.editStr);
	    		}
	    		else
	    		{
	    			// editing has finished, set back place holder text color and set edit string to nothing
	    			editStr = "";
	    			editBox.setTextColor (mAlpha << 24 | 0xa0a0a0); 
	    			textColor = 0xa0a0a0;
	    			editBox.setText(Keyboard.editPlaceHolderStr);
	    		}
	    		Keyboard.editBox.setCursorVisible(false);
	    		Keyboard.isKeyboardUp = false;
	    		Keyboard.popUp.update();
	        	// Tell C Layer about the textbox being closed
	    		VelviviaLib.KeyboardExecuteOnEndEditingCallback();
	    		Util.resumeSoftkeys();
	        	return true;
	        }
	        else
		    if (Keyboard.mAlpha == 255)
	        {
	    		// A down inside starts editing only when the text is fully opaque. It repeats on
	    		// every such down, so the start callback can fire again during one edit, and
	    		// returning false lets the box receive the touch and place the cursor.
	    		Keyboard.popUp.setFocusable(true);
	    		Keyboard.editBox.setCursorVisible(true);
	    		if ((editStr.equals("")) && (!editPlaceHolderStr.equals("")))
	    		{
	    			editBox.setText (editPlaceHolderStr);
	    			editBox.setTextColor (0xffa0a0a0); 
	    			textColor = 0xa0a0a0;
	    		}
	    		Keyboard.isKeyboardUp = true;
	    		Keyboard.popUp.update();
	        	// Tell C Layer about the textbox being activated
	    		VelviviaLib.KeyboardExecuteOnStartEditingCallback();
		    }
	        return false;
	    }
	};
	
	private static void createEditBox()
	{
		// Back is caught before the IME sees it, so it ends editing like a touch outside but
		// without calling Util.resumeSoftkeys.
		editBox = new EditText(Interface.getContext()) {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) { 
				// The key-down has already ended editing.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					return true;
				// The key-down puts savedStr back, restores the colour or the placeholder and
				// notifies the native side; returning true keeps the IME from handling Back.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
					Keyboard.popUp.setFocusable(false);
		    		editStr = savedStr;
		    		if (editPlaceHolderStr.equals("") || !editStr.equals(""))
		    		{
		    			// editing has finished, set back to normal text color
		    			editBox.setTextColor (mAlpha << 24 | 0x000000); 
		    			textColor = 0x000000;
		    			editBox.setText(Keyboard.editStr);
		    		}
		    		else
		    		{
		    			// editing has finished, set back place holder text color and set edit string to nothing
		    			editStr = "";
		    			editBox.setTextColor (mAlpha << 24 | 0xa0a0a0); 
		    			textColor = 0xa0a0a0;
		    			editBox.setText(Keyboard.editPlaceHolderStr);
		    		}
		    		Keyboard.editBox.setCursorVisible(false);
		    		Keyboard.isKeyboardUp = false;
		    		Keyboard.popUp.update();
		        	// Tell C Layer about the textbox being closed
		    		VelviviaLib.KeyboardExecuteOnEndEditingCallback();

					return true; 
				}
				return super.onKeyPreIme(keyCode, event); 	
			} 
		};
		// Makes the placeholder act as a hint: the grey placeholder is real text in the box, so
		// the first key typed must replace it and deleting must bring it back. It acts only while
		// a placeholder is set.
		editBox.addTextChangedListener (new TextWatcher() {
		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	 if (!editPlaceHolderStr.equals(""))
		    	 {
			    	 String textChanged = s.toString();
			    	 if (textChanged.equals(textBefore)==false)
			    	 {
			    		 // editStr is still empty but the box no longer holds exactly the
			    		 // placeholder, so the user has just edited the placeholder itself. A
			    		 // shorter text means a delete, which brings the whole placeholder back.
			    		 // Otherwise only the inserted characters are kept: placeholder "Name"
			    		 // plus a typed a gives "Namea" with start 4 and count 1, so editStr
			    		 // becomes "a".
			    		 if((editStr.equals("")) && (!editBox.getText().toString().equals(editPlaceHolderStr)))
			    		 {
			    			 if (textBefore.length() > textChanged.length())
			    			 {
			    				 // deleting characters
			    				 editStr = "";
			    				 editBox.setTextColor (0xffa0a0a0); 
			    				 textColor = 0xa0a0a0;
			    				 editBox.setText (editPlaceHolderStr);
			    				 editBox.setSelection(0);
			    			 }
			    			 else
			    			 {
			    				 // keep character key hit by user and move selection after text
			    	    		 editStr = s.subSequence(start, start+count).toString();
			    	    		 // setText runs this watcher again; that nested pass finds editStr
			    	    		 // non-empty, or in the delete case finds the box equal to the
			    	    		 // placeholder, and changes nothing, so the recursion stops.
			    	    		 editBox.setText (editStr);
			    	    		 editBox.setTextColor (0xff000000);
			    	    		 textColor = 0x000000;
			    	    		 // Selection 1 puts the cursor after a single kept character.
			    	    		 editBox.setSelection(1);
			    			 }
			    		 } 
			    		 else 
			    		 {
			    			 // Once real text exists, clearing it completely also brings the
			    			 // placeholder back and empties editStr.
			    			 if ((!editPlaceHolderStr.equals("")) && (s.length() == 0))
			    			 {
			    				 editStr = "";
			    				 editBox.setTextColor (0xffa0a0a0); 
			    				 textColor = 0xa0a0a0;
			    				 editBox.setText (editPlaceHolderStr);
			    				 editBox.setSelection(0);
			    			 }
			    		 }
			    	}
		    	 }
		     }

		     public void beforeTextChanged(CharSequence s, int start, 
		       int count, int after) {
		    	 // Recorded under the same placeholder check as in onTextChanged, which compares
		    	 // its length against the new text.
		    	 if (!editPlaceHolderStr.equals(""))
		    		 textBefore = s.toString();
		     }
		     
		     public void afterTextChanged(Editable s) {
		     }
		 });
		// The visible-password variation without suggestions asks the IME for plain text with no
		// predictions, and the length filter limits input to 64 characters.
		editBox.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
		editBox.setCursorVisible (false);
		editBox.setText ("");
		// Gravity is applied only once an alignment has been chosen; 0 leaves the EditText
		// default.
		if (gravityType != 0)
			editBox.setGravity (gravityType);
		// Keeps the IME from replacing the box with a full-screen editor in landscape.
		editBox.setImeOptions (EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editBox.setTypeface (Typeface.DEFAULT);
		editBox.setOnEditorActionListener (new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction (TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				// DONE is the only way typed text is kept: the box text becomes both editStr and
				// savedStr, or "" if the grey placeholder is showing.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					Keyboard.popUp.setFocusable(false);
					if ((Keyboard.editBox.getCurrentTextColor() & 0x00ffffff) == 0xa0a0a0) // strip out alpha and compare with placeholder color
						editStr = "";
					else
						editStr = Keyboard.editBox.getText().toString();
					savedStr = editStr;
					Keyboard.editBox.setCursorVisible(false);
					Keyboard.isKeyboardUp = false;
					Keyboard.popUp.update();
					VelviviaLib.KeyboardExecuteOnEndEditingCallback();
					// Returning false leaves the action to the default handling as well.
					handled = false;
				}
				return handled;
			}
		});
		// Used only as the parent view passed to showAtLocation.
		mainLayout  = new LinearLayout (Interface.getContext());
	}
	
	/**
	 * Builds a fresh box and popup with all text cleared and full alpha, then shows it at 0,0 at
	 * 320 by 100 pixels until setTextboxBounds moves and resizes it.
	 */
	public void createPopUpWindow()
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				createEditBox();
				popUp = new PopupWindow (Interface.getContext());	
		        popUp.setWidth (320);
		        popUp.setHeight (100);
		        popUp.setClippingEnabled (false); // let the popup extend beyond the screen edges
		        if (editBox != null)
		        {
		        	editStr = "";
		        	savedStr = "";
		        	editPlaceHolderStr = "";
		        	editBox.setText(editStr);
		        	editBox.setTextColor (0xff000000);
		        	textColor = 0x000000;
		        	popUp.setContentView (editBox);
		        }
		        popUp.setTouchInterceptor (customPopUpTouchListener);
		        popUp.setBackgroundDrawable (new BitmapDrawable());
		        popUp.showAtLocation (mainLayout, Gravity.NO_GRAVITY, 0, 0);
		        popUp.update();
		        mAlpha = 255;
		        Keyboard.isKeyboardUp = false;
			}
		});
	}
	
    /**
     * Rebuilds the box and popup from the stored static state after destroyPopUpWindowForPause:
     * background, alignment, saved or placeholder text, text size, rotation, padding and the last
     * bounds.
     */
    public static void restorePopUpWindow()
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				restorePopup = false;
				
				createEditBox();
				
				popUp = new PopupWindow (Interface.getContext());			        
		        popUp.setWidth (320);
		        popUp.setHeight (100);
		        popUp.setClippingEnabled (false); // let the popup extend beyond the screen edges
		        if (editBox != null)
		        {
		        	if (backgroundType == 1)
		        	{
		        		if (originalDrawable != null)
		        			editBox.setBackgroundDrawable(originalDrawable);
		        	}
		        	else
		        	{
		        		editBox.setBackgroundColor(0x00000000);
		        	}
		        	editBox.setGravity (gravityType);
		        	editStr = savedStr;
		        	if (editPlaceHolderStr.equals("") || !editStr.equals(""))
		        	{
		        		editBox.setText(editStr);
		        		editBox.setTextColor (mAlpha << 24 | 0x000000); 
		        	}
		        	else
		        	{
		        		editStr = "";
		        		editBox.setTextColor (mAlpha << 24 | 0xa0a0a0); 
		        		editBox.setText(editPlaceHolderStr);
		        	}
		        	
		        	// Text size scales with screen height against 800 in portrait and 480 in
		        	// landscape: a 1080 by 1920 portrait screen gives 1920/800 = 2.4, so scale 1
		        	// yields 22.5 * 2.4 = 54 px.
		        	float relScale;
		    		if (Util.mHeight > Util.mWidth)
		    			relScale = Util.mHeight/800.0f;
		    		else
		    			relScale = Util.mHeight/480.0f;
		    				    		
		    		editBox.setTextSize (TypedValue.COMPLEX_UNIT_PX, 22.5f * m_fScale * relScale);

		    		// The start and end angles are equal and the animation repeats forever with
		    		// fill-after, so it holds the box rotated by a fixed angle about its centre;
		    		// the rotation is only drawn and does not change the layout.
		    		RotateAnimation an = new RotateAnimation( m_fAngleDegrees, m_fAngleDegrees, m_fW * 0.5f, m_fH * 0.5f);
		    		an.setRepeatCount(Animation.INFINITE); 
		    		an.setFillAfter(true);
		    		editBox.startAnimation(an); 
		    		
		    		// Top padding uses the same height ratio. Left padding uses width against 480
		    		// in portrait and 800 in landscape, so a portrait screen 1080 wide gives 14 *
		    		// 2.25 = 31 px. Right and bottom padding stay unchanged.
		    		float yPadding = 12.0f * relScale;
		    		float xPadding;
		    		if (Util.mHeight > Util.mWidth)
		    			xPadding = 14.0f * (Util.mWidth/480.0f);
		    		else
		    			xPadding = 14.0f * (Util.mWidth/800.0f);
		    		
		    		editBox.setPadding ((int)xPadding, (int)yPadding, editBox.getPaddingRight(), editBox.getPaddingBottom());
		        	popUp.setContentView (editBox);
		        }
		        popUp.setTouchInterceptor (customPopUpTouchListener);
		        popUp.setBackgroundDrawable (new BitmapDrawable());
		        popUp.showAtLocation (mainLayout, Gravity.NO_GRAVITY, 0, 0);
		        popUp.update(x_Offset, y_Offset, (int)m_fW, (int)m_fH, true); //the absolute position of the text box
		        Keyboard.isKeyboardUp = false;
			}
		});
    }

	/**
	 * Dismisses the popup and drops it; editBox and the stored text stay, so restorePopUpWindow
	 * can rebuild from them.
	 */
	public void destroyPopUpWindow()
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (popUp != null)
				{
					popUp.dismiss();
					popUp = null;
				}
				
			}
		});
	}
	
	/**
	 * Does the same as destroyPopUpWindow but can be called without an instance; the stored state
	 * is left for restorePopUpWindow.
	 */
	public static void destroyPopUpWindowForPause()
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (popUp != null)
				{
					popUp.dismiss();
					popUp = null;
				}
				
			}
		});
	}

	/**
	 * Maps engine coordinates to screen pixels and moves the popup there. Nothing is stored while
	 * popUp is null, and the angle and scale are stored only when editBox exists.
	 */
	public void setTextboxBounds (final int X, final int Y, final int Width, final int Height, final float fAngleDegrees, final float fScale)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (popUp != null)
				{
					// Each axis scales by Util.mWidth over Util.mWidthScale (and the height pair
					// likewise), reduced by 1%: 1920 over 960 gives 1.98, so X 100 becomes 198 and
					// Width 300 becomes 594.
					final float fScaleX = ((float)Util.mWidth / Util.mWidthScale * 0.99f);
					final float fScaleY = ((float)Util.mHeight / Util.mHeightScale * 0.99f);
					float fW = Width;
					float fH = Height;
					fW = fW * fScaleX;
					fH = fH * fScaleY;
					int nW = (int)fW;
					int nH = (int)fH;
					
					float fX = X;
					float fY = Y;
					fX = fX * fScaleX;
					fY = fY * fScaleY;
					// These offsets also feed the touch interceptor's hit test and the placement
					// in restorePopUpWindow.
					Keyboard.x_Offset = (int) fX;
					Keyboard.y_Offset = (int) fY; 
					Keyboard.m_fW = fW;
					Keyboard.m_fH = fH;
					if (editBox != null)
					{
						// The size, rotation and padding rules match restorePopUpWindow, which
						// reads them back through m_fScale and m_fAngleDegrees.
						Keyboard.m_fAngleDegrees = fAngleDegrees;
						Keyboard.m_fScale = fScale;
						float relScale;
			    		if (Util.mHeight > Util.mWidth)
			    			relScale = Util.mHeight/800.0f;
			    		else
			    			relScale = Util.mHeight/480.0f;
			    				    		
			    		editBox.setTextSize (TypedValue.COMPLEX_UNIT_PX, 22.5f * fScale * relScale);

			    		RotateAnimation an = new RotateAnimation( fAngleDegrees, fAngleDegrees, fW * 0.5f, fH * 0.5f);
			    		an.setRepeatCount(Animation.INFINITE); 
			    		an.setFillAfter(true);
			    		editBox.startAnimation(an); 
			    		
			    		float yPadding = 12.0f * relScale;
			    		float xPadding;
			    		if (Util.mHeight > Util.mWidth)
			    			xPadding = 14.0f * (Util.mWidth/480.0f);
			    		else
			    			xPadding = 14.0f * (Util.mWidth/800.0f);
			    		
			    		editBox.setPadding ((int)xPadding, (int)yPadding, editBox.getPaddingRight(), editBox.getPaddingBottom());
					}
					popUp.update (Keyboard.x_Offset, Keyboard.y_Offset, nW, nH, true); //the absolute position of the text box
				}
			}
		});
	}
	
	/**
	 * Sets the text as if it had been confirmed, so it is what getTextboxString returns and what
	 * ending an edit falls back to.
	 */
	public void setTextboxString (final String str)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					Keyboard.editStr = str;
					Keyboard.savedStr = str;
					Keyboard.editBox.setTextColor (mAlpha << 24 | 0x000000); 
					textColor = 0x000000;
					// setText runs the text watcher: with a placeholder set, replacing any
					// non-empty text with "" makes the box show the placeholder in grey instead.
					Keyboard.editBox.setText(Keyboard.editStr);
				}
			}
		});
	}
	
	/**
	 * Shows the placeholder in grey at once, whatever text was in the box, without changing
	 * editStr or savedStr.
	 */
	public void setTextboxPlaceholderString (final String str)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					Keyboard.editPlaceHolderStr = str;
					Keyboard.editBox.setTextColor(mAlpha << 24 | 0xa0a0a0); 
					textColor = 0xa0a0a0;
					Keyboard.editBox.setText(Keyboard.editPlaceHolderStr);
				}
			}
		});
	}
	
	/**
	 * Alpha goes into the top byte, so 128 with the placeholder grey gives 0x80a0a0a0, and values
	 * above 255 lose their high bits. Below 255, a touch no longer starts editing.
	 */
	public void setTextboxAlpha (final int Alpha)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					Keyboard.mAlpha = Alpha;
					int color = textColor | Alpha << 24;
					Keyboard.editBox.setTextColor (color);
				}
			}
		});
	}

	/**
	 * Only the DONE action copies the typed text into editStr; closing by a touch outside or by
	 * Back puts the text last confirmed back into the box (the placeholder if that is empty), so
	 * text typed since the last DONE is dropped.
	 */
	public String getTextboxString()
	{
		return editStr;
	}

	public boolean isKeyboardUp()
	{
		return isKeyboardUp;
	}

	public void setTextBoxAlignTextLeft()
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					// Each alignment is stored in gravityType so that a rebuilt box gets it back;
					// the text always stays at the top.
					gravityType = Gravity.LEFT|Gravity.TOP;
					Keyboard.editBox.setGravity (gravityType);
				}
			}
		});
	}

	public void setTextBoxAlignTextRight()
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					gravityType = Gravity.RIGHT|Gravity.TOP;
					Keyboard.editBox.setGravity (gravityType);
				}
			}
		});
	}

	public void setTextBoxAlignTextCenter()
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					gravityType = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
					Keyboard.editBox.setGravity (gravityType);
				}
			}
		});
	}
	
	/**
	 * 1 puts back the background captured when it was last turned off, if there is one; any other
	 * value captures the current background once and makes the box transparent.
	 */
	public void setTextBoxEnableBackground (final int bSet)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (editBox != null)
				{
					backgroundType = bSet;
					if (backgroundType == 1) // enabled
					{
						if (originalDrawable != null)
							editBox.setBackgroundDrawable(originalDrawable);
					}
					else // disable
					{
						if (originalDrawable == null)
						{
							originalDrawable = editBox.getBackground();
						}
						editBox.setBackgroundColor(0x00000000);
					}
				}
			}
		});
	}
	
}
