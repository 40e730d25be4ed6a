/*
 * Turns a map from group name to feeds into ViewPager pages. The group names are copied and sorted
 * once. Each page index maps through that sorted list to its title and to a fresh ListView of feed
 * titles, which the pager adds and later removes.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One page per feed group, in the order of the group names; a page lists the titles of its
 * group's feeds.
 */
public class FeedsPagerAdapter extends PagerAdapter {
	private final Context m_Context;
	private final HashMap<String, ArrayList<FeedsListItem>> m_Feeds;
	private final ArrayList<String> m_Groups;

	public FeedsPagerAdapter(Context context, HashMap<String, ArrayList<FeedsListItem>> feeds) {
		m_Context = context;
		m_Feeds = feeds;
		// The keys are copied now, so a group added to the map later gets no page. Feeds added to
		// an existing group do show when its page is next built, because the map itself is read
		// each time. Sorting follows String order, so "Z" comes before "a".
		m_Groups = new ArrayList<String>(feeds.keySet());
		Collections.sort(m_Groups);
	}

	@Override
	public int getCount() {
		return m_Groups.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return m_Groups.get(position);
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		ArrayList<String> titles = new ArrayList<String>();
		for (FeedsListItem item : m_Feeds.get(m_Groups.get(position)))
			titles.add(item.title);
		ListView list = new ListView(m_Context);
		list.setAdapter(new ArrayAdapter<String>(m_Context, android.R.layout.simple_list_item_1, titles));
		((ViewPager) collection).addView(list, 0);
		return list;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
