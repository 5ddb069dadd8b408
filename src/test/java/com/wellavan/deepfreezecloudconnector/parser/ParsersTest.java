/*
 * Feeds JSON and XML replies to the parsers and checks the result code, message and error id, the
 * parsed item lists, the filter lists, and the values the JSON parser also saves to the prefs:
 * user type, the new-DF-action flag and a site's alert count. The saved values stay in the
 * application context across parse calls within a test, which the error case relies on. Parsed
 * items are also copied through a Parcel or their toJson text, and EntityDataParser's Range is
 * paged forward with modifyRange.
 */
package com.wellavan.deepfreezecloudconnector.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;
import com.wellavan.deepfreezecloudconnector.webapi.WebResponseResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

/** Rules of the response parsers and of the Range paging step. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Takes only the members inside WebConsoleResponse and adds the envelope braces itself. A new
	 * parser is made on each call, while anything it saves to the prefs persists.
	 */
	private Result parse(String body) throws Exception {
		JsonResultParser parser = new JsonResultParser(context);
		parser.parseJson("{\"WebConsoleResponse\":{" + body + "}}");
		return parser.getResult();
	}

	@Test
	public void jsonOkThenErrorEnvelope() throws Exception {
		Result ok = parse("\"Result\":{\"Code\":\"OK\",\"Message\":\"\",\"ErrorId\":0},\"UserType\":2,"
				+ "\"SiteList\":[{\"SiteID\":\"S1\",\"SiteName\":\"Main\"}],"
				+ "\"Workstations\":[{\"WID\":\"9\",\"MachineName\":\"LAB-1\"}],"
				+ "\"pageFilterValues\":{\"PolicyList\":[{\"ID\":\"7\",\"PolicyName\":\"Lab\"}],"
				+ "\"GroupList\":[{\"ID\":\"3\",\"GroupName\":\"Staff\"}],\"DFE\":[{\"ID\":\"1\",\"Name\":\"Frozen\"}]}");
		assertEquals("OK", ok.getCode());
		assertEquals(0, (int) ok.getErrorId());
		ArrayList<WebResponseData> data = ok.getWebResponseDataList();
		// SiteList and Workstations items share one data list, sites first, then workstations. The
		// pageFilterValues lists are not in it; they come back from getFilterWebResponse keyed by
		// their JSON names.
		assertEquals(2, data.size());
		assertEquals("S1", ((SiteInfo) data.get(0)).getSiteID());
		assertEquals("LAB-1", ((WorkstationDetails) data.get(1)).getMachineName());
		Map<String, ArrayList<FilterDetails>> filters = ok.getFilterWebResponse();
		// PolicyName, GroupName and Name are all read through getName, whatever the key was in the
		// reply.
		assertEquals("Lab", filters.get("PolicyList").get(0).getName());
		assertEquals("Staff", filters.get("GroupList").get(0).getName());
		assertEquals("Frozen", filters.get("DFE").get(0).getName());
		// The parser saves UserType to the prefs as a side effect of parsing; 2 is the value from
		// the reply above.
		assertEquals(2, SecurityMgr.getFromPrefsInt(context, "__USERTYPE__", 0));
		// Workstations without the flag mean the new DF actions are not supported
		assertFalse(SecurityMgr.getNewDFActionSupported(context));

		// S1 is saved both as the only site and as the selected site, so the error reply below has
		// a site to file its NewAlertCount under.
		SecurityMgr.saveToPrefsSiteInfos(context, new ArrayList<>(data.subList(0, 1)));
		SecurityMgr.saveToPrefs(context, "__SELECTED_SITE__", "S1");
		// "no alerts" still brings the selected site's new alert count
		Result error = parse("\"Result\":{\"Code\":\"ERROR\",\"Message\":\"No alerts\",\"ErrorId\":112},\"NewAlertCount\":4");
		assertEquals("ERROR", error.getCode());
		assertEquals("No alerts", error.getMessage());
		assertEquals(112, (int) error.getErrorId());
		// An error reply gives an empty data list, not null.
		assertTrue(error.getWebResponseDataList().isEmpty());
		assertEquals("4", SecurityMgr.getAlertCount(context, "S1"));
	}

	@Test
	public void parsedItemsSurviveParcelAndJsonRoundTrips() throws Exception {
		ComputerDetails computer = new ComputerDetails();
		// The keys and getters differ: ThawSpaces is read back through getThawedSpace, and
		// AVEStatus's Version through getLatestVersion. AEEStatus is absent from the JSON, and the
		// copy is expected to hold null for it.
		computer.parse(new JSONObject("{\"MachineName\":\"LAB-1\",\"DFStatus\":{\"PID\":\"128\",\"ThawSpaces\":\"D: 4 GB\"},"
				+ "\"AVEStatus\":{\"PID\":\"4\",\"Version\":\"2.4.0\"}}"));
		Parcel parcel = Parcel.obtain();
		computer.writeToParcel(parcel);
		// The write leaves the parcel's position at its end, so it is rewound to 0 before the copy
		// reads it.
		parcel.setDataPosition(0);
		ComputerDetails copy = new ComputerDetails(parcel);
		assertEquals("LAB-1", copy.getMachineName());
		assertEquals("D: 4 GB", copy.getDFStatus().getThawedSpace());
		assertEquals("2.4.0", copy.getAVEStatus().getLatestVersion());
		assertNull(copy.getAEEStatus());

		WorkstationDetails workstation = new WorkstationDetails();
		workstation.parse(new JSONObject("{\"MachineName\":\"LAB-2\",\"Products\":[{\"PID\":\"16\"}]}"));
		parcel = Parcel.obtain();
		workstation.writeToParcel(parcel);
		parcel.setDataPosition(0);
		// installed products are not parcelled: the copy has none
		assertEquals("LAB-2", new JSONObject(new WorkstationDetails(parcel).toJson()).getString("MachineName"));

		AlertInfo alert = new AlertInfo();
		alert.parse(new JSONObject("{\"Id\":\"42\",\"WorkstationName\":\"LAB-1\"}"));
		AlertInfo alertCopy = new AlertInfo();
		// Id goes in as the string "42" and comes back out of toJson and a second parse as the int
		// 42.
		alertCopy.parse(new JSONObject(alert.toJson()));
		assertEquals(42, alertCopy.getId());
	}

	@Test
	public void xmlEnvelopeIsReadFromResultAttributes() throws Exception {
		WebResponseResult result = new WebResponseResult(context);
		// In XML the envelope is read from the attributes of the Result element: Code ERROR maps
		// to EResult.ERROR, and the ErrorId text "63" to 63.
		result.setResult("<WebConsoleResponse><Result Code=\"ERROR\" Message=\"Not found\" ErrorId=\"63\"/></WebConsoleResponse>");
		assertEquals(WebResponseResult.EResult.ERROR, result.getResultId());
		assertEquals("Not found", result.getResult().getMessage());
		assertEquals(63, (int) result.getResult().getErrorId());

		XmlResultParser parser = new XmlResultParser();
		// The root element here is not WebConsoleResponse, so the test expects no result at all,
		// even though a Result element is present.
		parser.parseXml("<Other><Result Code=\"OK\"/></Other>");
		assertEquals(null, parser.getResult());
	}

	@Test
	public void modifyRangeMovesToTheNextPageOnlyWhenThePageCameBackFull() throws Exception {
		EntityDataParser entity = new EntityDataParser();
		// A full page of 10 rows moves "0 - 10" to "10 - 20". A count of 11 returns false and
		// leaves the range as it was.
		entity.parse(new JSONObject("{\"Range\":\"0 - 10\"}"));
		assertTrue(entity.modifyRange(10));
		assertEquals("10 - 20", new JSONObject(entity.toJson()).getString("Range"));
		assertFalse(entity.modifyRange(11));
		assertEquals("10 - 20", new JSONObject(entity.toJson()).getString("Range"));

		// Written as "0-10" without spaces, the range is not moved, and neither is a missing
		// Range. Both return false.
		entity.parse(new JSONObject("{\"Range\":\"0-10\"}"));
		assertFalse(entity.modifyRange(10));
		entity.parse(new JSONObject("{}"));
		assertFalse(entity.modifyRange(10));
	}
}
