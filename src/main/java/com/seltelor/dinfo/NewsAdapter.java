/*
 * Fills a reused or newly inflated row from one stored news map. The title and author go through
 * NewsInfo.formatItems, and the row shows the two texts it returns.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per news item: its title and its source, split as the widget splits them
 * (NewsInfo.formatItems).
 */
public class NewsAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final int m_RowLayout;

	public NewsAdapter(Context context, int rowLayout, ArrayList<HashMap<String, String>> items) {
		super(context, rowLayout, items);
		m_RowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(m_RowLayout, parent, false);
		HashMap<String, String> item = getItem(position);
		String[] texts = NewsInfo.formatItems(item.get(NewsInfo.NewsListItemNames.TITLE),
				item.get(NewsInfo.NewsListItemNames.AUTHOR));
		((TextView) v.findViewById(android.R.id.text1)).setText(texts[0]);
		((TextView) v.findViewById(android.R.id.text2)).setText(texts[1]);
		return v;
	}
}
