/*
 * Value holder for one activity entry: a character ID with an activity type and value, readable
 * through getters or as JSON.
 */
package com.taldevik.ace;

import org.json.JSONException;
import org.json.JSONObject;

public class AceActivity
{
	private String mCharacterID;
	private String mActivityType;
	private String mActivityValue;
	
	public AceActivity(String characterID, String activityType, String activityValue)
	{
		mCharacterID = characterID;
		mActivityType = activityType;
		mActivityValue = activityValue;
	}
	
	public String getCharacterID()
	{
		return mCharacterID;
	}
	
	public String getActivityType()
	{
		return mActivityType;
	}

	public String getActivityValue()
	{
		return mActivityValue;
	}

	/**
	 * A JSONException is only printed; the object is still returned with the keys put before it.
	 */
	public JSONObject toJSON()
	{
		JSONObject ret = new JSONObject();
		try
		{
			ret.put("character_id", mCharacterID);
			ret.put("activity_type", mActivityType);
			ret.put("activity_value", mActivityValue);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return ret;
	}
}
