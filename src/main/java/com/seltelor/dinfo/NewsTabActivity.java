/*
 * Shows the downloaded news items in a list, optionally filtered to one feed the user picks. Data
 * comes from NewsInfo.getCopyOfData into m_NewsList, and loadNewsList copies the rows that match
 * the saved feed preference into the static activeNewsList, which backs the list adapter. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, redraws after a news
 * update ends and reapplies the filter on request. Tapping a row opens either WebViewActivity or
 * the item's link with ACTION_VIEW.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsTabActivity extends Activity {
	
	private Context m_Context;
	
	private ArrayList<HashMap<String, String>> m_NewsList = new ArrayList<HashMap<String,String>>();
	/**
	 * Static, so the filtered rows are shared by every instance and readable by other classes; row
	 * positions in the list view are indexes into this list.
	 */
	public static ArrayList<HashMap<String, String>> activeNewsList = new ArrayList<HashMap<String,String>>();
	
	private ListView m_NewsView;
	
	public static final String SELECTED_ITEM_INDEX = "index";
	protected static final int SUB_ACTIVITY_REQUEST_CODE = 1339;
	/**
	 * Never reassigned in this class, so the cached-data preference is always read for id 0.
	 */
	int m_AppWidgetId = 0;
	
	String TAG = "Update";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_tab_activity);
        
        Intent startingIntent = getIntent();
    	Bundle extras = startingIntent.getExtras();
		m_Context = this;
		// Without extras nothing is drawn here, and the list stays empty until a progress-end
		// broadcast for the news item arrives.
		if(extras != null) {
			renderNews();
		}
		
		IntentFilter i = new IntentFilter("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END");
		i.addAction("com.seltelor.dinfo.FILTER_FEEDS");
		// The unregisterReceiver call in onDestroy must stay paired with this registration and use
		// the same receiver object.
		m_Context.registerReceiver(updateProgressReceiver, i);
    }
	
	@Override
	protected void onDestroy() {
		m_Context.unregisterReceiver(updateProgressReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	      Log.d(TAG, "News:" + intent.getAction());
	      if(intent.getAction().equals("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END")) {
	    	  Bundle extras = intent.getExtras();
	    	  
	    	  if(extras != null)
	    	  {
	    		  int item = extras.getInt("item");
	    		  // Only the news item triggers a redraw; any other value is ignored.
	    		  if (item==NewsInfo.UPDATE_PROGRESS_INDEX) {
	    			  // A rendering failure is printed and swallowed so that it does not propagate
	    			  // out of onReceive.
	    			  try
	    			  {
	    				  renderNews();  
	    			  }
	    			  catch(Exception e)
	    			  {
	    				  e.printStackTrace();
	    			  }
	    		  }
	    		  
	    	  }
	      }
	      else
	      if(intent.getAction().equals("com.seltelor.dinfo.FILTER_FEEDS")) {
	    	  // Reapplies the saved feed filter, then announces the change with a FEEDS_CHANGED
	    	  // broadcast.
	    	  loadNewsList();
	    	  sendBroadcast(new Intent("com.seltelor.dinfo.FEEDS_CHANGED"));
	      }
	      
	    }
	};
	private void renderNews() {
		m_NewsList.clear();
		// The old list is cleared, then the field points at the fresh copy; loadNewsList filters
		// only this field.
		m_NewsList = NewsInfo.getCopyOfData(m_Context);
		loadNewsList();
		// Clears the shared new-update flag once the fresh data has been shown.
		NewsInfo.m_NewUpdate = false;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a successful return from the WebViewActivity started in the click listener is
    	// handled; the returned index scrolls the list to that row.
    	if (requestCode == SUB_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK)
    	{
    		Bundle extras = data.getExtras();
    		if(extras != null) {
    			m_NewsView.setSelection(extras.getInt(SELECTED_ITEM_INDEX));
    		}
		}
    }
	
	public void FeedCooseOnClick(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.feed_choose_feed_to_show));
		
		final ArrayList<String> feedList = DatabaseWeatherOnline.readDistinctRecordsArray("news_list", NewsInfo.NewsListItemNames.FEED, m_Context);
		final String feed = Preferences.loadPrefChosenFeed(m_Context);
		
		// Slot 0 is the all-feeds entry, so each feed sits one place after its feedList index;
		// e.g. feeds [A, B] with B saved give items [all, A, B] and preselect 2, while an unknown
		// saved feed keeps 0.
		final CharSequence[] items = new CharSequence[feedList.size()+1];
		
		int index = 0;
		
		items[0] = getResources().getString(R.string.feed_choose_all_feeds);
		
		for (int x = 1; x < feedList.size()+1; x++)
		{
			items[x] = feedList.get(x-1);
			
			if(items[x].equals(feed))
			{
				index = x;
			}
		}
		
		builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	String chosenFeed = "";
		    	
		    	// Slot 0 saves the empty string, which loadNewsList treats as no filter.
		    	if(item>0)
		    		chosenFeed =  feedList.get(item-1);
		    	
		        Preferences.savePrefChosenFeed(m_Context, chosenFeed);
		        loadNewsList();
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	private void loadNewsList()
	{
		String feedItem = Preferences.loadPrefChosenFeed(m_Context);
		
		ArrayList<String> feedList = DatabaseWeatherOnline.readDistinctRecordsArray("news_list", NewsInfo.NewsListItemNames.FEED, m_Context);
		
		String existingFeed = "";
		
		// Keeps the saved feed only if it is still among the distinct feeds in the database; e.g.
		// a saved feed X no longer stored leaves existingFeed empty, so the preference is reset to
		// all feeds.
		for (int y = 0; y < feedList.size(); y++)
			if (feedList.get(y).equals(feedItem))
				existingFeed = feedItem;
		
		if(!existingFeed.equals(feedItem))
		{
			Preferences.savePrefChosenFeed(m_Context, existingFeed);
			feedItem = existingFeed;
		}
		
		TextView tv = (TextView)findViewById(R.id.newsListChosenFeed);
		
		activeNewsList.clear();
		
		if(feedItem.equals("")) {
			tv.setText(getResources().getString(R.string.feed_choose_all_feeds));
			
			for (int x = 0; x < m_NewsList.size(); x++)
				activeNewsList.add(m_NewsList.get(x));
		}
		else
		{
			tv.setText(existingFeed);

			for (int x = 0; x < m_NewsList.size(); x++)
				if (m_NewsList.get(x).get(NewsInfo.NewsListItemNames.FEED).equals(existingFeed))
					activeNewsList.add(m_NewsList.get(x));
		}

		TextView nodata = (TextView)findViewById(R.id.newsViewNoDataAvailable);
		
		// The no-data label follows the unfiltered list, so it stays hidden when a filter matches
		// nothing but other items exist.
		if(nodata!=null)
			nodata.setVisibility(m_NewsList.isEmpty() ? View.VISIBLE : View.GONE);
		
		m_NewsView = (ListView) findViewById(R.id.newsView);
		
		// Each reload attaches a new adapter and click listener bound to the current
		// activeNewsList.
		NewsAdapter adapter = new NewsAdapter(this,R.layout.news_row,activeNewsList);
		m_NewsView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		m_NewsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean cached = Preferences.loadPrefUseCachedData(m_Context, m_AppWidgetId);
				// With cached data the row index goes to WebViewActivity, which may hand an index
				// back through onActivityResult; otherwise the item's LINK field is opened.
				if (cached)
				{
					Intent it = new Intent(m_Context, WebViewActivity.class);
					it.putExtra(SELECTED_ITEM_INDEX, position);			
					startActivityForResult(it, SUB_ACTIVITY_REQUEST_CODE);
				}
				else
				{
					Uri uri = Uri.parse(activeNewsList.get(position).get(NewsInfo.NewsListItemNames.LINK));
					Intent it = new Intent(android.content.Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}
		});
	}
}
