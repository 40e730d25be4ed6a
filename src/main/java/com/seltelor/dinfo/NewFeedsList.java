/*
 * Shows feeds in a ViewPager through a FeedsPagerAdapter built over m_Feeds, a map from keys to
 * lists of FeedsListItem that starts empty here.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class NewFeedsList extends Activity {
	Context m_Context = null;
	private ViewPager pager;
	private FeedsPagerAdapter pagerAdapter;
	private HashMap<String, ArrayList<FeedsListItem>> m_Feeds = new HashMap<String, ArrayList<FeedsListItem>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feeds_list_activity);
		m_Context = this;
		loadFeeds();
	}

	public void loadFeeds() {
		pagerAdapter = new FeedsPagerAdapter(m_Context, m_Feeds);
		pager = (ViewPager) findViewById(R.id.viewPager);

		// The adapter is attached only when the layout contains viewPager, since findViewById
		// returns null otherwise.
		if (pager != null)
			pager.setAdapter(pagerAdapter);
	}
}
