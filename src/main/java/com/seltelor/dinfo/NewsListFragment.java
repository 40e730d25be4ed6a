/*
 * Shows the news list in a ListView and reports list taps, feed choices and list creation back to
 * the host activity through three listener interfaces. onAttach binds those listeners, and
 * onCreateView inflates the layout and calls loadAndRender. loadAndRender points m_NewsList at
 * NewsTabActivity.activeNewsList and builds the adapter over that same list object. The host later
 * changes that list and calls notifyListChange to refresh the rows, the feed title and the
 * selection. The chosen feed is kept in Preferences, where an empty string means all feeds.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsListFragment  extends Fragment {
	
	private ListView m_NewsView;
	public static ArrayList<HashMap<String, String>> activeNewsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Starts as a private empty list and is replaced by the shared NewsTabActivity list on the
	 * first loadAndRender; the adapter holds this same object, so changes the host makes to it
	 * show after notifyListChange.
	 */
	ArrayList<HashMap<String, String>> m_NewsList = new ArrayList<HashMap<String, String>>();
	OnListSelectedItemChangeListener m_SelectedItemChangeListener;
	OnFeedSelectedItemChangeListener m_SelectedFeedChangeListener;
	OnListViewCreatedListener m_OnListViewCreatedListener;
	NewsAdapter adapter;
	View mFragmentView;
	Context m_Context;
	private ViewGroup mContainer;
	private ImageView m_Drawer;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The host activity must implement all three listener interfaces; each cast is checked in
	    // turn, and the first one missing fails the attach with a ClassCastException naming that
	    // interface.
	    try {
	    	m_SelectedItemChangeListener = (OnListSelectedItemChangeListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	            + " must implement OnSelectedItemChangeListener");
	    }
	    try {
	    	m_SelectedFeedChangeListener = (OnFeedSelectedItemChangeListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	            + " must implement OnFeedSelectedItemChangeListener");
	    }
	    try {
	    	m_OnListViewCreatedListener = (OnListViewCreatedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	            + " must implement OnListViewCreatedListener");
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContainer = container;
		// Without a parent container nothing is inflated, so mFragmentView, m_NewsView and adapter
		// stay null and the methods that check them do nothing.
		if ( mContainer == null)  {	 
			return null;
		}
		 
		mFragmentView = inflater.inflate(R.layout.news_tab_activity_large, container, false);
		m_Context = mFragmentView.getContext();
		loadAndRender();
		
		// An "index" argument selects a row once the list is built; setSelectedItem needs
		// m_NewsView, which loadAndRender has just set.
		if(getArguments().containsKey("index")) {
			setSelectedItem(getArguments().getInt("index"));
	    }
		
		return mFragmentView;
	}
	
	public void setSelectedItem(int position)
	{
		// Before loadNewsList has run there is no list to scroll.
		if (m_NewsView == null)
		{
			return;
		}
		// Only jump when the item is not strictly inside the visible range
		if (position <= m_NewsView.getFirstVisiblePosition() || position >= m_NewsView.getLastVisiblePosition())
		{
			m_NewsView.setSelection(position);
			m_NewsView.setSelected(true);
		}
	}
	
	public void loadAndRender()
	{		
		// From the second call on, m_NewsList is the shared list itself, which must keep its news.
		if (m_NewsList != NewsTabActivity.activeNewsList)
			m_NewsList.clear();
		m_NewsList = NewsTabActivity.activeNewsList;
		loadNewsList();
        // Resets the shared NewsInfo.m_NewUpdate flag once the list has been rebuilt.
        NewsInfo.m_NewUpdate = false;
	}
		
	public void feedChooseOnClick(View v)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
		builder.setTitle(getString(R.string.feed_choose_feed_to_show));
		final ArrayList<String> feedList = DatabaseWeatherOnline.readDistinctRecordsArray("news_list",NewsInfo.NewsListItemNames.FEED, m_Context);
		String feed = Preferences.loadPrefChosenFeed(m_Context);
		// Holds one slot more than there are feeds, because slot 0 is the all-feeds entry and feed
		// x-1 sits at slot x. With feeds A and B and saved feed B, items is [all, A, B] and index
		// ends at 2; a saved feed not in the list leaves index at 0.
		final CharSequence[] items = new CharSequence[feedList.size()+1];
		items[0] = getResources().getString(R.string.feed_choose_all_feeds);
		int index = 0;
		for (int x=1; x<feedList.size()+1; x++)
		{	
			items[x] = feedList.get(x-1);
			if (items[x].equals(feed))
			{
				index = x;
			}
		}
		
		builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Choosing slot 0 saves an empty string, which setChosenFeedTitle reads as all
				// feeds.
				String chosenFeed = "";
				if (item > 0)
				{
					chosenFeed = feedList.get(item-1);
				}
				Preferences.savePrefChosenFeed(m_Context, chosenFeed);       	
				
				// The host is told only after the preference is saved, so it reads the new choice.
				m_SelectedFeedChangeListener.OnSelectedFeedItemChange();
			    dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
    }

    public void notifyListChange()
    {
		// Does nothing until loadNewsList has created the adapter; after a refresh the title is
		// checked again and the list jumps back to the first row.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
			setChosenFeedTitle();
			setSelectedItem(0);
		}
	}
	
	private void setChosenFeedTitle()
	{
		String feedItem = Preferences.loadPrefChosenFeed(m_Context);
		ArrayList<String> feedList = DatabaseWeatherOnline.readDistinctRecordsArray("news_list",NewsInfo.NewsListItemNames.FEED, m_Context);
		String existingFeed = "";	
		
		// The saved feed counts only if it is still among the distinct feeds stored in news_list;
		// otherwise existingFeed stays empty.
		for(int y=0; y<feedList.size(); y++)
		{
			if (feedList.get(y).equals(feedItem))
			{
				existingFeed = feedItem;
			}
		}
		
		// A feed that has gone, for example saved X with stored feeds A and B, is reset to the
		// empty all-feeds value and saved, so the title and later reads agree.
		if (!existingFeed.equals(feedItem))
		{
			feedItem = existingFeed; 
			Preferences.savePrefChosenFeed(m_Context, feedItem);
		}	
				
		TextView tv = (TextView)mFragmentView.findViewById(R.id.newsListChosenFeed);
		if (feedItem.equals(""))
		{
			tv.setText(getResources().getString(R.string.feed_choose_all_feeds));		
		}
		else
		{
			tv.setText(existingFeed);	
		}
		
		TextView nodata = (TextView)mFragmentView.findViewById(R.id.newsViewNoDataAvailable);
    	if (nodata != null) {
    		// Shows the no-data text only while the shared list is empty; a layout without that
    		// view skips this step.
    		nodata.setVisibility(m_NewsList.isEmpty() ? View.VISIBLE : View.GONE);
    	}
	}
	
	public void setSwipeDetectorForListView(SwipeDetector activitySwipeDetector) {
        
		if (m_NewsView != null) {
			m_NewsView.setOnTouchListener(activitySwipeDetector);
		}
				
		// Needs mFragmentView, so this must be called after onCreateView has inflated it.
		ImageView sideDrawer = (ImageView)mFragmentView.findViewById(R.id.right_driwer_button);
		if (sideDrawer != null) {
			sideDrawer.setOnTouchListener(activitySwipeDetector);
		}
        
	}
	
	public void setSideDrawerWidth(int width) {
		// The drawer handle sits beside the list in the host's layout.
		m_Drawer = (ImageView)getActivity().findViewById(R.id.right_driwer_button);
        // The cast holds only while the handle's parent is a RelativeLayout; the width is set in
        // pixels through its layout params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_Drawer.getLayoutParams();
        lp.width = width;
        m_Drawer.setLayoutParams(lp);
	}
	
	private void loadNewsList()
	{     
	     // The title and no-data text are set before the adapter exists, from m_NewsList as it
	     // stands at that moment.
	     setChosenFeedTitle();
		 m_NewsView = (ListView)mFragmentView.findViewById(R.id.newsView);       
         adapter = new NewsAdapter(m_Context, R.layout.news_row_large, m_NewsList);
         m_NewsView.setAdapter(adapter);
         adapter.notifyDataSetChanged();
         m_NewsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, final View view,
                 int position, long id) {
            	 
            	 m_SelectedItemChangeListener.OnSelectedItemChange(position);
            	    
             }
         });
         
         // Called last, once m_NewsView and adapter exist, so the host's calls to setSelectedItem
         // or setSwipeDetectorForListView now take effect.
         m_OnListViewCreatedListener.OnListViewCreatedChange();
	}
	
	public interface OnListSelectedItemChangeListener {		  
	    public void OnSelectedItemChange(int index);
	}

	public interface OnFeedSelectedItemChangeListener {		  
	    public void OnSelectedFeedItemChange();
	}
	
	public interface OnListViewCreatedListener {		  
	    public void OnListViewCreatedChange();
	}
}
