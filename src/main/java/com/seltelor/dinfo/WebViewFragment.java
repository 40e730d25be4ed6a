/*
 * Shows the active news list as ViewPager pages, one WebView per article, built by
 * NewsPagerAdapter from a copy of NewsTabActivity.activeNewsList. onCreateView reads the "index"
 * argument and calls loadAndRender. The same method runs again after list changes and font or zoom
 * preference changes. Page changes are reported to the host activity, which onAttach requires to
 * implement OnWebViewSelectedItemChangeListener. m_Index follows the current page, and goBack and
 * the link openers use it to choose the article.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewFragment extends Fragment  {
	public static final String ARG_ITEM_NUMBER = "arg_item_number";
	
	 ViewPager m_Pager;
	 NewsPagerAdapter m_PagerAdapter;
	Context m_Context;
	View mFragmentView;
	 /**
	  * Each load replaces this with a shallow ArrayList clone, so the maps themselves are shared
	  * with the source list.
	  */
	 ArrayList<HashMap<String, String>> m_NewsList = new ArrayList<HashMap<String, String>>();
	 private int m_Index = 0;
	 
	 
	 OnWebViewSelectedItemChangeListener m_SelectedItemChangeListener;
	 // Container Activity must implement this interface
    public interface OnWebViewSelectedItemChangeListener 
    {
        public void OnWebViewSelectedItemChange(int index);
    }
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Fails at attach time, not at the first page change, when the host lacks the callback
		// interface.
		try 
		{
			m_SelectedItemChangeListener = (OnWebViewSelectedItemChangeListener) activity;
        } 
		catch (ClassCastException e) 
		{
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectedItemChangeListener");
        }
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mFragmentView  = inflater.inflate(R.layout.web_view, container, false);
		Bundle args = this.getArguments();
		// Without an "index" argument the pager starts at page 0.
		if (args.containsKey("index")== true)
        {
        	m_Index = args.getInt("index");
        }
		m_Context = mFragmentView.getContext();
		m_Pager = (ViewPager)mFragmentView.findViewById(R.id.webviewHolder);
        if (m_Pager!=null)
        {
        	// Set before the first load so later page changes reach the host.
        	m_Pager.setOnPageChangeListener(m_Listener);
        }
        loadAndRender(m_Index);
		
		
		return mFragmentView;
	}
	 ViewPager.OnPageChangeListener m_Listener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			// Every selected page, by swipe or by setCurrentItem, updates m_Index and tells the
			// host, which moves the list selection.
			@Override
			public void onPageSelected(int position) 
			{
				m_Index = position;
				m_SelectedItemChangeListener.OnWebViewSelectedItemChange(position);
				
			}};
	public void loadAndRender (int index)
	{
		m_NewsList.clear();
		// Works on a copy, so later changes to activeNewsList do not alter the pages until the
		// next load.
		m_NewsList = (ArrayList<HashMap<String, String>>) NewsTabActivity.activeNewsList.clone();
		Button linkBtn = (Button)mFragmentView.findViewById(R.id.linkOpen); 
		
		TextView txt = (TextView)mFragmentView.findViewById(R.id.webViewNoDataAvailable);
		if (linkBtn!=null)
		{
			// With an empty list, the link button is hidden and the no-data text is shown instead.
			if (m_NewsList.isEmpty())
			{
				linkBtn.setVisibility(View.INVISIBLE);
			}
			else
			{
				linkBtn.setVisibility(View.VISIBLE);
			}
		}
		if (txt!=null)
		{
			if (m_NewsList.isEmpty())
			{
				txt.setVisibility(View.VISIBLE);
			}
			else
			{
				txt.setVisibility(View.GONE);
			}
		}
		ProgressBar pb = (ProgressBar)mFragmentView.findViewById(R.id.webviewProgress);
		// The adapter is created once, together with the progress bar; later loads only pass it
		// the new list through reload.
		if (m_PagerAdapter==null)
		{
			m_PagerAdapter = new NewsPagerAdapter(m_Context, m_NewsList, pb);
			if (m_Pager!=null)
			{
				m_Pager.setAdapter(m_PagerAdapter);
			}
		}
		else
		{
			m_PagerAdapter.reload(m_NewsList);
		}
		if (m_Pager!=null)
		{
			// ViewPager clamps an out-of-range index to the available pages; the index follows it,
			// as no page change is reported when the clamped page is already the current one.
			m_Pager.setCurrentItem(index, true);
			m_Index = m_Pager.getCurrentItem();
		}
	}
	/**
	 * Always restarts at the first article, matching the activity resetting its m_Index to 0.
	 */
	public void notifyListChange ()
	{
		loadAndRender(0);
	}
	
	// returns true if the web view was navigated back to the article content
	public  boolean goBack()
	{
		// Finds the current page's WebView by a tag equal to m_Index, boxed to an Integer. The
		// adapter must tag each page's view with its position for this lookup to succeed.
		WebView wv= (WebView) m_Pager.findViewWithTag(m_Index);
		boolean bRet=false;
		if (wv!=null)
		{
			WebBackForwardList wbfl = wv.copyBackForwardList();
			WebHistoryItem whi = wbfl.getCurrentItem();
			// Uses the current URL, or the original URL when the current one is null.
			String origUrl=null;
			if (whi.getUrl()!=null)
			{
				origUrl = whi.getUrl();
			}
			else
			{
				origUrl = whi.getOriginalUrl();
			}
			if (origUrl!=null)
			{
				Log.d("WW", origUrl);
				String txt = NewsPagerAdapter.ORIGINAL_URL_FOR_ARTICLE;
				// Any URL other than the article marker means the user followed a link inside the
				// page. The article HTML is rebuilt from the adapter with the article display
				// settings restored, and the marker is passed as the history URL.
				if (origUrl.equals(txt)==false)
				{
					wv.getSettings().setJavaScriptEnabled(false);
					wv.getSettings().setLoadWithOverviewMode(false);
					wv.getSettings().setUseWideViewPort(false);
		    		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
					String finalText = m_PagerAdapter.loadArticleContent(m_Index);
					wv.loadDataWithBaseURL("file:///android_res/drawable/", finalText, "text/html", "UTF-8",txt);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Opens the current article's LINK with ACTION_VIEW.
	 */
	public void openLink(View view)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_NewsList.get(m_Index).get(NewsInfo.NewsListItemNames.LINK)));
    	startActivity(myIntent);
	}

	public void setSelectedArticle(int index) 
	{
		// WebView set active page
		m_Pager.setCurrentItem(index, true);
	}
    /**
     * Single-choice dialog starting at the saved font. Each pick is saved at once and the pages
     * are rebuilt at the current item; the dialog stays open until OK.
     */
    public void setFontType()
    {
    	String[] sysfonts = getResources().getStringArray(R.array.fonts);
		int chosenFont = Preferences.loadPrefFontType(m_Context);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(m_Context);
		alt_bld.setTitle(getString(R.string.menu_font_face));
		alt_bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		alt_bld.setSingleChoiceItems(sysfonts, chosenFont, 
				new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	Preferences.savePrefFontType(m_Context,item);
					int curritem = m_Pager.getCurrentItem();
					loadAndRender(curritem);
			    }
			});
		AlertDialog alert = alt_bld.create();
		alert.show();
		
    }

    /**
     * Same flow as setFontType, but for the saved zoom level.
     */
    public void setFontSize()
    {
    	String[] sysfontssize = getResources().getStringArray(R.array.zoom_levels_names);
		int setfontsize = Preferences.loadPrefZoomLevel(m_Context);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(m_Context);
		alt_bld.setTitle(getString(R.string.menu_font_size));
		alt_bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		alt_bld.setSingleChoiceItems(sysfontssize, setfontsize, 
				new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	Preferences.savePrefZoomLevel(m_Context,item);
					int curritem = m_Pager.getCurrentItem();
					loadAndRender(curritem);
			    }
			});
		AlertDialog alert = alt_bld.create();
		alert.show();
    }
    
	public void openLinkInBrowser()
	{
		// Does nothing when the list is empty or m_Index is past its end.
		if (m_NewsList.size()> m_Index)
		{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_NewsList.get(m_Index).get(NewsInfo.NewsListItemNames.LINK)));
	    	startActivity(myIntent);
		}
	}
}
