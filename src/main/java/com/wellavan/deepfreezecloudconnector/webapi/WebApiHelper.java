/*
 * Sends a request described by WebRequestParams through HttpURLConnection or HttpsURLConnection,
 * picked by the URL scheme, and wraps the reply in a WebResponseResult. Both transports use a 60 s
 * connect and 45 s read timeout, always write the entity data as a POST body, accept only 200, 201
 * or 202, and throw IOException for other statuses. A GET-typed request expects a JSON object
 * whose Url field is stored with the WEBAPIURL id. A POST-typed one also sends the headers, and
 * its body is parsed into the result. Params can be swapped between calls, so one helper serves a
 * chain of requests.
 */
package com.wellavan.deepfreezecloudconnector.webapi;

import android.content.Context;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class WebApiHelper {

	private Context mContext;
	private WebRequestParams mParams;

	public WebApiHelper(Context context, WebRequestParams params) {
		mParams = params;
		mContext = context;
	}

	public WebRequestParams getWebRequestParams() {
		return mParams;
	}

	/**
	 * The next InvokeWebMethod call reads these params; AsyncWebRequest relies on this for
	 * follow-up requests.
	 */
	public void setWebRequestParams(WebRequestParams params) {
		mParams = params;
	}

	public String GetWebApiUrl() {
		return "";
	}

	public WebResponseResult InvokeWebMethod() throws IOException,
			XmlPullParserException, JSONException {

		// A scheme of "https" in any case uses the HTTPS path; any other scheme, such as "http",
		// uses the plain one. A malformed URL throws MalformedURLException, which is an
		// IOException.
		String protocol = new URL(mParams.getURL()).getProtocol();

		WebResponseResult result = null;

		DeepFreezeLogger.LogE("DMA","URL: "+mParams.getURL());
		
		if (protocol.equalsIgnoreCase("https")) {
			result = InvokeWebMethodHTTPS();
		} else {
			result = InvokeWebMethodHTTP();
		}
		return result;
	}

	private WebResponseResult InvokeWebMethodHTTP() throws IOException,
			XmlPullParserException, JSONException {

		HttpURLConnection urlConnection = null;
		WebResponseResult result = new WebResponseResult(mContext);

		URL url = new URL(mParams.getURL());
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setReadTimeout(45000);
		urlConnection.setConnectTimeout(60000);

		// A GET-typed request still goes out as a POST with the entity data as its body, and no
		// custom headers are set in this branch.
		if (mParams.getWebMethod() == WebRequestParams.WebMethod.GET) {

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();

			OutputStreamWriter out = new OutputStreamWriter(
					urlConnection.getOutputStream());
			out.write(mParams.getEntityData());
			out.close();

			int statusCode = urlConnection.getResponseCode();

			// Only 200, 201 and 202 count as success; a 204 or 404, for example, reaches the else
			// branch.
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_CREATED) {
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());

				String response = convertInputStreamToString(in);

				// getString throws JSONException when the Url key is missing, and AsyncWebRequest
				// turns that into an error result.
				JSONObject jObject = new JSONObject(response);
				result.setWebApiUrl(jObject.getString("Url"), WebResponseResult.EResult.WEBAPIURL);
			} else {
				throw new IOException();
			}
		} else if (mParams.getWebMethod() == WebRequestParams.WebMethod.POST) {

			// Request properties must be set before connect(), which is why the headers are
			// applied first.
			for (Map.Entry<String, String> entry : mParams.getHeaders()
					.entrySet()) {
				urlConnection
						.setRequestProperty(entry.getKey(), entry.getValue());
			}

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();

			OutputStreamWriter out = new OutputStreamWriter(
					urlConnection.getOutputStream());
			out.write(mParams.getEntityData());
			out.close();

			int statusCode = urlConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_CREATED) {
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				String data = convertInputStreamToString(in);
				// The OK id set here is recomputed by setResult from the parsed response code, so
				// the final id can still be ERROR.
				result.setWebApiUrl(mParams.getURL(), WebResponseResult.EResult.OK);
				result.setResult(data);
			} else {
				throw new IOException();
			}
		}
		return result;
	}

	private WebResponseResult InvokeWebMethodHTTPS() throws IOException,
			XmlPullParserException, JSONException {

		HttpsURLConnection urlConnection = null;
		WebResponseResult result = new WebResponseResult(mContext);

		URL url = new URL(mParams.getURL());
		urlConnection = (HttpsURLConnection) url.openConnection();

		urlConnection.setReadTimeout(45000);
		urlConnection.setConnectTimeout(60000);

		if (mParams.getWebMethod() == WebRequestParams.WebMethod.GET) {

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");

			// There is no explicit connect() here; getOutputStream opens the connection itself.
			OutputStreamWriter out = new OutputStreamWriter(
					urlConnection.getOutputStream());
			out.write(mParams.getEntityData());
			out.close();

			int iresult = urlConnection.getResponseCode();

			if (iresult == HttpURLConnection.HTTP_OK || iresult == HttpURLConnection.HTTP_ACCEPTED || iresult == HttpURLConnection.HTTP_CREATED) {

				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());

				String response = convertInputStreamToString(in);

				JSONObject jObject = new JSONObject(response);

				result.setWebApiUrl(jObject.getString("Url"), WebResponseResult.EResult.WEBAPIURL);
			} else {
				throw new IOException();
			}
		} else if (mParams.getWebMethod() == WebRequestParams.WebMethod.POST) {

			for (Map.Entry<String, String> entry : mParams.getHeaders()
					.entrySet()) {
				urlConnection
						.setRequestProperty(entry.getKey(), entry.getValue());
			}

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();

			OutputStreamWriter out = new OutputStreamWriter(
					urlConnection.getOutputStream());
			out.write(mParams.getEntityData());
			out.close();

			int iresult = urlConnection.getResponseCode();
			if (iresult == HttpURLConnection.HTTP_OK || iresult == HttpURLConnection.HTTP_ACCEPTED || iresult == HttpURLConnection.HTTP_CREATED) {
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				String data = convertInputStreamToString(in);

				result.setWebApiUrl(mParams.getURL(), WebResponseResult.EResult.OK);
				result.setResult(data);
			} else {
				throw new IOException();
			}
		}

		return result;
	}

	/**
	 * Joins all lines with their line breaks removed, turns each \" into ", then strips one pair
	 * of enclosing quotes so a JSON object sent as a quoted string becomes parseable. Example:
	 * "{\"Url\":\"x\"}" becomes "{"Url":"x"}" and then {"Url":"x"}.
	 */
	private String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";

		while ((line = bufferedReader.readLine()) != null)
			result += line;

		if (result.contains("\\\"")) {
			result = result.replace("\\\"", "\"");
		}

		if (result.charAt(0) == '"'
				&& result.charAt(result.length() - 1) == '"') {
			result = result.substring(1, result.length() - 1);
		}

		if (null != inputStream)
			inputStream.close();
		return result;
	}

}
