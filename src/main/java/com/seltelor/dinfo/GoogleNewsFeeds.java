/*
 * Shows a fixed set of news sections as a multiple-choice list and ticks the ones already stored
 * as followed. Each tick or untick is written straight to the feeds table. A section is matched to
 * its stored row by title. When the user leaves with Back, any change is reported through the
 * "changed" extra.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the Google News sections; a ticked section is followed, stored in feeds_table with the
 * type DatabaseWeatherOnline.FeedType.GOOGLE. NewsInfo appends the stored locale to the link.
 */
public class GoogleNewsFeeds extends Activity {
	static final String[] SECTION_TITLES = {"Top Stories", "World", "Business", "Technology",
			"Science", "Sports", "Health", "Entertainment"};
	/**
	 * Runs parallel to SECTION_TITLES: the topic at an index fills the %s of SECTION_LINK for the
	 * title at that index. Both arrays must keep the same length and order.
	 */
	static final String[] SECTION_TOPICS = {"h", "w", "b", "tc", "snc", "s", "m", "e"};
	static final String SECTION_LINK = "http://news.google.com/news?pz=1&cf=all&output=rss&topic=%s";

	private boolean m_Changed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utility.onActivityCreateSetTheme(this, false);
		super.onCreate(savedInstanceState);
		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, SECTION_TITLES));
		setContentView(list);

		ArrayList<HashMap<String, String>> feeds = DatabaseWeatherOnline.readRecordsArray(DatabaseWeatherOnline.FEEDS_TABLE, this);
		// Only rows of the GOOGLE type tick a section, so a feed of another type with the same
		// title leaves the section unticked.
		for (HashMap<String, String> feed : feeds)
			for (int x = 0; x < SECTION_TITLES.length; x++)
				if (DatabaseWeatherOnline.FeedType.GOOGLE.equals(feed.get("type")) && SECTION_TITLES[x].equals(feed.get("title")))
					list.setItemChecked(x, true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_Changed = true;
				// The list has already toggled the row when the click arrives. A checked row is
				// therefore a new follow and an unchecked one an unfollow.
				if (list.isItemChecked(position)) {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("title", SECTION_TITLES[position]);
					data.put("link", String.format(SECTION_LINK, SECTION_TOPICS[position]));
					// Each new follow takes a fresh idx from the preferences counter.
					data.put("idx", Preferences.loadAndIncrementPrefLastIdx(GoogleNewsFeeds.this));
					data.put("type", DatabaseWeatherOnline.FeedType.GOOGLE);
					DatabaseWeatherOnline.insertNewRecord(data, DatabaseWeatherOnline.FEEDS_TABLE, GoogleNewsFeeds.this);
				} else {
					DatabaseWeatherOnline.deleteRecord(DatabaseWeatherOnline.FEEDS_TABLE, GoogleNewsFeeds.this, SECTION_TITLES[position], "title");
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before the key is passed on, so it is in place when Back closes
			// the screen.
			Intent data = new Intent();
			data.putExtra("changed", m_Changed);
			setResult(RESULT_OK, data);
		}
		return super.onKeyDown(keyCode, event);
	}
}
