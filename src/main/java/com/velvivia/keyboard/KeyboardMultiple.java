package com.velvivia.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.util.Util;

import java.util.ArrayList;

public class KeyboardMultiple {
	 
	private EditText createEditBox() 
	{
		EditText dynamicEditText = new EditText(Interface.getContext()){
        	@Override
        	public boolean onKeyPreIme(int keyCode, KeyEvent event) 
        	{
        		boolean bResults = false;
        		
        		// The key-down has already ended editing.
        		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
        			return true;

        		//make sure the keyboard goes away and remove the focus
        		//from the text box.
        	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        	    {
        	    	// BACK key is pressed...
					popUp.setFocusable ( false );

            		// Like the Done path, back saves each box's text into its editStr.
            		int size = boxList.size();
            		for (int i=0;i<size;i++)
            		{
                    	MultipleInputBox ib = boxList.get(i);
                    	if(ib != null && ib.editBox != null)
                    	{
                    	ib.editStr = ib.editBox.getText().toString();
                    	ib.editBox.setCursorVisible ( false );
                    	}
            		}
    	            	
					isKeyboardUp = false;
					// A focusability change on a showing PopupWindow takes effect only after
					// update().
					popUp.update();

					VelviviaLib.KeyboardMultipleExecuteOnEndEditingCallback();

		            // Returning true consumes BACK, so it only ends editing and does not leave the
		            // activity.
		            bResults = true;        	      
        	    }
        	    else
        	    {
        	    	bResults = super.onKeyPreIme(keyCode, event);
        	    }
        		return bResults;
        	}
        	
        };        
        
        
        dynamicEditText.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s, int start, int before, int count){}public void beforeTextChanged(CharSequence s, int start, int count, int after){}public void afterTextChanged(Editable s){}});
        dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Input is capped at 64 characters.
        dynamicEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
        dynamicEditText.setCursorVisible (false); 
        dynamicEditText.setText("");
        
		// 0 means the default gravity. Any other value is the last alignment set, so boxes created
		// later inherit it.
		if ( gravityType != 0 )
		{
			dynamicEditText.setGravity ( gravityType );
		}

        // This keeps the input method from switching to its full-screen extracted editor.
        dynamicEditText.setImeOptions (EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        dynamicEditText.setTypeface ( Typeface.DEFAULT );
        
        dynamicEditText.setWidth ( 500 );
        dynamicEditText.setHeight ( 50 );
        
        dynamicEditText.setMaxLines(1); //this is what restricts the textbox to one line
        dynamicEditText.setOnEditorActionListener ( 
        	new TextView.OnEditorActionListener() 
        	{
				@Override
				public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
				{
					if ( actionId == EditorInfo.IME_ACTION_DONE )
					{
						popUp.setFocusable ( false );
                		int size = boxList.size();
                		for (int i=0;i<size;i++)
                		{
                        	MultipleInputBox ib = boxList.get(i);
                        	if(ib != null && ib.editBox != null)
                        	{
                        		ib.editStr = ib.editBox.getText().toString();
                        		ib.editBox.setCursorVisible(false);
                        	}
                		}
                		
						isKeyboardUp = false;
						popUp.update();
						
						VelviviaLib . KeyboardMultipleExecuteOnEndEditingCallback();
					}
					
					// Returning false lets the editor still run its default handling for the
					// action.
					return false;
				}
			}
		);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		dynamicEditText.setLayoutParams(layoutParams);
		// Ids come from a static counter that destroyPopUpWindow resets. The hint is picked by that
		// id, which is its position in the order setHintText was called.
		dynamicEditText.setId(m_currentNewBoxId++); 

		if ( m_currentNewBoxId - 1 < hintList.size() ) dynamicEditText.setHint ( hintList.get ( m_currentNewBoxId-1 ) );

		m_currentActiveBoxId = dynamicEditText.getId();
        
    	MultipleInputBox b = new MultipleInputBox();
    	b.editBox = dynamicEditText;
    	boxList.add(b); // list of shortcuts
		
		return dynamicEditText;
	}
	
	 
	// add an entry to the list of hint strings.
	// hint strings will be associated with the input fields created after the hints are set.
	// reference: setHint(),createEditBox()
	public void setHintText(int nIndex,  String hintString)
	{
		// nIndex is not used; order of calls alone decides which box gets which hint.
		hintList.add ( hintString );
	}
	

	private static MultipleInputBox getCurrentActiveBox ()
	{
		MultipleInputBox mib = null;
		int size = boxList.size();
		
		if ( 0 < m_currentActiveBoxId && m_currentActiveBoxId < size ) {
			mib = boxList.get ( m_currentActiveBoxId );
		}

		return mib;
	}
	
	
	public void hideAllBox ()
	{
       	Activity myActivity = (Activity)Interface.getContext();

    	myActivity.runOnUiThread(
    	    	new Runnable() { 
    			public void run() 
    			{
		    		int size = boxList.size();
		    		for ( int i = 0; i < size; ++i ) 
		    		{
		    	    	MultipleInputBox ib = boxList.get ( i );
		    	       	// There is no null check here. It relies on every entry having its editBox
		    	       	// set in createEditBox.
		    	       	ib . editBox . setVisibility ( View.INVISIBLE ) ;
		    		}
    	    	}
        	}
        );
	}

	
	public void createPopUpWindow ( int nNumOfEditBox, int nPopUpWindow_X, int nPopUpWindow_Y, int nPopUpWindow_Width, int nPopUpWindow_Height, int nDistance )
	{
       	Activity myActivity = (Activity)Interface.getContext();

    	myActivity.runOnUiThread(
    	    	new Runnable() { 
    			public void run() 
    			{		
					mainLayout = new LinearLayout(Interface.getContext());
			        mainLayout.setOrientation ( LinearLayout.VERTICAL ) ;
			        
			        // The ratio maps game coordinates to screen pixels, shrunk by 1%. For example,
			        // 1920 / 1280 * 0.99 = 1.485, so a width of 200 becomes 297 px.
			        float fRatioW = ( ( float ) Util.mWidth  / Util.mWidthScale  ) * 0.99f;
			        float fRatioH = ( ( float ) Util.mHeight / Util.mHeightScale ) * 0.99f;
			        
			        float fW = nPopUpWindow_Width;
			        float fH = nPopUpWindow_Height;
			  
			        float fDistance = nDistance;
			        
			        fW		*= fRatioW;
			        fH		*= fRatioH;
			        
			        int nW	= ( int ) fW;
			        int nH	= ( int ) fH;
			        
			        float fX =  nPopUpWindow_X;
			        float fY =  nPopUpWindow_Y;
			        
			        fX *= fRatioW;
			        fY *= fRatioH;
					
			        x_Offset	= ( int ) fX;
			        y_Offset	= ( int ) fY;
			        
			        int nScaledDistance	= ( int ) ( fDistance * fRatioH ); 
			        m_nScaledDistance = nScaledDistance;
			        
			        m_fW		= fW ;
			        m_fH		= fH ;
			
			        popUp = new PopupWindow ( Interface.getContext() );
			        // This placeholder size is replaced by the update() call after the popup is
			        // shown.
			        popUp.setWidth ( 320 );
			        popUp.setHeight ( 400 );
			        // Without clipping, the popup may be placed partly off screen.
			        popUp.setClippingEnabled ( false );
			        
			        EditText editBox;
			        for ( int i = 0; i < nNumOfEditBox; ++ i )
					{
						editBox = createEditBox();       //calls the function to create each edittext box
						if ( editBox != null ) 
			            {
				    		editBox . setWidth ( nW );
				    		editBox . setHeight ( nH );
				    		
				    		LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) editBox . getLayoutParams();
				    		// The bottom margin makes each box take exactly nScaledDistance pixels
				    		// vertically. For example, a height of 40 and a distance of 60 give a
				    		// 20 px gap. A distance smaller than the height gives a negative
				    		// margin, and the boxes overlap.
				    		params . setMargins ( 0, 0, 0, nScaledDistance - nH);
					        mainLayout.addView ( editBox );
				    	}
					}
			        
			        popUp.setContentView ( mainLayout );
			        popUp.setTouchInterceptor ( customPopUpTouchListener );
			        popUp.setBackgroundDrawable ( new BitmapDrawable() );
			        popUp.showAtLocation ( mainLayout, Gravity.NO_GRAVITY, 0, 0 );
			        popUp.update ( x_Offset, y_Offset, nW , nNumOfEditBox * nScaledDistance + 50, true );
			        
			        mAlpha = 255;
			        isKeyboardUp = false;
    			}
    	});
	}
    

    public void destroyPopUpWindow()
    {
    	Activity myActivity = (Activity)Interface.getContext();
    	// The closed form's hints go at once, on the thread where setHintText adds the next form's.
    	hintList.clear();
    	
    	myActivity.runOnUiThread(
    	    	new Runnable() 
    	    	{ 
    			public void run() 
    			{
	    			// The null guard makes repeated or late calls do nothing.
	    			if ( popUp != null )
	    			{
	    				popUp.dismiss();
	    				popUp = null;
	    			}
	    			// The closed form's boxes and ids go with it.
	    			boxList.clear();
	    			m_currentNewBoxId = 0;
    			}
    		});
    }
    
    /**
     * Being static, this can be called on pause without a KeyboardMultiple instance.
     */
    public static void destroyPopUpWindowForPause()
    {
    	Activity myActivity = (Activity)Interface.getContext();
    	
    	myActivity.runOnUiThread(
    	    	new Runnable() 
    	    	{ 
    			public void run() 
    			{
	    			if ( popUp != null )
	    			{
	    				popUp.dismiss();
	    				popUp = null;
	    			}
    			}
    		});
    }


	public void setTextboxBounds ( final int X, final int Y, final int Width, final int Height, final float fAngleDegrees, final float fScale ) 
    {
        Activity myActivity = (Activity)Interface.getContext();
        
        // update geometry
        myActivity.runOnUiThread(
        	new Runnable() 
        	{ 
		    	public void run() 
		    	{
		    		if ( popUp != null )
		    		{
		    	        float fRatioW = ( ( float ) Util.mWidth  / Util.mWidthScale  ) * 0.99f;
		    	        float fRatioH = ( ( float ) Util.mHeight / Util.mHeightScale ) * 0.99f;
		    	        
		    	        float fW = Width;
		    	        float fH = Height;
		    	        
		    	        fW		*= fRatioW;
		    	        fH		*= fRatioH;
		    	        
		    	        int nW	= ( int ) fW;
		    	        int nH	= ( int ) fH;
		    	        
				        float fX = X;
				        float fY = Y;
				        
				        fX *= fRatioW;
				        fY *= fRatioH;
				        
		    	        x_Offset	= ( int ) fX;
		    	        y_Offset	= ( int ) fY;
		    	        
		    	        m_fW		= fW ;
		    	        m_fH		= fH ;

		    	        // The boxes and the popup take the new bounds as createPopUpWindow gives them,
		    	        // so a touch is tested where the boxes are drawn.
		    	        for ( MultipleInputBox ib : boxList )
		    	        {
		    	        	ib.editBox.setWidth ( nW );
		    	        	ib.editBox.setHeight ( nH );
		    	        	( ( LinearLayout.LayoutParams ) ib.editBox.getLayoutParams() ).setMargins ( 0, 0, 0, m_nScaledDistance - nH );
		    	        }
		    	        popUp.update ( x_Offset, y_Offset, nW , boxList.size() * m_nScaledDistance + 50, true );
		    		}
		    	}
        	});
    }


	/**
	 * set the contents of the box at the given index with the given string.
	 * @param index the index of the textbox
	 * @param str the string to be set in the textbox
	 */
	public void setTextboxString ( final int index, final String str ) 
	{
		Activity myActivity = (Activity)Interface.getContext();
		
      	myActivity.runOnUiThread(
      			new Runnable() { 
      				public void run() 
      				{
	    	        	// index must be within 0..size-1; ArrayList.get throws otherwise, before
	    	        	// the null check is reached.
	    	        	MultipleInputBox ib = boxList.get ( index );
	    	        	if ( ib != null && ib.editBox != null )
	    	        	{
		    				editStr = str;
		    				// This gives black text at the current alpha. textColor remembers the
		    				// RGB so setTextboxAlpha can reapply it.
		    				ib.editBox.setTextColor(   mAlpha << 24 | 0 );
		    				textColor = 0;
	
		    				ib.editBox.setText ( editStr );
	    	        	}
      				}
				});
	}

	
	/**
	 * set the contents of the box at the given index with the given placeholder string.
	 * @param index the index of the textbox
	 * @param str the string to be set in the textbox
	 */
	public void setTextboxPlaceholderString ( final int index, final String str ) 
	{
		Activity myActivity = (Activity)Interface.getContext();
		
	   	myActivity.runOnUiThread(
	   			new Runnable() { 
	   				public void run() 
	   				{
	   					MultipleInputBox ib = boxList.get ( index );
	    	        	if ( ib != null && ib.editBox != null )
	    	        	{
	   						editPlaceHolderStr = str;
	   						// Placeholder text is shown as grey text, not as an Android hint, and
	   						// it replaces the box contents.
	   						ib.editBox.setTextColor ( ( mAlpha << 24 ) | 0xA0A0A0 );
	   						
			    			textColor =  0xA0A0A0;
	
			    			ib.editBox.setText ( editPlaceHolderStr );
	    	        	}
	   				}
	   			});
	}

    
	/**
	 * set the alpha value(transparency) of all boxes.
	 * @param nAlpha the int value of alpha
	 */
    public void setTextboxAlpha ( final int nAlpha ) 
    {
    	Activity myActivity = (Activity)Interface . getContext();

		myActivity . runOnUiThread(
			new Runnable() 
        	{ 
    			public void run() 
    			{
    	        	int size = boxList.size();
    	        	int nColor = textColor;
    	        	
    				// textColor holds only the RGB part, so alpha must be 0..255 to fit the top
    				// byte. For example, alpha 128 with the placeholder grey gives 0x80A0A0A0.
    				nColor |= nAlpha<<24;
    				mAlpha = nAlpha;
    				
    	        	for (int i=0;i<size;i++)
    	        	{
    	            	MultipleInputBox ib = boxList.get ( i );
    	            	if ( ib != null && ib.editBox != null )  ib . editBox . setTextColor ( nColor );
	        		}
        		}
        	});
    }

    
	/**
	 * get the text in the textbox at the given index.
	 * @param index the index of the textbox
	 * @return the string in the textbox
	 */
    public String getTextboxString ( final int index ) 
    {
		// This reads the text saved in MultipleInputBox.editStr, which is copied only on Done, Back or
		// when a touch lands outside that box. It does not read the live EditText.
		String str = "";

		MultipleInputBox ib = boxList.get ( index );
		if ( ib != null && ib.editBox != null ) {
			str = ib.editStr;
		}
    	return str;
			}
    

    public boolean isKeyboardUp ( ) { return isKeyboardUp; }
    
    
    public void setTextBoxAlignTextLeft ( final int index )
    {
    	Activity myActivity = (Activity)Interface . getContext();

    	myActivity . runOnUiThread ( 
    			new Runnable()
				{
    				public void run()
    				{	
    	        		MultipleInputBox ib = boxList.get ( index );
    	        		if ( ib != null && ib.editBox != null ) 
    	        		{
    						gravityType = Gravity.LEFT | Gravity.TOP;
    	        			ib.editBox.setGravity ( gravityType );
    	        		}
    				}
				}
		);
    }   
    

    public void setTextBoxAlignTextRight ( final int index )
    {
    	Activity myActivity = (Activity)Interface . getContext();
    	
		myActivity . runOnUiThread ( 
    			new Runnable()
				{
    				public void run()
    				{	
    	        		MultipleInputBox ib = boxList.get ( index );
    	        		if ( ib != null && ib.editBox != null ) 
    	        		{
    						gravityType = Gravity.RIGHT | Gravity.TOP;
    						ib.editBox.setGravity ( gravityType );
    	        		}
    				}
				}
		);
    }
    
 
    
    public void setTextBoxAlignTextCenter ( final int index ) 
    {
    	Activity myActivity = (Activity)Interface . getContext();
    	
		myActivity . runOnUiThread ( 
    			new Runnable()
				{
    				public void run()
    				{	
    	        		MultipleInputBox ib = boxList.get ( index );
    	        		if ( ib != null && ib.editBox != null ) 
    	        		{
    						gravityType = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    						ib.editBox.setGravity ( gravityType );
    	        		}
	    			}
    			}
    	);
    }
    
    
    
    public void setSecureText ( final int index )
    {
    	Activity myActivity = (Activity)Interface . getContext();

		myActivity . runOnUiThread(
        	new Runnable() { 
    			public void run() 
    			{
    	        	MultipleInputBox ib = boxList.get ( index );
    	        	if ( ib != null && ib.editBox != null )
    	        	{
    	                // Switching to password input masks the characters of this box only.
    	                ib.editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	        	}
    	    	}
        	});
    }
    
    
    /**
	 * show a system message box with the given title and message.
	 * @param title the string of title in the message box.
	 * @param msg the string of message in the message box.
	 */
    public void showSystemMessage ( final String title, final String msg ) 
    {
    	final Activity activity = (Activity)Interface . getContext();
    	
    	activity . runOnUiThread (
        	new Runnable() {
        		public void run() 
    			{
		    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    		builder . setMessage(msg)
		    			.setTitle(title)
	    			   	.setCancelable(false)
	    			   	.setPositiveButton("OK",
		    	            new DialogInterface.OnClickListener() 
	    			        {
								public void onClick ( DialogInterface dialog, int id )
								{
								     dialog . cancel();
								}
	    			       });
	
	    		AlertDialog alert = builder . create ( );
	    		alert . show ( );
    			}
        	}
        );
    }
 
    
    /**
     * This pairs a box with the text last saved from it.
     */
    class MultipleInputBox 
    {
    	public EditText editBox;
    	public String editStr;
    }
       
    /**
     * These are static so the static touch listener and static methods can reach them.
     * destroyPopUpWindow clears them.
     */
    static ArrayList<MultipleInputBox> boxList = new ArrayList<MultipleInputBox>();
    static ArrayList<String> hintList = new ArrayList<String>();
    
    private static LinearLayout mainLayout = null; 
    public static PopupWindow popUp = null;
    private static int x_Offset			= 0;
    private static int y_Offset			= 0;
	private static String editStr		= "";
	private static String editPlaceHolderStr		= "";
	private static boolean isKeyboardUp	= false;
    private static int mAlpha			= 255;
    private static String textBefore	= null;
    private static int textColor		= 0;
    private static int gravityType		= 0;
    private static int backgroundType	= 1;
    private static float m_fAngleDegrees;
    private static float m_fScale;
    private static float m_fW; 
    private static float m_fH;
    public static boolean restorePopup = false;
    private static Drawable originalDrawable = null;

    private static int  m_currentActiveBoxId	= -1;
    private static int  m_currentNewBoxId		= 0;
    private static int  m_nScaledDistance		= 0;
	
    static View.OnTouchListener customPopUpTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch ( View view, MotionEvent event )
		{ 
			int size = boxList.size();
			for ( int i = 0; i < size; ++i ) 
			{
		        MultipleInputBox mib = boxList.get ( i );
	        	if ( mib != null && mib.editBox != null )
				{
					// getLeft/getTop are relative to the layout, while getRawX/Y are screen
					// coordinates. So the box rectangle is shifted by the popup offset set in
					// createPopUpWindow or setTextboxBounds.
					Rect textfield =  new Rect ( x_Offset + mib . editBox . getLeft(), y_Offset + mib . editBox . getTop(), x_Offset + mib . editBox . getRight(), y_Offset + mib . editBox . getBottom() );

					if ( textfield . contains ( ( int ) event . getRawX() , ( int ) event . getRawY() ) )
					{
						// Editing starts only when the boxes are fully opaque. A faded box still
						// passes the touch through but does not raise the keyboard.
						// Only a touch's first event starts editing.
						if ( mAlpha == 255 && event.getActionMasked() == MotionEvent.ACTION_DOWN )
						{
		                  	popUp.setFocusable ( true ) ;
		                  	mib . editBox . setCursorVisible ( true ) ; 
			         
							isKeyboardUp = true;
							popUp.update();

							VelviviaLib . KeyboardMultipleExecuteOnStartEditingCallback();

							// This stores the list index, while createEditBox stores the view id;
							// the two match only while ids start at 0 and each box's id equals its
							// position in boxList.
							m_currentActiveBoxId = i;
						}
	
						// a box was hit: let the touch reach it
						return false;
					}
					else
					{
						// not hit
						mib . editStr = mib . editBox . getText ( ) . toString ( );
						mib . editBox . setCursorVisible ( false ) ;
					}
	            	
				}
			}

			// no box hit: end editing, once per touch
			if ( event.getActionMasked() != MotionEvent.ACTION_DOWN )
				return true;
            popUp.setFocusable ( false ) ;

        	// With a placeholder set, the text colour goes back to grey for later alpha changes.
        	if ( "".equals ( KeyboardMultiple.editPlaceHolderStr ) )
        	{
        		textColor = 0;
        	}
        	else
        	{
        		editStr = "";
        	
	        	textColor =  0xA0A0A0;
        	}

        		size = boxList.size();
        		for (int i=0;i<size;i++)
        		{
		        	EditText t = boxList . get ( i ) . editBox;
		        	if ( t != null )
		        	{
		        		t . setCursorVisible ( false  );
		        	}
        		}
	            	
				isKeyboardUp = false;
				popUp.update ( );

				VelviviaLib . KeyboardMultipleExecuteOnEndEditingCallback();
				
				Util . resumeSoftkeys();
                 
			    // Consuming the touch keeps it from reaching the boxes once editing has ended.
			    return true;
		}
	};
	
}
