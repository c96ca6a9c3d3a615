/*
 * Base for server callbacks, holding a JSON payload and a success flag (true by default);
 * onComplete clears Server's network-down flag, so overrides call super.
 */
package com.taldevik.ace;

import org.json.JSONObject;

abstract class AceCallBackInterface
{
	protected JSONObject mJSON;
	protected boolean mSuccess;
	
	public AceCallBackInterface()
	{
		mJSON = null;
		mSuccess = true;
	}
	
	public void onComplete()
	{
		Server server = Server.getInstance();
		server.setIsNetworkDown(false);
	}
	
	public void setJSON(JSONObject json)
	{
		mJSON = json;
	}
	
	public void setSuccess(boolean trueOrFalse)
	{
		mSuccess = trueOrFalse;
	}
}
