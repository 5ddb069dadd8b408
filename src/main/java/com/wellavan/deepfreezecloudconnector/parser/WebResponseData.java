/*
 * Base type for every item in a parsed reply list: parse fills an instance from one JSON object,
 * and toJson turns it back into JSON text.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebResponseData {
	
	public abstract void parse(JSONObject jsonObject) throws JSONException;
	
	public abstract String toJson() throws JSONException;
		
}
