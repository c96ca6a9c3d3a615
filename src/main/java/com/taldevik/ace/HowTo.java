/*
 * Shows the static how-to layout after registering the activity with the app context and the
 * message interface; it switches to full screen only on an exact 320x480 display.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

public class HowTo extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Ace.updateApplicationContextIfNeeded(getApplicationContext());
    	if (MessageInterface.getInstance() != null)
    		MessageInterface.getInstance().setNewContext(this);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        if( (display.getWidth() == 320) && (display.getHeight() == 480) ){
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        setContentView(R.layout.howto);
    }
}
