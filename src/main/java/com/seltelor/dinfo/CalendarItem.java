/*
 * Holds one calendar's shown name, provider id and whether it is followed.
 */
package com.seltelor.dinfo;

public class  CalendarItem
{
	String name="";
	String id="";
	
	boolean follow=true;
	
	CalendarItem(String sname, String sid)
	{
		name=sname;
		id=sid;
	}
}
