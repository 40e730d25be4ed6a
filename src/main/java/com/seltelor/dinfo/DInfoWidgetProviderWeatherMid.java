/*
 * Provider for a mid-sized weather widget, inheriting everything from DInfoWidgetProvider.
 */
package com.seltelor.dinfo;

public class DInfoWidgetProviderWeatherMid extends DInfoWidgetProvider
{
	
}
