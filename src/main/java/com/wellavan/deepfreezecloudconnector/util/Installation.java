package com.wellavan.deepfreezecloudconnector.util;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Utility class for DeepFreezeCloudConnector id recall & management
 * 
 * 
 */
public class Installation {
	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(context, installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	/**
	 * Reads "INSTALLATION" file from the application directory
	 * 
	 * 
	 * @param installation
	 * @return
	 * @throws java.io.IOException
	 */
	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes);
		} finally {
			f.close();
		}
	}

	/**
	 * Writes id to the "INSTALLATION" file onto the application directory
	 * 
	 * 
	 * @param context
	 * @param installation
	 * @throws java.io.IOException
	 */
	private static void writeInstallationFile(Context context, File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			String id = generateId(context);
			out.write(id.getBytes());
		} finally {
			out.close();
		}
	}

	/**
	 * 
	 * Generates a UUID for the application. If a usable AndroidID is available,
	 * the UUID is derived from it; a random UUID is used otherwise
	 * 
	 * 
	 * @param context
	 * @return
	 */
	private static String generateId(Context context) {
		
		// Native UUID class
		UUID uuid = UUID.randomUUID();
		final String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null) {
			try {
				if (!androidId.equals("")
						&& !"9774d56d682e549c".equals(androidId)) {
					DeepFreezeLogger.LogE("DMA", "Correct AndroidId: " + androidId);
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					DeepFreezeLogger.LogE("DMA", "AndroidId uuid: " + uuid);
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		return uuid.toString();
	}
}
