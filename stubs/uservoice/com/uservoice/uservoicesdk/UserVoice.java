/*
 * Stand-in for the UserVoice SDK's UserVoice class, which no registry serves: init keeps the
 * Config, launchForum opens the configured forum's web address in a browser. Not the real SDK.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {

	private static Config sConfig;

	public static void init(Config config, Context context) {
		sConfig = config;
	}

	public static void launchForum(Context context) {
		if (sConfig == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sConfig.getForumUrl()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
