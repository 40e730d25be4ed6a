/*
 * Shows news articles full-screen in a WebViewFragment pager and, when the layout has a list
 * container, a NewsListFragment beside it. The activity relays selection between the two fragments
 * through their listener callbacks and keeps the shared position in m_Index. That position is
 * seeded from the launching intent's "index" extra or from saved state, and is handed back as a
 * result extra on Back. A receiver registered in onCreate reloads both fragments when feeds change
 * or an update ends. Swipe callbacks slide the side list in and out through its left margin and
 * resize the drawer handle to match.
 */
package com.seltelor.dinfo;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewActivity extends FragmentActivity 
						  implements
						  		 NewsListFragment.OnListSelectedItemChangeListener,
						  		 WebViewFragment.OnWebViewSelectedItemChangeListener,
						  		 NewsListFragment.OnFeedSelectedItemChangeListener,
						  		 SwipeInterface,
						  		 NewsListFragment.OnListViewCreatedListener
 {
	Context m_Context;
	private FrameLayout m_SideView;
	private WindowManager mWindowManager;
	private FrameLayout touchLayout;
	ImageView m_SideDrawer;
	/////////////////////////
	// Instance state keys
	/////////////////////////
	public static final String SAVE_INSTANCE = "save_instance";
	/**************************
	 * Data 
	 **************************/
	ArrayList<HashMap<String, String>> m_NewsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Position of the shown article. Both selection callbacks update it, it is saved across
	 * recreation, and the feeds receiver resets it to 0.
	 */
	private int m_Index = 0;
	
	/**
	 * Does no reloading itself; it only sends the FILTER_FEEDS broadcast for whatever receives it.
	 */
	@Override
	public void OnSelectedFeedItemChange() 
	{
		//load news list from Feed activity
		sendBroadcast(new Intent("com.seltelor.dinfo.FILTER_FEEDS"));
	}
	/**
	 * Forwards a list selection to the pager. m_Index changes only when the pager exists, unlike
	 * OnWebViewSelectedItemChange.
	 */
	@Override
	public void OnSelectedItemChange(int index) 
	{
		// List item selected notify the Web View
		WebViewFragment pager = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_fragment);
		if (pager!=null)
		{
			pager.setSelectedArticle(index);
			m_Index = index;
		}
	}
	@Override
	public void OnWebViewSelectedItemChange(int index) 
	{
		// WebView active item changed notify the List
		NewsListFragment list = (NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
		if (list!=null)
		{
			list.setSelectedItem(index);
		}
		// Updated even when there is no list, so single-pane layouts still track the page for Back
		// and saved state.
		m_Index = index;
	}
	
	/**
	 * Runs once the list's view exists, so the swipe detector can be attached to it. Swipes over
	 * the list then drive the side-list callbacks at the end of this class.
	 */
	@Override
	public void OnListViewCreatedChange() 
	{
		SwipeDetector detector = new SwipeDetector(this,this.getResources().getDisplayMetrics().density);
		NewsListFragment list = (NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
		if (list!=null)
		{
			list.setSwipeDetectorForListView(detector);
		}
		
	}
	@Override
public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so whatever it applies is in place before
		// any view is inflated.
		Utility.onActivityCreateSetTheme(this,false);
    	super.onCreate(savedInstanceState);
    	// requestFeature must come before setContentView. Below Honeycomb the title is always
    	// removed; from API 14 it is removed only with a hardware menu key; on API 11 to 13 it is
    	// kept.
    	if (DinfoConfigure.sdk < Build.VERSION_CODES.HONEYCOMB)
    	{
    		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	}
    	else if (DinfoConfigure.sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		//Api 14
    		//Remove title bar on devices with a hardware menu key
			final ViewConfiguration vc = ViewConfiguration.get(getApplicationContext());
			if (vc.hasPermanentMenuKey() == true)
			{
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
    	}
    	setContentView(R.layout.web_view_news);
        m_Context = this;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras(); 
        if (extras != null) 
        { 
        	m_Index = extras.getInt("index");
        } 
        // The saved value is read last and wins over the intent extra. For example, launched with
        // index 5 and rotated while on page 7, the activity restarts at 7.
        if(savedInstanceState != null){
        	m_Index = savedInstanceState.getInt(SAVE_INSTANCE);
        }
		//register feeds changed broadcast
		IntentFilter filter = new IntentFilter("com.seltelor.dinfo.FEEDS_CHANGED");
		filter.addAction("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END");
		
		// Registered on the activity itself; onDestroy unregisters it through the same m_Context.
		m_Context.registerReceiver(feedsChangedReceiver, filter);
    	
    	// Must run before the check below, because loadAndRender is what assigns m_SideView.
    	loadAndRender();
    	// The drawer handle gets a swipe detector only in the two-pane layout.
    	if (m_SideView!=null)
    	{
    		SwipeDetector detector = new SwipeDetector(this,this.getResources().getDisplayMetrics().density);
			m_SideDrawer = (ImageView)findViewById(R.id.right_driwer_button);
			if (m_SideDrawer!=null)
			{
				m_SideDrawer.setOnTouchListener(detector);	
			}
    	}
    }
    protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 
		outState.putInt(SAVE_INSTANCE, m_Index); 
		} 
    @Override
protected void onDestroy() {
    	super.onDestroy();
    	if ( feedsChangedReceiver != null ) 
    	{
    		m_Context.unregisterReceiver(feedsChangedReceiver);
    	}
		if (mWindowManager!=null && touchLayout!=null)
		{
			mWindowManager.removeView(touchLayout);
		}
    }
    
	
	/**
	 * Both actions mean the news list was replaced. Each fragment reloads, and m_Index returns to
	 * 0, which is where the pager's notifyListChange puts it.
	 */
	private BroadcastReceiver feedsChangedReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("com.seltelor.dinfo.FEEDS_CHANGED") ||
				intent.getAction().equals("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END"))
			{
				WebViewFragment pager = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_fragment);
				if (pager!=null)
				{
					pager.notifyListChange();
				}
				
				NewsListFragment list = (NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
				if (list!=null)
				{
					list.notifyListChange();
				}
        		m_Index = 0;
			}
		}
	};
	/**
	 * Each call replaces the fragments with new instances seeded with the current m_Index through
	 * the "index" argument. Whether the list container exists decides if a side list is added.
	 */
	private void loadAndRender (){
		
		FragmentManager fragmentManager = getSupportFragmentManager();
        WebViewFragment pagerView = new WebViewFragment();
        Bundle args_pager = new Bundle();
        args_pager.putInt("index", m_Index);
        pagerView.setArguments(args_pager);
        fragmentManager.beginTransaction()
                .replace(R.id.web_view_fragment, pagerView)
                .commit();
    	
        // Stays null in the single-pane layout. The swipe handlers use it and m_SideDrawer without
        // null checks, and they rely on detectors being attached only when this container exists.
        m_SideView = (FrameLayout)findViewById(R.id.list_view_fragment);
        if (m_SideView!=null)
        {
        	// if this view exists the layout has a side list next to the web view
            
            NewsListFragment listView = new NewsListFragment();
            Bundle args_list = new Bundle();
            args_list.putInt("index", m_Index);
            listView.setArguments(args_list);
            fragmentManager.beginTransaction()
                    .replace(R.id.list_view_fragment, listView)
                    .commit();
        }
	}
	/**
	 * When the current page has moved away from the article, Back restores the article and is
	 * consumed. Otherwise the index is handed back as the "index" result extra.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		WebViewFragment pager = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_fragment);
		boolean bPagerBackRes = false;
		// For any other key bPagerBackRes stays false, so the result extra is also set before
		// default handling.
		if (pager!=null && keyCode == KeyEvent.KEYCODE_BACK)
		{
			bPagerBackRes = pager.goBack();
		}
		if (bPagerBackRes == true)
		{
			//handled by web view as back in page
			return true;
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("index", m_Index);
			setResult(RESULT_OK, intent);
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.web_view_menu, menu);
			return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent intent;
		boolean retValue=true;
		WebViewFragment pager = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_fragment);
		switch(item.getItemId())
		{
		case R.id.menuWebViewRefresh:
			// Refresh only opens the update progress display. The reload arrives later through the
			// NEWS_UPDATE_PROGRESS_END broadcast handled by feedsChangedReceiver.
			new ProgressUpdateActivity(m_Context).show();
			break;
		case R.id.menuWebViewNewsSettings:
			intent = new Intent(m_Context, DinfoConfigure.class);
			 intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			 // SELECT_TAB 2 makes DinfoConfigure open on its feeds tab. The invalid widget id
			 // means no widget is tied to this launch.
			 intent.putExtra(DinfoConfigure.SELECT_TAB, 2); //show feeds tab
			m_Context.startActivity(intent);
			break;
		case R.id.menuWebViewFontFace:
			if (pager!=null)
			{
				pager.setFontType();
			}
			break;
		case R.id.menuWebViewFontSize:
			if (pager!=null)
			{
				pager.setFontSize();
			}
			break;
		default:
			// Unrecognised items go to the default handling, and its return value becomes the
			// result.
			retValue=super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
	/**
	 * Click handler taking the clicked View. It forwards to the list, and does nothing in the
	 * single-pane layout where no list fragment exists.
	 */
	public void FeedCooseOnClick (View view)
	{
		NewsListFragment list = (NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
		if (list!=null)
		{
			list.feedChooseOnClick(view);
		}
	}
	/**
	 * Forwards to the pager, which opens the link only when m_Index is within its list.
	 */
	public void OnLinkOpen(View view)
	{
		WebViewFragment pager = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_fragment);
		if (pager!=null)
		{
			pager.openLinkInBrowser();
		}
	}
	/**
	 * Plain swipes do nothing; only the progressive and edge callbacks below move the side list.
	 */
	@Override
	public void topSwipe(View v) {
		
	}
	@Override
	public void rightSwipe(View v) {
		
	}
	@Override
	public void leftSwipe(View v) {
		
	}
	@Override
	public void bottomSwipe(View v) {
		
	}
	/**
	 * Margin is -width - offset, capped at 0 so the list never moves past its shown position. With
	 * width 300, offset -100 gives -200; offset -350 gives 50, capped to 0.
	 */
	@Override
	public void leftSwipeBegins(View v, float offset)
	{
		int width = m_SideView.getWidth();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_SideView.getLayoutParams();
		int deltaWidth= (int)(-width-offset);
		if (deltaWidth>0) deltaWidth=0;
		lp.leftMargin = (deltaWidth);
		m_SideView.setLayoutParams(lp);
		
		// Each call narrows the drawer handle by one pixel until it reaches 0.
		int dwidth = m_SideDrawer.getWidth();
		if (dwidth>0)
		{
			RelativeLayout.LayoutParams lpi = (RelativeLayout.LayoutParams) m_SideDrawer.getLayoutParams();
			dwidth--;
			lpi.width = (dwidth);
			m_SideDrawer.setLayoutParams(lpi);
		}
		
		
	}
	/**
	 * Margin is simply -offset; for example, offset 80 gives -80. Each call widens the handle by
	 * one pixel, up to the 25 that edgeOutSwipe sets.
	 */
	@Override
	public void rightSwipeBegins(View v, float offset) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_SideView.getLayoutParams();
		int deltaWidth= 0-(int)offset;
		lp.leftMargin = (deltaWidth);
		m_SideView.setLayoutParams(lp);
		int dwidth = m_SideDrawer.getWidth();
		if (dwidth<25)
		{
			RelativeLayout.LayoutParams lpi = (RelativeLayout.LayoutParams) m_SideDrawer.getLayoutParams();
			dwidth++;
			lpi.width = (dwidth);
			m_SideDrawer.setLayoutParams(lpi);
		}
	}
	/**
	 * Hides the list completely (margin -width) and shows the handle at its full 25.
	 */
	@Override
	public void edgeOutSwipe(View v) {
		int width = m_SideView.getWidth();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_SideView.getLayoutParams();
		int deltaWidth= -width;
		lp.leftMargin = (deltaWidth);
		m_SideView.setLayoutParams(lp);
		RelativeLayout.LayoutParams lpi = (RelativeLayout.LayoutParams) m_SideDrawer.getLayoutParams();
		lpi.width = (25);
		m_SideDrawer.setLayoutParams(lpi);
	}
	/**
	 * Shows the list at margin 0 and collapses the handle to width 0. The handle and the list are
	 * thus the inverse of each other.
	 */
	@Override
	public void edgeInSwipe(View v) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_SideView.getLayoutParams();
		lp.leftMargin = 0;
		m_SideView.setLayoutParams(lp);
		RelativeLayout.LayoutParams lpi = (RelativeLayout.LayoutParams) m_SideDrawer.getLayoutParams();
		lpi.width = (0);
		m_SideDrawer.setLayoutParams(lpi);
	}
}
