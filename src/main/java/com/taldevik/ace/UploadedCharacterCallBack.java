/*
 * Completion callback that runs the base completion handling, then writes two debug log lines.
 */
package com.taldevik.ace;

import android.util.Log;

public class UploadedCharacterCallBack extends AceCallBackInterface
{
	public void onComplete()
	{
		super.onComplete();
		Log.d("Ace:UploadedCharacterCallBack", "Connection complete!!!");
		Log.d("Ace:UploadedCallBack", "done uploading character");
	}
}
