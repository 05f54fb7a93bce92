package com.dradavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/** One UUID per install: made from ANDROID_ID where the device has a usable one, else at random,
 *  and kept in the app's preferences so every later factory gives the same.
 */
public class DeviceUuidFactory {
	
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	
	private final UUID mUuid;
	
	public DeviceUuidFactory(Context context) {
		// The class lock keeps two factories from each making and saving a different UUID.
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			// A saved UUID wins, so the id stays the same even if ANDROID_ID changes later.
			if (id != null) {
				mUuid = UUID.fromString(id);
			} else {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Many devices share 9774d56d682e549c, so it tells no device apart.
				if (androidId != null && !androidId.equals("9774d56d682e549c")) {
					// A name-based UUID: the same ANDROID_ID always gives the same UUID.
					mUuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
				} else {
					mUuid = UUID.randomUUID();
				}
				// commit writes synchronously, so the id is saved before the lock is released.
				prefs.edit().putString(PREFS_DEVICE_ID, mUuid.toString()).commit();
			}
		}
	}
	
	// Gets the install's UUID
	public UUID getDeviceUuid() {
		return mUuid;
	}
}
