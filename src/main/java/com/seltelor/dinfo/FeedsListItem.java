/*
 * Holds one feed as plain public fields. The constructors chain, so any field not passed keeps its
 * default: an empty description, type and idx, and follow set to false.
 */
package com.seltelor.dinfo;

/**
 * One news feed: its title, its link, a description, its type ("MY" or
 * DatabaseWeatherOnline.FeedType.GOOGLE) and its idx, the key of its rows in news_list.
 */
public class FeedsListItem {
	public String title;
	public String link;
	public String description = "";
	public String type = "";
	public String idx = "";
	// Ticked to be followed on the feed search screen.
	public boolean follow = false;

	public FeedsListItem(String title, String link) {
		this.title = title;
		this.link = link;
	}

	public FeedsListItem(String title, String link, String type) {
		this(title, link);
		this.type = type;
	}

	public FeedsListItem(String title, String link, String description, String type) {
		this(title, link, type);
		this.description = description;
	}
}
