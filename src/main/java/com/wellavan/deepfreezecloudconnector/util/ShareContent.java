/*
 * Wraps a plain-text ACTION_SEND intent in a chooser titled with the app name, carrying that name
 * as the subject and a recommendation text as the body.
 */
package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.content.Intent;

import com.wellavan.deepfreezecloudconnector.R;

/**
 * Builds a plain-text share intent that recommends the app with a link to its store page.
 */
public class ShareContent {

	private Context mContext;

	public ShareContent(Context context) {
		mContext = context;
	}

	public Intent getIntentToShare() {
		String appName = mContext.getString(R.string.app_name);
		// The link is built from the running package name, so it follows whatever package id the
		// app runs under.
		String storeLink = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		// share_app_text is formatted with two arguments: the app name first, then the store link.
		shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_app_text, appName, storeLink));
		return Intent.createChooser(shareIntent, appName);
	}
}
