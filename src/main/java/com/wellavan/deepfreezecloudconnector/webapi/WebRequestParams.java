/*
 * Holds the settings for one request: URL, body, content type, headers, method and a recursive
 * flag, all filled through the same setters the constructors call. The method defaults to POST,
 * and the body and content type default to empty strings. WebApiHelper reads these fields to build
 * the connection, and AsyncWebRequest rewrites the URL and body between calls.
 */
package com.wellavan.deepfreezecloudconnector.webapi;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;

import java.util.HashMap;

public class WebRequestParams {

	public enum WebMethod {
		GET, POST
	};

	private String mURL = "";
	private String mEntityData = "";
	private String mContentType = "";
	private WebMethod meWebMethod = WebMethod.POST;
	/**
	 * getHeaders returns null until AddHeaders has been called at least once.
	 */
	private HashMap<String, String> mHeaders = null;
	/**
	 * AsyncWebRequest reads this flag to decide whether to page a GetComputers request.
	 */
	private boolean mbRecursive = false;

	public WebRequestParams(final String rootURL, final String path) {

		setURL(rootURL, path);
	}

	public WebRequestParams(final String rootURL, final String path,
			final String contentType, final String entityData) {
		setURL(rootURL, path);
		setEntityData(entityData, contentType);
	}

	public WebRequestParams(final String rootURL, final String path,
			final String contentType, final String entityData,
			final boolean recursive) {
		setURL(rootURL, path);
		setEntityData(entityData, contentType);
		setRecursive(recursive);
	}

	public WebRequestParams(final String rootURL, final String path,
			final HashMap<String, String> headers) {
		setURL(rootURL, path);
		AddHeaders(headers);
	}

	public WebRequestParams(final String rootURL, final String path,
			final HashMap<String, String> headers, final boolean recursive) {
		setURL(rootURL, path);
		AddHeaders(headers);
		setRecursive(recursive);
	}

	void setURL(final String rootURL, final String path) {
		if (rootURL.equalsIgnoreCase("") || path.equalsIgnoreCase("/Api/GetApiUrl")) {
			mURL = String.format("%s%s", rootURL, path);
		} else {
			mURL = String.format("%s%s%s", rootURL, DeepFreezeUtils.getSelectedLocale(),
					path);
		}
	}

	public String getURL() {
		return mURL;
	}

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(final String contentType) {
		mContentType = contentType;
	}

	/**
	 * The map is created on first use and then merged into, so a duplicate key takes the newer
	 * value.
	 */
	public void AddHeaders(final HashMap<String, String> headers) {
		if (mHeaders == null) {
			mHeaders = new HashMap<String, String>();
		}
		mHeaders.putAll(headers);
	}

	public HashMap<String, String> getHeaders() {
		return mHeaders;
	}

	public String getEntityData() {
		return mEntityData;
	}

	public void setEntityData(final String entityData) {
		mEntityData = entityData;
	}

	public void setEntityData(final String entityData, final String contentType) {
		mEntityData = entityData;
		setContentType(contentType);
	}

	public WebMethod getWebMethod() {
		return meWebMethod;
	}

	public void setWebMethod(final WebMethod webMethod) {
		this.meWebMethod = webMethod;
	}

	public boolean isRecursive() {
		return mbRecursive;
	}

	public void setRecursive(final boolean bRecursive) {
		mbRecursive = bRecursive;
	}

}
