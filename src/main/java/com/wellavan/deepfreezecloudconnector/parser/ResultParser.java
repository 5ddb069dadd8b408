/*
 * Picks the JSON or XML parser from the response type, runs it on the response text and returns
 * its Result. A new parser is made on each call, and a null type returns null without parsing.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class ResultParser {
	
	public enum Responsetype {
		Json,
		Xml
	}
	
	private Context mContext;
	
	public ResultParser(Context context) {
		mContext = context;
	}
	
	public Result parseResponse(String strResponse, Responsetype responseType) 
						throws XmlPullParserException, IOException, JSONException {
		Result result = null;

		if (responseType == Responsetype.Json) {
			// Only the JSON parser receives the Context, which it needs to pass values on to
			// SecurityMgr.
			JsonResultParser jsonResultParser = new JsonResultParser(mContext);
			jsonResultParser.parseJson(strResponse);
			result = jsonResultParser.getResult();
		} else if (responseType == Responsetype.Xml) {
			XmlResultParser xmlResultParser = new XmlResultParser();
			xmlResultParser.parseXml(strResponse);
			result = xmlResultParser.getResult();
		}
		
		return result;
	}
	
}
