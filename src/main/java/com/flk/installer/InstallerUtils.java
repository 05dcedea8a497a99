/*
 * Reports external storage as usable only when its state is MEDIA_MOUNTED.
 */
package com.flk.installer;

import android.os.Environment;

public class InstallerUtils
{
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
