// Stand-in for the device's wallpaper service: Robolectric 4.18.1's own wallpaper shadow names a
// class that SDK 35 lacks (android.app.wallpaper.WallpaperDescription), so WallpaperManager cannot
// load under it. This one answers what DInfo asks: a static wallpaper (no live wallpaper info)
// whose picture the host sets, a plain colour until then.
package com.seltelor.dinfo.stubs;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(WallpaperManager.class)
public class WallpaperStandIn {
	private static Drawable wallpaper;

	public static void setWallpaper(Drawable picture) {
		wallpaper = picture;
	}

	@Resetter
	public static void reset() {
		wallpaper = null;
	}

	@Implementation
	protected static WallpaperManager getInstance(Context context) {
		return Shadow.newInstanceOf(WallpaperManager.class);
	}

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null;
	}

	@Implementation
	protected Drawable getDrawable() {
		return wallpaper != null ? wallpaper : new ColorDrawable(0xFF37474F);
	}
}
