/*
 * Runs tables of Deep Freeze status bit sets against DFStatusHelper's display text and status
 * image. The hex form of each bit set is used as the assertion message, so a failure names its
 * case.
 */
package com.wellavan.deepfreezecloudconnector.util;

import static org.junit.Assert.assertEquals;

import com.wellavan.deepfreezecloudconnector.R;

import org.junit.Test;

/** The DF status bits to the text and icon a computer row shows. */
public class DFStatusHelperTest {

	@Test
	public void displayStatusFollowsThePriorityOfTheStatusBits() {
		// Where several bits are set, the case order shows the priority. 0x5000002 has both the
		// 0x1000000 and 0x4000000 bits, yet gives "Maintenance Mode". 0x8000002 and 0x2000002 both
		// give "Thawed and Locked".
		Object[][] cases = {
				{0x1L, "Frozen"}, {0x2000001L, "Frozen and Locked"}, {0x2L, "Thawed"},
				{0x5000002L, "Maintenance Mode"}, {0xC000002L, "Thawed License expired"},
				{0x8000002L, "Thawed and Locked"}, {0x2000002L, "Thawed and Locked"},
				{0x502L, "Thawed Period"}, {0x302L, "Applying Windows Update"}, {0x202L, "Applying Batch File"},
				{0x10L, "Seed"}, {0x8L, "Unknown"}};
		for (Object[] c : cases) {
			assertEquals(Long.toHexString((Long) c[0]), c[1], DFStatusHelper.getDeepFreezeDisplayStatus((Long) c[0]));
		}
	}

	@Test
	public void statusImageFollowsTheStatusBits() {
		// -1 is the expected image for a frozen-and-locked set. The two Windows-update cases have
		// different bits (0x200002 and 0x302) but the same drawable.
		long[][] cases = {
				{0x2000001L, -1}, {0x2L, R.drawable.df_status_thawed},
				{0x200002L, R.drawable.df_status_win_update}, {0x302L, R.drawable.df_status_win_update},
				{0x202L, R.drawable.df_status_batch_file}, {0x8000102L, R.drawable.df_status_thawed_locked}};
		for (long[] c : cases) {
			assertEquals(Long.toHexString(c[0]), c[1], DFStatusHelper.getStatusImage(c[0]));
		}
	}
}
