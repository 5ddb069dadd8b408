/*
 * Runs one or two web requests off the UI thread and hands the resulting WebResponseResult to a
 * listener on the UI thread. A spinner dialog is built in the constructor, shown before the work
 * unless hideProgressBar was called first, and dismissed when the work ends. doInBackground drives
 * WebApiHelper: with two params, a first call can return a URL that becomes the root of the
 * second, and a recursive GetComputers request keeps reposting with a new range until
 * EntityDataParser.modifyRange returns false. Any exception inside the work is turned into an
 * error result instead of being thrown.
 */
package com.wellavan.deepfreezecloudconnector.webapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.wellavan.deepfreezecloudconnector.R;
import com.wellavan.deepfreezecloudconnector.parser.EntityDataParser;
import com.wellavan.deepfreezecloudconnector.util.DeepFreezeLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AsyncWebRequest extends
		AsyncTask<WebRequestParams, Integer, WebResponseResult> {

	private final String TAG = "AsyncWebRequest";

	private Context mContext;
	private AsyncWebRequestListener mOnTaskCompleteListener;
	ProgressDialog mProgressDialog;

	public AsyncWebRequest(Context context) {
		mContext = context;
		String progressDialogMessage = String.format("%s ...",
				mContext.getResources().getString(R.string.progress_dialog_message));
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(progressDialogMessage);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMax(100);
		mProgressDialog.setIndeterminate(false);
		// This later call overrides the true set above, so the user cannot cancel the dialog; it
		// only closes in onPostExecute.
		mProgressDialog.setCancelable(false);
	}

	public void setOnTaskCompleteListener(
			AsyncWebRequestListener onTaskCompleteListener) {
		this.mOnTaskCompleteListener = onTaskCompleteListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The flag is read when execute() runs this method, so hideProgressBar must be called
		// before execute() to keep the dialog hidden.
		if (mProgressBarVisible) {
			mProgressDialog.show();
		}
	}

	@Override
	protected WebResponseResult doInBackground(WebRequestParams... params) {
		WebResponseResult restResult = null;
		try {
			// An empty params array skips all work and the listener receives null.
			if (params.length > 0) {
				WebApiHelper webApiHelper = new WebApiHelper(mContext,
						params[0]);
				restResult = webApiHelper.InvokeWebMethod();

				/*
				 * Invoke a second URL after getting the first. Use case: Get a
				 * URL to Invoke, and then call it.
				 */
				if (params.length == 2 && restResult != null
						&& restResult.getResultId() == WebResponseResult.EResult.WEBAPIURL) {
					String webApiUrl = restResult.getWebApiUrl();
					// The returned URL becomes the root and the second request's current URL the
					// path; setURL puts the selected locale between them unless the root is empty.
					params[1].setURL(webApiUrl, params[1].getURL());

					webApiHelper.setWebRequestParams(params[1]);
					restResult = webApiHelper.InvokeWebMethod();

					if (restResult != null) {
						// Stores the URL from the first call on the final result while keeping the
						// second call's result id.
						restResult.setWebApiUrl(
								webApiUrl, restResult.getResultId());
					}
				}
				// Paging applies only when the first request is flagged recursive and its URL ends
				// with /GetComputers. Each pass parses the request body and gives modifyRange the
				// number of items gathered so far. If it changed the range, the body is rewritten
				// and reposted, and the new items are merged into the same result.
				if (params[0].isRecursive()
						&& params[0].getURL().endsWith("/GetComputers")) {
					boolean bMore = true;
					while (bMore) {

						EntityDataParser enDatParser = new EntityDataParser();

						JSONObject jObj = new JSONObject(params[0]
								.getEntityData());

						enDatParser.parse(jObj);
						if (enDatParser.modifyRange(restResult
								.getWebResponseData().size())) {
							params[0].setEntityData(enDatParser.toJson());
							webApiHelper.setWebRequestParams(params[0]);
							// The helper is reused with the same params object, whose entity data
							// was just replaced.
							restResult.updateWebResponseData(webApiHelper
									.InvokeWebMethod().getWebResponseData());
						} else {
							bMore = false;
						}
					}
				}

			}
		} catch (UnsupportedEncodingException e) {
			restResult = new WebResponseResult(mContext, mContext
					.getResources().getString(R.string.lbl_error),
					e.getMessage(), -1);
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		} catch (XmlPullParserException e) {
			restResult = new WebResponseResult(mContext, mContext
					.getResources().getString(R.string.lbl_error),
					e.getMessage(), -1);
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		} catch (SocketTimeoutException e) {
			restResult = new WebResponseResult(mContext, mContext
					.getResources().getString(R.string.lbl_error), mContext
					.getResources().getString(R.string.err_no_internet_connection),
					-1);
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		} catch (IOException e) {
			restResult = new WebResponseResult(mContext, mContext
					.getResources().getString(R.string.lbl_error), mContext
					.getResources().getString(R.string.err_server_not_available),
					-1);
			DeepFreezeLogger.LogE(
					TAG,
					mContext.getResources().getString(
							R.string.err_server_not_available));
		} catch (Exception e) {
			restResult = new WebResponseResult(mContext, mContext
					.getResources().getString(R.string.lbl_error),
					e.getMessage(), -1);
			DeepFreezeLogger.LogE(TAG, e.getMessage());
		}

		return restResult;
	}

	@Override
	protected void onPostExecute(WebResponseResult result) {
		super.onPostExecute(result);

		// Dismissing is harmless when the dialog was never shown.
		mProgressDialog.dismiss();

		// The listener is optional; without one the result is dropped.
		if (mOnTaskCompleteListener != null) {
			mOnTaskCompleteListener.onTaskCompleted(result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	boolean mProgressBarVisible = true;

	public void hideProgressBar() {
		mProgressBarVisible = false;
	}
}
