package com.seltelor.dinfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapUtils {
 
    /**
     * Returns a new Options object on each call, so callers can modify it. It requests ARGB_8888
     * output and purgeable pixels, and sets inDensity to the current screen density.
     */
    public static BitmapFactory.Options getBitmapOptionsForDevice(Context c) {
       
    	Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Get the display metrics of the device's screen
    	Resources r = c.getResources();
        DisplayMetrics metrics =r.getDisplayMetrics();
 
        int screen_density = metrics.densityDpi;
 
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = config;
        bfo.inPurgeable = true;             // Tell to gc that whether it needs free memory, the Bitmap can be cleared
        bfo.inDensity = screen_density;
        return bfo;
    }
 
}
