/*
 * A FragmentActivity whose lifecycle methods only call through to the superclass.
 * populateParameters does not touch the intent.
 */
package com.velvivia.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class PickFriendsActivity extends FragmentActivity {
   
    PickFriendsActivity Context;

    public static void populateParameters(Intent intent, String id, boolean multiSelect,
            boolean showTitleBar) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
    }


    private void onError(Exception error) {
        // The same offline message is shown whatever the exception.
        Toast toast = Toast.makeText(this, "Error: You are offline!", Toast.LENGTH_SHORT);
        toast.show();
    }

  
    @Override
    protected void onStart() {
        super.onStart();
    }


}
