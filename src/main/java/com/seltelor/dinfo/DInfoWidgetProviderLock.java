/*
 * Provider for a lock widget, inheriting all behaviour from DInfoWidgetProvider.
 */
package com.seltelor.dinfo;

public class DInfoWidgetProviderLock extends DInfoWidgetProvider
{
	
}
