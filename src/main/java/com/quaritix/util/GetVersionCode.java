/*
 * Reads the integer versionCode from PackageManager. updateApp compares the server's versionCode
 * with it, so the 0 returned on failure makes any positive server version look newer.
 */
package com.quaritix.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's versionCode from the manifest.
 */
public class GetVersionCode {

	/**
	 * Returns 0 when the package cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
