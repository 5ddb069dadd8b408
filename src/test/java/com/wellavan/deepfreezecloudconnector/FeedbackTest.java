/*
 * Checks that the Feedback entry in the home's side panel starts an ACTION_VIEW intent whose host
 * is the uservoice_site string.
 */
package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feedback in the panel opens the feedback forum. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackEntryOpensTheForum() throws Exception {
		Console.reset();
		Console.signIn(RuntimeEnvironment.getApplication());
		ManageComputerHome home = Robolectric.buildActivity(ManageComputerHome.class).setup().get();
		// android.R.id.home is the action bar's home button; clicking it opens the panel that
		// holds layoutFeedback.
		shadowOf(home).clickMenuItem(android.R.id.home);
		home.findViewById(R.id.layoutFeedback).performClick();

		Intent forum = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals(home.getString(R.string.uservoice_site), forum.getData().getHost());
	}
}
