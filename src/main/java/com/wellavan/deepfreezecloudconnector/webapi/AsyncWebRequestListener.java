package com.wellavan.deepfreezecloudconnector.webapi;

/**
 * Interface listener to receive REST result
 * 
 */
public interface AsyncWebRequestListener {
	void onTaskCompleted(WebResponseResult result);
}
