/*
 * Parses a web-console XML reply with an XmlPullParser and keeps the Result built from it.
 * parseXml wraps the string in a UTF-8 byte stream and passes it to parseXML. That method creates
 * a Result at each WebConsoleResponse start tag and lets the Result read its own Result element.
 * It publishes the Result through setResult only when the WebConsoleResponse end tag is seen.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResultParser {
	public final String TAG = "XmlResultParser";
	private Result mResult;
	public void parseXml(String xml) throws XmlPullParserException, IOException 
	{
		XmlPullParserFactory pullParserFactory;
		pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();

		InputStream inputStream = new ByteArrayInputStream(xml.getBytes( "UTF-8"));   
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(inputStream, null);
		parseXML(parser);
	}
	private void parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
	{
		int eventType = parser.getEventType();

		Result result = null;
		// Cleared first, so a reply with no closing WebConsoleResponse leaves getResult returning
		// null.
		setResult(null);
		while (eventType != XmlPullParser.END_DOCUMENT) { 
			String xmlTagName =null;
			switch (eventType){
			case XmlPullParser.START_TAG: 
				xmlTagName = parser.getName();
				if(xmlTagName.equalsIgnoreCase("WebConsoleResponse")){
					result = new Result();
				}else if(result != null && xmlTagName.equalsIgnoreCase("Result")){
					result.parseXml(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				String endTagName = parser.getName();
				
				if(endTagName.equalsIgnoreCase("WebConsoleResponse")){
					if(result != null)
						this.setResult(result);
				}
				break;
			}
			eventType = parser.next();
		}
	}

	public Result getResult() {
		return mResult;
	}

	public void setResult(Result mResult) {
		this.mResult = mResult;
	}
}
