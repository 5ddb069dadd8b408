package com.wellavan.deepfreezecloudconnector;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.wellavan.deepfreezecloudconnector.util.DeepFreezeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A drag moves the content within 0 to the panel width. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySliderTest {

	@Test
	public void slideClampsToThePanelWidth() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ActivitySlider slider = new ActivitySlider(activity);
		int width = DeepFreezeUtils.dpToPixel(activity, 240);

		slider.slide(width + 60, false);
		assertEquals(width, slider.getActivityPositionX());
		// dragging on past the open panel is ignored
		slider.slide(30, true);
		assertEquals(width, slider.getActivityPositionX());
		slider.slide(-100, true);
		assertEquals(width - 100, slider.getActivityPositionX());
		slider.slide(-width, true);
		assertEquals(0, slider.getActivityPositionX());
		// a drag that ends left of the closed position is ignored
		slider.slide(-30, false);
		assertEquals(0, slider.getActivityPositionX());
	}
}
