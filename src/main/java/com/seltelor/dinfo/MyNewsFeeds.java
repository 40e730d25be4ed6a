/*
 * Lets the user find news feeds, either from a feed URL or from a search term typed into a text
 * box, and shows the results as rows with a follow checkbox. chooseSearchMethod clears the shared
 * list and the adapter, then calls searchForFeed if the text matches a URL pattern, and queryFeed
 * otherwise. Each search shows the progress dialog and fills feedItemList on a worker thread. The
 * worker then posts to a Handler, which dismisses the dialog and copies the list into the adapter
 * on the UI thread. Ticking a checkbox stores the feed in feeds_table. On Back, any change empties
 * news_list, restarts the update service and reports a result.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class MyNewsFeeds extends Activity {
	 
	MyFeedsAdapter m_Adapter;
	ListView m_ListView;
	Context m_Context;
	/**
	 * Set by every checkbox click, whether the box is being checked or unchecked; onKeyDown reads
	 * it on Back.
	 */
	boolean m_Changed = false; // Tells if some feeds have been added
	EditText m_EditText = null;
	ProgressDialog dialog = null;
	
	/**
	 * Filled by a worker thread and read by fillListView only after the Handler message arrives,
	 * so the two threads never use it at the same time within one search.
	 */
	ArrayList<HashMap<String, String>> feedItemList = new ArrayList<HashMap<String, String>>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate and setContentView so the views inflated below use the
    	// selected theme.
    	Utility.onActivityCreateSetTheme(this, false);
    	
        super.onCreate(savedInstanceState);
        
        // The title bar is hidden below Honeycomb, and from Ice Cream Sandwich on only when the
        // device has a hardware menu key; Honeycomb itself keeps it. requestWindowFeature has to
        // come before setContentView.
        if (DinfoConfigure.sdk < Build.VERSION_CODES.HONEYCOMB) 
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        else if (DinfoConfigure.sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	ViewConfiguration vc = android.view.ViewConfiguration.get(getApplicationContext());
            if (vc.hasPermanentMenuKey())
            	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
            
        setContentView(R.layout.my_feeds_list);
        
        m_Context = this;
        // One dialog is created here and reused by both search paths.
        dialog = new ProgressDlg(m_Context, getResources().getString(R.string.feed_settings_addfeed_msgbox));
        m_Adapter = new MyFeedsAdapter();
        m_ListView = (ListView)findViewById(R.id.myFeedsList);
        m_ListView.setAdapter(m_Adapter);
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
        
        m_EditText = (EditText)findViewById(R.id.searchFeedText);
        m_EditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key-up, so one Enter press starts one search; returning false
				// leaves the key to the EditText's normal handling.
				if( keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					chooseSearchMethod();
				}
				return false;
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		dismissDialog();
		
		super.onDestroy();
	}

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            // dismissDialog returns true when it closed a showing dialog, and then Back only
            // closes it. Otherwise, if feeds changed, the cached news is cleared and refetched
            // with a progress display, and the caller is told through the result.
            if (!dismissDialog() && m_Changed == true) {
            	DatabaseWeatherOnline.emptyTable(m_Context,"news_list");
            	  
            	Intent serviceIntent = new Intent(m_Context, UpdateInfoService.class);
            	serviceIntent.setAction("com.fusinworks.dinfo.UPDATE");
            	serviceIntent.putExtra("show_progress", true);
            	m_Context.startService(serviceIntent);
            	
                Intent data = new Intent();
                data.putExtra("changed", m_Changed);
                // Activity finished ok, return the data
                setResult(RESULT_OK, data);
            }
    	}
    	// Back still gets the default handling, which finishes the activity with any result set
    	// above.
    	return super.onKeyDown(keyCode, event);
    }
    
    public void queryFeed(final String query) {
    	dismissDialog();     	
    	if (dialog != null) 
    		dialog.show();
    	
    	// Created on the UI thread, so handleMessage runs there and may update the adapter.
    	final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissDialog();
				if (msg.getData().getBoolean("result"))
					fillListView();
			}
		};
		
		Runnable queryFeed = new Runnable() {
			public void run() {
				// ret is the result of the search itself; the entries can still all be dropped by
				// the check below, leaving an empty list with ret true.
				boolean ret = NewsInfo.queryFeeds(query, feedItemList);
				
				// Walks backwards because remove(x) shifts the later items. With 3 items, removing
				// index 2 leaves indices 0 and 1 as they were. Each kept entry gets its FEED value
				// from the first item the check returns.
				for(int x = feedItemList.size()-1; x >= 0; --x) {
					StringBuffer feed = new StringBuffer();
					String url = String.format(NewsInfo.GoogleUrl, 
							URLEncoder.encode(feedItemList.get(x).get(NewsInfo.SearchQueryJSONElements.LINK)), "1");
					
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					
					boolean valid = NewsInfo.checkFeedExists(url, feed, list);
					if (valid && !list.isEmpty())
						feedItemList.get(x).put(NewsInfo.NewsListItemNames.FEED, list.get(0).get(NewsInfo.NewsListItemNames.FEED));
					else
						feedItemList.remove(x);
				}
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("result", ret);
				msg.setData(data);
				
				handler.sendMessage(msg);
			}
		};
		
		// The network lookups run off the UI thread; the Handler brings the result back.
		Thread queryFeedThread = new Thread(queryFeed);
		queryFeedThread.start();
    }
    
    private void fillListView() {   
    	// Items are appended, not replaced. chooseSearchMethod clears the adapter before each
    	// search.
    	for (int x=0; x < feedItemList.size(); x++) 
        	m_Adapter.addItem(new FeedsListItem(
        			feedItemList.get(x).get(NewsInfo.NewsListItemNames.FEED),
        			feedItemList.get(x).get(NewsInfo.SearchQueryJSONElements.LINK), 
        			feedItemList.get(x).get(NewsInfo.SearchQueryJSONElements.CONTENTSNIPPET),
        			"MY"
        	));
    }
    
    /**
     * The position comes from the tag set in getView. Unchecking only clears the item's follow
     * flag.
     */
    public void OnMyFeedsCheckClick(View v) {
    	m_Changed = true;
    	
    	int position = (Integer)v.getTag();
    	CheckBox chk = (CheckBox)v;
		boolean state = chk.isChecked();
		m_Adapter.getItem(position).follow = state;
		if (state) {
			setFeedToFollow(m_Adapter.getItem(position).title, m_Adapter.getItem(position).link, position);
    	}
    }
    
    /**
     * The stored record always has idx -1 and type MY; index is not stored.
     */
    private void setFeedToFollow(String title, String link, int index) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("title", title);
		data.put("link", link);
		data.put("idx", String.format("%d", -1));
		data.put("type", String.format("%s", "MY"));
		
		DatabaseWeatherOnline.insertNewRecord(data , "feeds_table", m_Context);
	}

    public void searchForFeed(final String feedUrl) {
    	// As in queryFeed, the dialog stays up until the lookup ends, so no second search can start.
    	dismissDialog();
    	if (dialog != null) 
    		dialog.show();
    	final StringBuffer feed = new StringBuffer("");
		// The typed URL is URL-encoded into the NewsInfo.GoogleUrl template, so the lookup goes
		// through that service rather than straight to the feed.
		final String url = String.format(NewsInfo.GoogleUrl, URLEncoder.encode(feedUrl), "1");
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissDialog();
				
				if (msg.getData().getBoolean("result")) { // checkFeedExists
					fillListView();
				}
				else {	
					// On failure no rows are added; only the toast is shown.
					String label = getResources().getString(R.string.feed_settings_addfeed_failed);
					Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		Runnable resolveFeed = new Runnable() {
			public void run() {
				// chooseSearchMethod emptied feedItemList first, so on success index 0 is the
				// entry this lookup added.
				Boolean ret = NewsInfo.checkFeedExists(url, feed, feedItemList);
				if (ret) { // set real url insted of xml feed!!!
					feedItemList.get(0).put(NewsInfo.SearchQueryJSONElements.LINK, feedUrl);
				}
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("result", ret);
				msg.setData(data);
				
				handler.sendMessage(msg);
			}
		};
		
		Thread resolveFeedThread = new Thread(resolveFeed);
		resolveFeedThread.start();
    }
    
    public void OnSearchFeedButtonClick(View v) {
    	chooseSearchMethod();
    }
    
    /**
     * fillListView only appends, so the list and the adapter are both cleared here before every
     * search.
     */
    private void chooseSearchMethod() {
    	feedItemList.clear();
    	m_Adapter.m_Data.clear();
    	m_Adapter.notifyDataSetChanged();
    	
    	// actual check if URL is valid!!!    	
    	String regex = "^(ht|f)tp(s?)\\:\\/\\/[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*(:[0-9]*)*(\\/?)([a-zA-Z0-9\\-\u200C\u200B\\.\\?\\,\\'\\/\\\\\\+&amp;%=\\$#_]*)?$";
    	EditText edittext = (EditText)findViewById(R.id.searchFeedText);
    	boolean feedUrl = edittext.getText().toString().matches(regex);
    	if (feedUrl) 
   			searchForFeed(edittext.getText().toString());
    	else 
   			queryFeed(edittext.getText().toString());
    }
    
	/**
	 * Returns true only when a showing dialog was dismissed. An exception from dismiss is printed
	 * and swallowed, and the method still returns true if the dialog was showing. It is also
	 * called before show so that one dialog is never shown twice.
	 */
	private boolean dismissDialog() {
		boolean ret = false;
		try {
			if (dialog != null && dialog.isShowing()) {
				ret = true;
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    private class MyFeedsAdapter extends BaseAdapter {
		/**
		 * Cleared directly by chooseSearchMethod, which then calls notifyDataSetChanged itself.
		 */
		private ArrayList<FeedsListItem> m_Data = new ArrayList<FeedsListItem>();
	    private LayoutInflater m_Inflater;
	    
	    public MyFeedsAdapter() {
	        super();
	        m_Inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    public void addItem(final FeedsListItem item) {
	    	m_Data.add(item);
	    	notifyDataSetChanged();
	    }
	    
	    @Override
	    public int getCount() {
	        return m_Data.size();
	    }

	    @Override
	    public FeedsListItem getItem(int position) {
	        return m_Data.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        // Reuses the recycled row when there is one; otherwise it inflates a new row with no
	        // parent.
	        if (v == null) 
	            v = m_Inflater.inflate(R.layout.my_feeds_list_row, null);
	        
	        final FeedsListItem o = m_Data.get(position);
	        TextView title = (TextView) v.findViewById(R.id.myFeedsRowTopText);
	        TextView snippet = (TextView) v.findViewById(R.id.myFeedsRowBottomText);
	        
	        title.setText(o.title); 
	        snippet.setText(o.description);
	        
	        CheckBox check = (CheckBox) v.findViewById(R.id.myFeedsRowCheckEnabled);
	        // Set on every bind, because a recycled row still carries the previous position;
	        // OnMyFeedsCheckClick reads it.
	        check.setTag(Integer.valueOf(position));
	        // Set from the item's state so a recycled row does not keep the previous row's check
	        // mark.
	        check.setChecked(o.follow);
	        return v;
	    }
	}
}
