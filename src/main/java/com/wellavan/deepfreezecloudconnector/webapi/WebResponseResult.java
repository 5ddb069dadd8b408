/*
 * Carries the outcome of one web call: a parsed Result, a URL and an EResult id. The id starts as
 * ERROR with a placeholder Result. It changes through setWebApiUrl, or through setResult, which
 * parses a body and derives OK or ERROR from its code.
 */
package com.wellavan.deepfreezecloudconnector.webapi;

import android.content.Context;

import com.wellavan.deepfreezecloudconnector.parser.Result;
import com.wellavan.deepfreezecloudconnector.parser.ResultParser;
import com.wellavan.deepfreezecloudconnector.parser.WebResponseData;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class WebResponseResult {

	private Context mContext;
	private Result mResult;
	private String mWebApiUrl;

	public enum EResult {
		OK, ERROR, WEBAPIURL
	}

	private EResult meResult;

	public WebResponseResult(Context context) {
		mContext = context;
		meResult = EResult.ERROR;
		mWebApiUrl = "";
		mResult = new Result("ERROR", "Unknown Error", -1, null);
	}

	public WebResponseResult(Context context, final String status,
			String message, int code) {

		mContext = context;
		mWebApiUrl = "";
		mResult = new Result(status, message, code, null);
		// Only a status of "OK", in any case, yields OK; any other status yields ERROR.
		meResult = status.equalsIgnoreCase("OK") ? EResult.OK : EResult.ERROR;
	}

	public Result getResult() {
		return mResult;
	}

	public void setResult(final String data) throws XmlPullParserException,
			IOException, JSONException {

		ResultParser resultParser = new ResultParser(mContext);

		// A body containing <WebConsoleResponse> is parsed as XML; anything else is parsed as
		// JSON.
		Result result = resultParser
				.parseResponse(
						data,
						(data.contains("<WebConsoleResponse>") ? ResultParser.Responsetype.Xml
								: ResultParser.Responsetype.Json));

		// When the parser returns null, the previous Result and id are kept.
		if (result != null) {
			setResult(result);
		}
	}

	private void setResult(final Result result) {
		mResult = result;
		// The id follows the parsed Result's code, not its status.
		meResult = mResult.getCode().equalsIgnoreCase("OK") ? EResult.OK
				: EResult.ERROR;
	}

	public EResult getResultId() {
		return meResult;
	}

	public ArrayList<WebResponseData> getWebResponseData() {
		// Callers get null when no Result is held.
		if (mResult != null) {
			return mResult.getWebResponseDataList();
		} else {
			return null;
		}
	}

	public void updateWebResponseData(final ArrayList<WebResponseData> list) {
		if (mResult != null) {
			mResult.updateWebResponseDataList(list);
		}
	}

	public String getWebApiUrl() {
		return mWebApiUrl;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Sets the URL and id together and overrides any id derived from parsing.
	 */
	public void setWebApiUrl(final String webApiUrl, final EResult result) {
		meResult = result;
		mWebApiUrl = webApiUrl;
	}

}
