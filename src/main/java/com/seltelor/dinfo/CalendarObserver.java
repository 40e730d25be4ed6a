/*
 * ContentObserver subclass that only passes a Handler to its parent.
 */
package com.seltelor.dinfo;

import android.database.ContentObserver;
import android.os.Handler;

public class CalendarObserver extends ContentObserver
{
	  public CalendarObserver(Handler handler) {
	  super(handler);
	  }
}
