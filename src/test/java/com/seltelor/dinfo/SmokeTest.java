package com.seltelor.dinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void widget() {
		Application app = RuntimeEnvironment.getApplication();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100);
		app.sendStickyBroadcast(battery);
		AppWidgetManager mgr = AppWidgetManager.getInstance(app);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, DInfoWidgetProviderLarge.class);
		info.initialLayout = R.layout.dinfo_widget_320_empty_large;
		shadowOf(mgr).addBoundWidget(7, info);
		new DInfoWidgetProviderLarge().onUpdate(app, mgr, new int[] {7});
		Intent started = shadowOf(app).getNextStartedService();
		UpdateInfoService service = org.robolectric.Robolectric.buildService(UpdateInfoService.class, started).create().startCommand(0, 1).get();
		ShadowLooper.idleMainLooper();
		View v = shadowOf(mgr).getViewFor(7);
		assertEquals("40%", ((TextView) v.findViewById(R.id.batteryLevelText)).getText().toString());
	}
}
