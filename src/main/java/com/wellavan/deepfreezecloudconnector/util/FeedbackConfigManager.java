package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;
import com.wellavan.deepfreezecloudconnector.R;

/**
 * Configures the feedback forum from the string resources uservoice_site and uservoice_forum_id.
 */
public class FeedbackConfigManager {

	private static final String TAG = "FeedbackConfigManager";

	/**
	 * Returns true once the forum is configured; false when the site is not set or the
	 * configuration fails, in which case the forum must not be opened.
	 */
	public static boolean init(Context context) {
		try {
			String site = context.getString(R.string.uservoice_site);
			if (TextUtils.isEmpty(site)) {
				return false;
			}
			Config config = new Config(site);
			config.setForumId(Integer.parseInt(context.getString(R.string.uservoice_forum_id).trim()));
			UserVoice.init(config, context);
			return true;
		} catch (Exception e) {
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}
		return false;
	}
}
