/*
 * Provider for a weather widget, inheriting all behaviour from DInfoWidgetProvider.
 */
package com.seltelor.dinfo;

public class DInfoWidgetProviderWeather extends DInfoWidgetProvider
{
	
}
