/*
 * Opens a full-window WebView with JavaScript and image loading on, and loads the URL from the
 * launching intent's "url" extra. Before that, it refreshes the shared application context and
 * hands this activity to the message interface.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ChipPurchaseActivity extends Activity
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Ace.updateApplicationContextIfNeeded(getApplicationContext());
        
        // tell the message interface about the newest context
        if (MessageInterface.getInstance() != null)
        	MessageInterface.getInstance().setNewContext(this);

        Display display = getWindowManager().getDefaultDisplay(); 
        // Only a 320 by 480 display gets the full-screen flag.
        if(display.getWidth() == 320 && display.getHeight() == 480)
        {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    	
        WebView webview = new WebView(this);

    	WebSettings settings = webview.getSettings();
    	settings.setJavaScriptEnabled(true);
    	
    	// load images automatically, including network images
    	settings.setLoadsImagesAutomatically(true);
    	settings.setBlockNetworkImage(false);
        
        setContentView(webview); 

        // The intent must carry extras, because getExtras returns null otherwise.
        String url = getIntent().getExtras().getString("url"); 

        webview.loadUrl(url);
	}

}
