package com.wellavan.deepfreezecloudconnector.webapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request URL: root + locale + API, except for GetApiUrl and an empty root. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestParamsTest {

	@Test
	public void urlGetsTheLocaleExceptForGetApiUrlAndAnEmptyRoot() {
		assertEquals("http://127.0.0.1:8089/api/en/GetComputers",
				new WebRequestParams("http://127.0.0.1:8089/api/", "/GetComputers").getURL());
		assertEquals("https://portal.example/Api/GetApiUrl",
				new WebRequestParams("https://portal.example", "/Api/GetApiUrl").getURL());
		WebRequestParams second = new WebRequestParams("", "/GetSiteList");
		assertEquals("/GetSiteList", second.getURL());
		// the second request of a pair gets the API URL the first one returned
		second.setURL("http://127.0.0.1:8089/api/", second.getURL());
		assertEquals("http://127.0.0.1:8089/api/en/GetSiteList", second.getURL());
	}
}
