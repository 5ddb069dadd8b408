package com.wellavan.deepfreezecloudconnector;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.wellavan.deepfreezecloudconnector.util.SecurityMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** Push registration when no token can be had (no messaging server here): the registration work ends, and is tried again until a token was sent once. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRetryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private List<WorkInfo> works(String name) {
		try {
			return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean all(String name, WorkInfo.State state) {
		List<WorkInfo> works = works(name);
		return !works.isEmpty() && works.stream().allMatch(work -> work.getState() == state);
	}

	@Test
	public void registrationWithoutTokenEndsAndIsRetriedUntilATokenWasSent() throws Exception {
		Console.reset();
		Console.signIn(context);
		Console.validatedNetwork(context);
		// as the sign-in starts it: this work only hands on to the registration work, and ends
		MainService.registerDeviceToGCM(context);
		Console.waitFor(() -> all("AsyncTaskHandler1", WorkInfo.State.SUCCEEDED) && !works("RegIntentService").isEmpty());

		// no token and none sent before: another attempt runs
		UUID first = works("RegIntentService").get(0).getId();
		Console.waitFor(() -> works("RegIntentService").stream().anyMatch(work -> !work.getId().equals(first)
				&& (work.getState() == WorkInfo.State.ENQUEUED || work.getState() == WorkInfo.State.RUNNING)));

		// that attempt fails too, and schedules the next; once a token was sent, the next fails and ends
		Console.waitFor(() -> all("RegIntentService", WorkInfo.State.FAILED));
		UUID second = works("RegIntentService").get(0).getId();
		SecurityMgr.saveToPrefsInt(context, "__SENT_TOKEN_TO_SERVER__", 1);
		Console.waitFor(() -> all("RegIntentService", WorkInfo.State.FAILED)
				&& works("RegIntentService").stream().noneMatch(work -> work.getId().equals(first) || work.getId().equals(second)));
	}
}
