/*
 * Supplies one WebView page per news item to a ViewPager. Each item is rendered by filling the
 * article.html asset template with its title, link, author, date and content, plus the zoom and
 * font preferences. Items whose content holds an "lh" div get that block trimmed and styled with
 * g.css; all others keep their full content and use other.css. Because getItemPosition always
 * answers POSITION_NONE, every notifyDataSetChanged, as in reload, makes the pager rebuild each
 * page from the current list. All pages share one progress bar, a client that opens followed links
 * in the same page, and a touch listener built on a GestureDetector.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsPagerAdapter extends PagerAdapter  {

	/**
	 * Passed as the history URL each time an article page is loaded.
	 */
	public static final String ORIGINAL_URL_FOR_ARTICLE = "com.seltelor.dinfo:article";
	private Context m_Context;
	private NewsPagerAdapter self = this;	
	private ArrayList<HashMap<String, String> > m_NewsList = new ArrayList<HashMap<String, String> >();
	private String m_Template = "";
	private String m_GoogleCss = "";
	private String m_OtherCss = "";
	private ProgressBar m_WebViewProggress;
	private int m_ZoomLevel;
	private int m_FontType;
	
	public NewsPagerAdapter(Context context, ArrayList<HashMap<String, String> > newsList, ProgressBar progressBar) {
		
		m_Context = context;	
		m_NewsList = newsList;
		// A missing or unreadable asset yields an empty string from readTemplate, so an empty
		// template renders a blank page and an empty stylesheet leaves the page unstyled.
		m_Template = readTemplate("article.html");
		m_GoogleCss = readTemplate("g.css");
		m_OtherCss = readTemplate("other.css");

		// m_OnGestureListener has a field initializer, and field initializers run before this
		// constructor body, so it is already set here even though it is declared further down.
		m_GestureDetector = new GestureDetector(m_OnGestureListener);
		m_GestureDetector.setOnDoubleTapListener(new WebViewActivityTapListener());
		
		m_WebViewProggress = progressBar;
		m_ZoomLevel = Preferences.loadPrefZoomLevel(m_Context);
		m_FontType = Preferences.loadPrefFontType(m_Context);
		
	}
	
	 @Override
	 public void destroyItem(View collection, int position, Object view) {
        // Pages are added and removed directly as children of the pager.
        ViewPager coll = (ViewPager) collection;
        coll.removeView((View) view);		   
	 }
	 
	 @Override
	 public void finishUpdate(View container) {}

	 @Override
	 public int getItemPosition(Object object) {
	      // Reports every page as gone, so after notifyDataSetChanged the pager destroys and
	      // re-creates all live pages instead of keeping stale articles.
	      return POSITION_NONE;
	 }

	 @Override
	 public int getCount() {
        return m_NewsList.size();
	 }

	 @Override 
	 public Object instantiateItem(View collection, int pos) {
        ViewPager coll = (ViewPager) collection;
        View v = setArticle(pos);
        // The WebView itself is the key object, which isViewFromObject matches by identity.
        coll.addView(v, 0);
        return v;
	 }

	 @Override
	 public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
	 }

	 @Override
	 public void restoreState(Parcelable state, ClassLoader loader) {}

	 @Override
	 public Parcelable saveState() {
	     return null;
	 }

	 @Override
	 public void startUpdate(View container) {}
	 
	 @Override
	 public void finishUpdate(ViewGroup container) {		
        super.finishUpdate(container);
	 }
	 
	 public void reload(ArrayList<HashMap<String, String> > newData) {
		// Empties the previous list object before switching to newData, then rereads zoom and font
		// so the rebuilt pages use the current preferences.
		m_NewsList.clear();
		m_NewsList = newData; 
		m_ZoomLevel = Preferences.loadPrefZoomLevel(m_Context);
		m_FontType = Preferences.loadPrefFontType(m_Context);
		notifyDataSetChanged();		 
	 }
	 
	 public View setArticle(int index) {
		 LayoutInflater mInflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     WebView v = (WebView) mInflater.inflate(R.layout.web_view_page, null); 
	     // The tag records which list index this page shows.
	     v.setTag(Integer.valueOf(index));
		 
	     WebSettings webSettings = v.getSettings();
		 webSettings.setSavePassword(true);
		 webSettings.setSaveFormData(true); 
		 // Article markup comes from the feeds, so no script runs in it; followed web links turn it back on.
		 webSettings.setJavaScriptEnabled(false);
		 webSettings.setSupportZoom(true);
		 webSettings.setBuiltInZoomControls(true);
		 // setDisplayZoomControls exists from API 11 on; there, pinch zoom stays on while the
		 // on-screen zoom buttons are hidden.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 webSettings.setDisplayZoomControls(false);
		 }
		 webSettings.setLoadWithOverviewMode(false);
		 webSettings.setUseWideViewPort(false);
		 webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		 
		 v.setWebViewClient(new WebViewActivityClient());
		 v.setWebChromeClient(new WebViewActivityChromeClient());
		 v.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);		
		 
		 final String finalText = loadArticleContent(index); 
		 
		 v.setOnTouchListener(m_OnTouchListener);	
		 // The drawable resource base lets relative references in the template resolve to app
		 // drawables; the article is passed as text/html in UTF-8.
		 v.loadDataWithBaseURL("file:///android_res/drawable/", finalText , "text/html" , "UTF-8", ORIGINAL_URL_FOR_ARTICLE);
		 
		 return v;
	 }
	 
	 public String loadArticleContent(int index)
	 {
		 String content = m_NewsList.get(index).get(NewsInfo.NewsListItemNames.CONTENT);
		 // Matches the opening tag of the first div with class lh, whose attributes may hold
		 // quoted > characters, and lazily captures its body up to the next </div>, so a nested
		 // div cuts the capture short.
		 Pattern p = Pattern.compile("<div class=\"lh\"(?:[^>\"']|\"[^\"]*\"|'[^']*')*>(.*?)(?=</div>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		 Matcher matcher = p.matcher(content);
		 String text = "";
		 boolean matchFound = matcher.find(); 
		
		 if(matchFound) 
		 {
			    // groupCount is 1, so the loop ends with text holding group 1, the div's inner
			    // markup.
			    for(int i=0; i <= matcher.groupCount(); i++) { // loop through groups
			        text = matcher.group(i); 
			     }
			    
			    if (text == null)
			    {
			    	content = "";
			    }
			    else
			    {
			    	// Cleans the captured block: font size -1 becomes 3 and protocol-relative
			    	// image sources get http:. Then the first link's opening tag and text, the
			    	// first <br />, the first font tag with its text and the next <br /> are
			    	// removed; their closing tags stay in place.
			    	content = text.replace("<font size=\"-1\">", "<font size=\"3\">");
			    	content = content.replace("src=\"//", "src=\"http://");
			    	content = content.replaceFirst("<a (?:[^>\"']|\"[^\"]*\"|'[^']*')*>(.*?)(?=</a>)", "");
			    	content = content.replaceFirst("<br />", "");
			    	content = content.replaceFirst("<font (?:[^>\"']|\"[^\"]*\"|'[^']*')*>(.*?)(?=</font>)", "");  			    	  			    	
			    	content = content.replaceFirst("<br />", "");    	
			    }
			    
			    // Title, link and author are HTML-encoded, but content is inserted as markup; in
			    // this branch "{feed} - " is dropped from the template rather than filled.
			    text = m_Template.replace("{css}", m_GoogleCss).replace("{title}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.TITLE))).replace("{link}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.LINK))).replace("{content}", content)
			    		.replace("{feed} - ", "").replace("{author}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.AUTHOR)));
			 }
			 else
			 {
				 // Content without the lh div is inserted whole, and the encoded feed name fills
				 // {feed}.
				 text = m_Template.replace("{css}", m_OtherCss).replace("{title}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.TITLE))).replace("{link}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.LINK))).replace("{content}", content).replace("{feed}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.FEED)))
				    		 .replace("{author}", TextUtils.htmlEncode(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.AUTHOR)));
			 }
			 
			 	Calendar articleDate = DateConversions.convertStringToCalendar(m_NewsList.get(index).get(NewsInfo.NewsListItemNames.PUBLISHEDDATE));
		        String date = DateConversions.formatStringFromMiliseconds(m_Context, articleDate.getTimeInMillis());
			 	
			 	// A saved font index past the end of the fonts array, such as 5 with three
			 	// entries, falls back to 0; the zoom index is used as saved.
			 	if (m_FontType >= m_Context.getResources().getStringArray(R.array.fonts).length)
			 	{
			 		m_FontType=0;
			 	}
				 	
			    final String finalText = text.replace("{scale}",m_Context.getResources().getStringArray(R.array.zoom_levels)[m_ZoomLevel])
				    				 .replace("{font}",m_Context.getResources().getStringArray(R.array.fonts)[m_FontType].toLowerCase())
				    				 .replace("{date}", date);
			    
			    return finalText;
	 }
	 
		private String readTemplate(String fileName)
		{
			String ret = "";
			
			AssetManager am = m_Context.getAssets();
			 
			try {
					InputStream inputStream = am.open(fileName);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

					// Reads one byte at a time until end of stream; the bytes then become a string
					// in the platform default charset.
					int i = inputStream.read();
					while (i != -1)
					{
						byteArrayOutputStream.write(i);
						i = inputStream.read();
					}
					
					inputStream.close();
					ret =  byteArrayOutputStream.toString();
				} catch (IOException e) {
					// On failure ret stays empty, because it is assigned only after a full read.
					e.printStackTrace();
				}
			
			return ret;
		}
		
		GestureDetector m_GestureDetector;
		
		View.OnTouchListener m_OnTouchListener = new View.OnTouchListener() {

			@Override  
			public boolean onTouch(View v, MotionEvent event) {  
				
				boolean ret = false;
				
				// When the detector reports the event handled, the page's text zoom is set to 150
				// percent and the touch is consumed; returning false lets the WebView scroll and
				// zoom as usual.
				if (m_GestureDetector.onTouchEvent(event))  
				{ 
					WebView vv = (WebView)v;
					vv.getSettings().setTextZoom(150);
					ret = true;
				}
				
				return ret;				
			}
		};
		
		/**
		 * Every callback here returns false, declining its gesture.
		 */
		GestureDetector.OnGestureListener m_OnGestureListener = new GestureDetector.OnGestureListener() {
		    	
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {					
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		};
		
		private class WebViewActivityTapListener implements GestureDetector.OnDoubleTapListener {
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
		}
			
		private class WebViewActivityClient extends WebViewClient {  
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				    // Followed links load in this same WebView; JavaScript is turned on for
				    // addresses starting with http and turned off for anything else, such as file
				    // pages.
				    view.getSettings().setJavaScriptEnabled(url.startsWith("http"));
				    view.loadUrl(url);
				    // Web pages get a layout for full sites: overview mode with a wide viewport
				    // and narrow columns below API 18, and text autosizing from API 18 on.
				    if (!url.startsWith("file")) {
				    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {	    		
				    		view.getSettings().setLoadWithOverviewMode(true);
				    		view.getSettings().setUseWideViewPort(true);
				    		view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
				    	} else {	    		
				    		view.getSettings().setLoadWithOverviewMode(false);
				    		view.getSettings().setUseWideViewPort(false);
				    		view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);		    			    		
				    	}
				    }
				    
					// Returning true tells the WebView the URL has already been handled here.
					return true;  
			}				
		}  
		    
		
		private class WebViewActivityChromeClient extends WebChromeClient {  
			@Override
			public void onProgressChanged(WebView view, int progress)   
				{
					// The bar is shared by all pages, so loads of neighbouring pages the pager
					// builds ahead also move it; it appears when a load below 100 starts and hides
					// at 100.
					if (progress < 100 && m_WebViewProggress.getVisibility() == View.INVISIBLE) {
						m_WebViewProggress.setVisibility(View.VISIBLE);
					}
					m_WebViewProggress.setProgress(progress);
					if (progress == 100) {
						m_WebViewProggress.setVisibility(View.INVISIBLE);
					}
				}  
		}	
		
}
