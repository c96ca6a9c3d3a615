/*
 * ImageView base class for image-load callbacks: setBitmap stores the result, and onComplete logs
 * when no image arrived and, in every case, marks the network as up.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

abstract class ImageCallBackInterface extends ImageView {
	
    Bitmap mImage = null;
    Context mContext = null;
    
	public ImageCallBackInterface(Context ctx) {
		super(ctx);
	    mContext = ctx;
	}
	
	public void onComplete() {
		
        if (mImage == null)
        	Log.d("blackjack", "ImageCallBackInterface::onComplete - Image not found");
        
        Server.getInstance().setIsNetworkDown(false);
	}
    
    public void setBitmap(Bitmap image) {mImage = image;}
}
