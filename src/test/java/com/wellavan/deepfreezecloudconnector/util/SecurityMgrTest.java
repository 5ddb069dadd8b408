/*
 * Checks the saved SecurityMgr state: the sha1 password hash format, the site list round trip
 * through the prefs with the selected site looked up from it, and the unread alert counts and
 * reviewed-alerts flag. Several of these are saved as side effects of JsonResultParser.parseJson,
 * so the tests feed it replies and then read the prefs. The selected site saved under
 * "__SELECTED_SITE__" decides where some values are filed, so the order of saves and parses
 * matters.
 */
package com.wellavan.deepfreezecloudconnector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellavan.deepfreezecloudconnector.parser.JsonResultParser;
import com.wellavan.deepfreezecloudconnector.parser.SiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Rules of the saved credentials, sites and alert counts. */
@RunWith(RobolectricTestRunner.class)
public class SecurityMgrTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns the parser, not its result, because several calls here are made only for what
	 * parsing saves to the prefs.
	 */
	private JsonResultParser parse(String body) throws Exception {
		JsonResultParser parser = new JsonResultParser(context);
		parser.parseJson("{\"WebConsoleResponse\":{\"Result\":{\"Code\":\"OK\"}," + body + "}}");
		return parser;
	}

	@Test
	public void sha1HashesUtf16LittleEndianAsFortyUpperHexDigits() throws Exception {
		// this digest starts with a zero nibble
		assertEquals("0CE85292A396C957E4205BCE0F6A82451A1FBA1B", SecurityMgr.sha1("pw25"));
	}

	@Test
	public void siteListRoundTripAndSelectedSite() throws Exception {
		SecurityMgr.saveToPrefsSiteInfos(context, parse("\"SiteList\":["
				+ "{\"SiteID\":\"S1\",\"SiteName\":\"Main\",\"IsDefaultSite\":true,\"SiteType\":0,\"Version\":\"8.6.1\"},"
				+ "{\"SiteID\":\"S2\",\"SiteName\":\"Branch\",\"SiteType\":1,\"IsNewEntSite\":true,\"Version\":\"8.5.0\"}]")
				.getResult().getWebResponseDataList());
		ArrayList<SiteInfo> sites = SecurityMgr.getFromPrefsSiteInfos(context);
		assertEquals(2, sites.size());
		assertEquals("Main", sites.get(0).getSiteName());
		assertTrue(sites.get(0).isDefaultSite());
		SiteInfo branch = sites.get(1);
		assertEquals("S2", branch.getSiteID());
		assertEquals(1, (int) branch.getSiteType());
		assertTrue(branch.isNewEntSite());
		// The site's Version text "8.5.0" is expected to come back as the number 8.5.
		assertEquals(8.5, branch.getVersionNumber(), 0.001);

		// The saved ID "s2" still finds site "S2", so the lookup of the selected site is expected
		// to ignore case. An ID with no saved site gives null.
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", "s2");
		assertEquals("Branch", SecurityMgr.getFromPrefsSiteInfo(context).getSiteName());
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", "S9");
		assertNull(SecurityMgr.getFromPrefsSiteInfo(context));
	}

	@Test
	public void alertCountsAndSiteExpand() throws Exception {
		SecurityMgr.saveToPrefsSiteInfos(context, parse("\"SiteList\":[{\"SiteID\":\"S1\"},{\"SiteID\":\"S2\"}]")
				.getResult().getWebResponseDataList());
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", "S1");
		// Parsing AlertCounts saves each site's count. S2's 100 is shown as "99+".
		parse("\"AlertCounts\":[{\"SiteID\":\"S1\",\"UnreadCount\":5},{\"SiteID\":\"S2\",\"UnreadCount\":100}]");
		assertEquals("5", SecurityMgr.getAlertCount(context, "S1"));
		assertEquals("99+", SecurityMgr.getAlertCount(context, "S2"));
		// The selected site, S1, has 5, yet null gives "99+", so a null site here does not stand
		// for the selected site.
		assertEquals("99+", SecurityMgr.getAlertCount(context, null));
		// another site has unread alerts: the panel opens its site list
		assertTrue(SecurityMgr.needSiteExpand(context));

		// A later reply with only S2 at 0 leaves S2 with no count (null, not "0") and turns off
		// the site-list expand.
		parse("\"AlertCounts\":[{\"SiteID\":\"S2\",\"UnreadCount\":0}]");
		assertNull(SecurityMgr.getAlertCount(context, "S2"));
		assertFalse(SecurityMgr.needSiteExpand(context));
		// Only the null-site value is checked after this call, and it reads "7".
		SecurityMgr.updateAlertCount(context, 7);
		assertEquals("7", SecurityMgr.getAlertCount(context, null));

		// whether reviewed alerts remain, as GetAlerts tells it, is kept for the selected site only
		parse("\"Alerts\":[],\"IsReviewedAlertsRemains\":false");
		// The selected site is changed between the two GetAlerts parses, so each flag is filed
		// under the site selected at its parse: false for S1, true for S2.
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", "S2");
		parse("\"Alerts\":[],\"IsReviewedAlertsRemains\":true");
		assertFalse(SecurityMgr.getReviewedAlertsRemains(context, "S1"));
		assertTrue(SecurityMgr.getReviewedAlertsRemains(context, "S2"));
	}
}
