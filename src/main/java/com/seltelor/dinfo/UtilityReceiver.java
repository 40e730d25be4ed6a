/*
 * Maps system broadcasts onto UpdateInfoService starts. Screen-on becomes SCREEN_ON, each minute
 * tick and any time or zone change become TIME_CHANGED, and screen-off is only recorded.
 */
package com.seltelor.dinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by UpdateInfoService: it records whether the screen is on and hands time ticks, time
 * and zone changes and the screen coming on to the service.
 */
public class UtilityReceiver extends BroadcastReceiver {

	/**
	 * Stays true until a screen-off arrives. Each screen event overwrites it, so it holds the last
	 * state this receiver saw.
	 */
	public boolean m_ScreenIsOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String serviceAction = null;
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			m_ScreenIsOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			m_ScreenIsOn = true;
			serviceAction = "com.seltelor.dinfo.SCREEN_ON";
		} else if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			serviceAction = "com.seltelor.dinfo.TIME_CHANGED";
		}
		if (serviceAction != null) {
			Intent serviceIntent = new Intent(context, UpdateInfoService.class);
			serviceIntent.setAction(serviceAction);
			context.startService(serviceIntent);
		}
	}
}
