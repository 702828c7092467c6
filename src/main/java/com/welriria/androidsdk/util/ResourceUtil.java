/*
 * Looks up a resource id by type and name in the app's own package at run time, and returns 0 when
 * no such resource exists.
 */
package com.welriria.androidsdk.util;

import android.content.Context;

public class ResourceUtil {

	/**
	 * 按名称查找资源id
	 */
	public static int getResourcesIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
