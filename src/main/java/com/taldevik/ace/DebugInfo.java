/*
 * Shows device build properties and the Android ID on a debug screen. Each value is appended to a
 * TextView from the debug_info layout, so whatever text the layout gives a view stays in front of
 * the value as its label. It also passes the context to Ace and MessageInterface, and goes
 * fullscreen on 320 by 480 displays, as the other screens do.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

public class DebugInfo extends Activity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Ace.updateApplicationContextIfNeeded(getApplicationContext());
		MessageInterface.getInstance().setNewContext(this);
    	Display display = getWindowManager().getDefaultDisplay(); 
	   	if (display.getWidth() == 320 && display.getHeight() == 480) 
	   	{
	      	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   	}
		setContentView(R.layout.debug_info);
		
		TextView board = (TextView) findViewById(R.id.board); 
		// append rather than setText keeps the layout's existing text ahead of the value.
		board.append(Build.BOARD);
		
		TextView brand = (TextView) findViewById(R.id.brand); 
		brand.append(Build.BRAND);
		
		TextView cpu_abi = (TextView) findViewById(R.id.cpu_abi); 
		cpu_abi.append(Build.CPU_ABI);
		
		TextView device = (TextView) findViewById(R.id.device); 
		device.append(Build.DEVICE);
		
		TextView ddisplay = (TextView) findViewById(R.id.display); 
		ddisplay.append(Build.DISPLAY);
		
		TextView fingerprint = (TextView) findViewById(R.id.fingerprint); 
		fingerprint.append(Build.FINGERPRINT);
		
		TextView host = (TextView) findViewById(R.id.host); 
		host.append(Build.HOST);
		
		TextView id = (TextView) findViewById(R.id.id); 
		id.append(Build.ID);
		
		TextView manufacturer = (TextView) findViewById(R.id.manufacturer); 
		manufacturer.append(Build.MANUFACTURER);
		
		TextView model = (TextView) findViewById(R.id.model); 
		model.append(Build.MODEL);
		
		TextView product = (TextView) findViewById(R.id.product); 
		product.append(Build.PRODUCT);
		
		TextView tags = (TextView) findViewById(R.id.tags); 
		tags.append(Build.TAGS);
		
		TextView time = (TextView) findViewById(R.id.time); 
		// Build.TIME is a long in milliseconds since the epoch, shown as a raw number.
		time.append(String.valueOf(Build.TIME));
		
		TextView type = (TextView) findViewById(R.id.type); 
		type.append(Build.TYPE);
		
		TextView user = (TextView) findViewById(R.id.user); 
		user.append(Build.USER);
		
		TextView android_id = (TextView) findViewById(R.id.android_id); 
		String android_id_value =  android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The Android ID can be null, and then the view keeps only its layout text.
		if(android_id_value != null)
		{
			android_id.append(android_id_value);
		}
	}
}
