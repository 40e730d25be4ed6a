/*
 * Holds an event's title, when and allday texts, each starting empty.
 */
package com.seltelor.dinfo;

public class EventDisplayFormat {
	public String title;
	public String when;
	public String allday;
	
	public EventDisplayFormat(){
		title = "";
		when = "";
		allday = "";
	}
}
