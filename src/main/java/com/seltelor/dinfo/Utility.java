/*
 * Reads and writes the theme resource id kept in the preferences. A stored 0 means no theme is
 * applied, and the screen keeps its declared one.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Applies and changes the stored theme of the screens.
 */
public class Utility {

	/**
	 * Called before super.onCreate so that the views are inflated in the stored theme. Every
	 * caller passes false for the flag, which changes nothing.
	 */
	public static void onActivityCreateSetTheme(Activity activity, boolean flag) {
		int theme = Preferences.loadTheme(activity);
		if (theme != 0)
			activity.setTheme(theme);
	}

	/**
	 * Stores the style named styleName and restarts the screen with the intent it was started with,
	 * so that it comes back in the new theme.
	 */
	public static void changeTheme(Context context, String styleName, Intent intent) {
		// getIdentifier gives 0 for an unknown style name, and onActivityCreateSetTheme then
		// ignores that value. A context that is not an Activity only stores the theme.
		Preferences.saveTheme(context, context.getResources().getIdentifier(styleName, "style", context.getPackageName()));
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.finish();
			activity.startActivity(new Intent(intent));
		}
	}
}
