/*
 * Provider for a larger widget, inheriting all behaviour from DInfoWidgetProvider.
 */
package com.seltelor.dinfo;

public class DInfoWidgetProviderLarge extends DInfoWidgetProvider 
{
	
}
