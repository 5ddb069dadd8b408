package com.wellavan.deepfreezecloudconnector;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

/**
 * Starts what the manifest's content providers would start: Firebase, and WorkManager on demand.
 */
public class DeepFreezeApplication extends Application implements Configuration.Provider {

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
	}

	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}
}
