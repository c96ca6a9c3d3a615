/*
 * A plain RelativeLayout with only a context constructor.
 */
package com.taldevik.ace;

import android.content.Context;
import android.widget.RelativeLayout;

public class LoadingView extends RelativeLayout {
	
	public LoadingView(Context ctx) {
		super(ctx);
	}
}
