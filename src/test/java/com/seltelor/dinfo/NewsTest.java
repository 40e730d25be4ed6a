/*
 * Exercises the news side of the app under Robolectric against a local test server that is started
 * fresh for every test. It covers fetching followed feeds into the news table, the news tab's list
 * and feed filter, the paged article reader, the refresh progress dialog, feed search and
 * following, and the settings feed list. Helpers build on each other: followBoth follows two feeds
 * and runs one successful update, and openReader and the CSS test then rely on that stored news.
 * Update completion is detected from the broadcasts recorded on the shadow application, not from
 * return values. Several tests stop the server and point the HTTP proxy at port 9 so that every
 * fetch fails to connect.
 */
package com.seltelor.dinfo;

import static com.seltelor.dinfo.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * TECH is followed as a plain feed and WORLD as a Google News section; later asserts compare
	 * WORLD with request URLs that have locale parameters appended.
	 */
	static final String TECH = "http://www.techdaily.example/rss.xml";
	static final String WORLD = "http://news.google.com/news?pz=1&cf=all&output=rss&topic=w";
	/**
	 * Recreated for each test; it provides the application, a server that records request URLs,
	 * and helpers to follow feeds, store news and run pending work.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The server must be up before any test fetches anything. tearDown stops it again even in
		// tests that already stopped it themselves.
		host.startServer();
	}

	@After
	public void tearDown() {
		host.stopServer();
	}


	/**
	 * Returns, in send order, every broadcast with this action that the application has sent so
	 * far. The list only grows during a test, so callers compare sizes taken before and after an
	 * action to find the new broadcasts.
	 */
	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found.add(i);
		return found;
	}

	/**
	 * Returns the "success" extra of the newest end broadcast, or -1 if it has none. The count
	 * taken first makes the wait stop only at this update's end: if two earlier updates have
	 * ended, before is 2 and waiting continues until a third arrives.
	 */
	private int updateNews() throws Exception {
		final int before = sent(NewsInfo.NEWS_UPDATE_PROGRESS_END).size();
		new NewsInfo(host.app).updateNews(true);
		host.waitFor(() -> sent(NewsInfo.NEWS_UPDATE_PROGRESS_END).size() > before);
		List<Intent> ends = sent(NewsInfo.NEWS_UPDATE_PROGRESS_END);
		return ends.get(ends.size() - 1).getIntExtra("success", -1);
	}

	/**
	 * Follows the plain feed with index "-1" and the Google section with index "100", then
	 * updates. The tests expect this to leave four stored rows, two per feed, plain feed first.
	 */
	private void followBoth() throws Exception {
		host.follow("Tech Daily", TECH, "MY", "-1");
		host.follow("World", WORLD, DatabaseWeatherOnline.FeedType.GOOGLE, "100");
		assertEquals(1, updateNews());
	}

	@Test
	public void anUpdateFetchesEveryFollowedFeedIntoTheNewsTable() throws Exception {
		// With nothing followed, an update still reports success and sends no request.
		assertEquals(1, updateNews());
		assertTrue(host.server.requests.isEmpty());

		followBoth();
		ArrayList<HashMap<String, String>> news = NewsInfo.getCopyOfData(host.app);
		// Every row carries exactly these eight keys, whatever the type of its feed.
		assertEquals(4, news.size());
		for (HashMap<String, String> row : news)
			assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("title", "link", "author", "publishedDate",
					"contentSnippet", "content", "feed", "idx")), new java.util.TreeSet<String>(row.keySet()));
		assertEquals("New phone lasts a week on one charge", news.get(0).get("title"));
		assertEquals("Tech Daily", news.get(0).get("feed"));
		assertEquals("Ada Byte", news.get(0).get("author"));
		// For a Google section the title keeps its source suffix, the feed name gains " - Google
		// News", and idx carries the index given when the feed was followed.
		assertEquals("Rain due - BBC", news.get(2).get("title"));
		assertEquals("World - Google News", news.get(2).get("feed"));
		assertEquals("100", news.get(2).get("idx"));
		assertTrue(news.get(2).get("content").contains("<div class=\"lh\">"));
		// The second request is the Google one: the default locale en_us becomes hl=en and ned=US,
		// and that locale is then saved.
		assertEquals(WORLD + "&hl=en&ned=US", host.server.requests.get(1));
		assertEquals("en_us", Preferences.loadGoogleFeedsLocale(host.app));
		// The second status broadcast reports pos 1 out of length 2, matching the two followed
		// feeds.
		List<Intent> status = sent("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_STATUS");
		assertEquals(1, status.get(1).getIntExtra("pos", -1));
		assertEquals(2, status.get(1).getIntExtra("length", -1));
		// The last-update time is stamped within the past minute, and the static m_NewUpdate flag
		// is left set.
		assertTrue(System.currentTimeMillis() - Preferences.loadPrefNewsLastUpdate(host.app) < 60000);
		assertTrue(NewsInfo.m_NewUpdate);
	}

	@Test
	public void aFailedFetchKeepsTheStoredNewsAndTheLocaleFallsBackToEnUs() throws Exception {
		followBoth();
		// Clearing the log makes request indexes count from this test's updates: each update makes
		// two requests, and the Google one is second.
		host.server.requests.clear();
		Preferences.saveGoogleFeedsLocale(host.app, "de_de");
		assertEquals(1, updateNews());
		// "de_de" is split at the underscore into language de and the upper-cased country DE.
		assertEquals(WORLD + "&hl=de&ned=DE", host.server.requests.get(1));
		// A value not in language_country form falls back to en and US, and en_us overwrites the
		// stored value.
		Preferences.saveGoogleFeedsLocale(host.app, "german");
		assertEquals(1, updateNews());
		assertEquals(WORLD + "&hl=en&ned=US", host.server.requests.get(3));
		assertEquals("en_us", Preferences.loadGoogleFeedsLocale(host.app));

		// With the server stopped and the proxy pointing at port 9 on the loopback address, the
		// update returns 0 and the four stored rows are kept.
		host.stopServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		assertEquals(0, updateNews());
		assertEquals(4, NewsInfo.getCopyOfData(host.app).size());
	}

	private NewsTabActivity openNewsTab() {
		// The news tab reads a widget id extra. setup runs the activity through resume, so the
		// list is drawn as soon as this returns.
		Intent intent = new Intent(host.app, NewsTabActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		return Robolectric.buildActivity(NewsTabActivity.class, intent).setup().get();
	}

	/**
	 * Builds each adapter row fresh, without a recycled view, and joins its two text lines with
	 * "|".
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, android.R.id.text1) + "|" + text(row, android.R.id.text2));
		}
		return rows;
	}

	@Test
	public void theNewsTabListsFiltersAndOpensItems() throws Exception {
		NewsTabActivity tab = openNewsTab();
		// Before any update has run, the empty-state view is shown.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.newsViewNoDataAvailable).getVisibility());
		followBoth();
		// Lets the update's broadcasts reach the open tab so that it reloads its list.
		host.run();
		ListView list = (ListView) tab.findViewById(R.id.newsView);
		assertEquals(View.GONE, tab.findViewById(R.id.newsViewNoDataAvailable).getVisibility());
		// A Google row shows the title before the dash on the first line and the source after it,
		// leading space kept, on the second.
		assertEquals("Rain due| BBC", rows(list).get(2));
		assertEquals("New phone lasts a week on one charge|Ada Byte", rows(list).get(0));

		// Picking chooser position 2 saves that feed name, relabels the chooser button and narrows
		// the list to that feed's two items.
		tab.findViewById(R.id.newsListChosenFeed).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("World - Google News", chooser.getListView().getAdapter().getItem(2).toString());
		shadowOf(chooser).clickOnItem(2);
		assertEquals("World - Google News", Preferences.loadPrefChosenFeed(host.app));
		assertEquals("World - Google News", text(tab.getWindow().getDecorView(), R.id.newsListChosenFeed));
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 of the filtered list is the second World article. With cached data in use,
		// the reader opens at that index; with cached data off, the article's own link is opened
		// instead.
		list.performItemClick(null, 1, 1);
		Intent reader = shadowOf(tab).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(1, reader.getIntExtra(NewsTabActivity.SELECTED_ITEM_INDEX, -1));
		Preferences.savePrefUseCachedData(host.app, false);
		list.performItemClick(null, 1, 1);
		assertEquals("http://news.example/ports-reopen", shadowOf(tab).getNextStartedActivity().getDataString());

		// A chosen feed that is no longer followed is reset to empty when FILTER_FEEDS arrives,
		// and all four rows come back.
		Preferences.savePrefChosenFeed(host.app, "A feed since deleted");
		host.app.sendBroadcast(new Intent(NewsInfo.FILTER_FEEDS));
		host.run();
		assertEquals("", Preferences.loadPrefChosenFeed(host.app));
		assertEquals(4, list.getAdapter().getCount());

		// Opened with no extras the tab still starts.
		Robolectric.buildActivity(NewsTabActivity.class).setup();
	}

	/**
	 * Opens the news tab first because the reader pages through the list that the tab fills.
	 */
	private WebViewActivity openReader(int index) throws Exception {
		followBoth();
		openNewsTab();
		return Robolectric.buildActivity(WebViewActivity.class,
				new Intent(host.app, WebViewActivity.class).putExtra("index", index)).setup().get();
	}

	/**
	 * Finds a page by its position tag and returns the HTML last loaded into that WebView.
	 */
	private String page(Activity reader, int index) {
		ViewPager pager = (ViewPager) reader.findViewById(R.id.webviewHolder);
		WebView page = (WebView) pager.findViewWithTag(index);
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theReaderPagesArticlesWithFontMenusLinkAndBack() throws Exception {
		WebViewActivity reader = openReader(2);
		host.run();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.webviewHolder);
		assertEquals(2, pager.getCurrentItem());
		String html = page(reader, 2);
		assertTrue(html.contains("<a href=\"http://news.example/rain-due\">Rain due - BBC</a>"));
		assertTrue(html.contains("Heavy rain is expected"));
		// Default settings give a sans-serif face at 100% size.
		assertTrue(html.contains("font-family: sans-serif; font-size: 100%;"));

		// Item 1 of the face dialog and item 4 of the size dialog are saved and the page reloads:
		// type 1 gives serif, and level 4 gives 150%.
		shadowOf(reader).clickMenuItem(R.id.menuWebViewFontFace);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(reader).clickMenuItem(R.id.menuWebViewFontSize);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		host.run();
		assertEquals(1, Preferences.loadPrefFontType(host.app));
		assertEquals(4, Preferences.loadPrefZoomLevel(host.app));
		assertTrue(page(reader, 2).contains("font-family: serif; font-size: 150%;"));

		// Page 1 is the plain feed's second article; linkOpen starts an activity on that article's
		// link.
		pager.setCurrentItem(1);
		host.run();
		reader.findViewById(R.id.linkOpen).performClick();
		assertEquals("http://www.techdaily.example/2026/12/office-suite", shadowOf(reader).getNextStartedActivity().getDataString());

		// The web engine records each page it loads; after a followed link Back shows the article again.
		WebView shown = (WebView) pager.findViewWithTag(1);
		// The feed's markup runs no script.
		assertFalse(shown.getSettings().getJavaScriptEnabled());
		// A followed web page runs its own scripts; Back shows the article with none again.
		shadowOf(shown).getWebViewClient().shouldOverrideUrlLoading(shown, "http://www.techdaily.example/other");
		// Following a link in the article turns scripting on for the page that is loaded.
		assertTrue(shown.getSettings().getJavaScriptEnabled());
		shadowOf(shown).pushEntryToHistory("http://www.techdaily.example/other");
		// Back with a followed page in the history is consumed: the article is reloaded with
		// scripting off, the article marker is its history URL, and no result is set.
		assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(shown.getSettings().getJavaScriptEnabled());
		assertEquals(NewsPagerAdapter.ORIGINAL_URL_FOR_ARTICLE, shadowOf(shown).getLastLoadDataWithBaseURL().historyUrl);
		assertNull(shadowOf(reader).getResultIntent());
		// Once the history ends at the article marker, Back finishes the reader with RESULT_OK and
		// the current index 1.
		shadowOf(shown).pushEntryToHistory(NewsPagerAdapter.ORIGINAL_URL_FOR_ARTICLE);
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals(1, shadowOf(reader).getResultIntent().getIntExtra("index", -1));
		// Keys other than Back leave a followed page alone.
		shadowOf(shown).pushEntryToHistory("http://www.techdaily.example/other");
		// The same loaded-data object afterwards proves the volume key reloaded nothing.
		Object followed = shadowOf(shown).getLastLoadDataWithBaseURL();
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertSame(followed, shadowOf(shown).getLastLoadDataWithBaseURL());

		// An index past a one-article list shows that article, and its link opens.
		host.storeNews("Solo", "A", "Solo feed");
		// Filtering to a one-article feed makes index 3 lie past the end, and the reader shows the
		// single article. The link stored by storeNews ends in the title's hash code.
		Preferences.savePrefChosenFeed(host.app, "Solo feed");
		openNewsTab();
		WebViewActivity solo = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(host.app, WebViewActivity.class).putExtra("index", 3)).setup().get();
		host.run();
		solo.findViewById(R.id.linkOpen).performClick();
		assertEquals("http://news.example/" + "Solo".hashCode(), shadowOf(solo).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheReaderHasASideListWithFeedChooserAndDrawer() throws Exception {
		// The large qualifier gives the reader a layout that includes the side list fragment.
		WebViewActivity reader = openReader(0);
		host.run();
		ListView side = (ListView) reader.findViewById(R.id.list_view_fragment).findViewById(R.id.newsView);
		assertEquals(4, side.getAdapter().getCount());
		// Clicking row 3 in the side list moves the pager to page 3.
		side.performItemClick(null, 3, 3);
		host.run();
		assertEquals(3, ((ViewPager) reader.findViewById(R.id.webviewHolder)).getCurrentItem());
		// The list drawn again keeps the news it shares with the news tab.
		NewsListFragment sideList = (NewsListFragment) reader.getSupportFragmentManager().findFragmentById(R.id.list_view_fragment);
		// Rendering the list again still gives all four rows.
		sideList.loadAndRender();
		assertEquals(4, side.getAdapter().getCount());

		// Picking in the reader's chooser saves the feed and sends FILTER_FEEDS as the latest
		// broadcast, so other open lists filter as well.
		reader.findViewById(R.id.newsListChosenFeed).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Tech Daily", Preferences.loadPrefChosenFeed(host.app));
		assertEquals(NewsInfo.FILTER_FEEDS, shadowOf(host.app).getBroadcastIntents()
				.get(shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());

		View drawer = reader.findViewById(R.id.right_driwer_button);
		View sideView = reader.findViewById(R.id.list_view_fragment);
		// Dragging left from x 300 to 100 hides the side list with a negative left margin equal to
		// its width and widens the handle to 25. Dragging right from 10 to 250 shows the list
		// again and collapses the handle to 0.
		swipe(drawer, 300, 100);
		assertEquals(-sideView.getWidth(), ((RelativeLayout.LayoutParams) sideView.getLayoutParams()).leftMargin);
		assertEquals(25, drawer.getLayoutParams().width);
		swipe(drawer, 10, 250);
		assertEquals(0, ((RelativeLayout.LayoutParams) sideView.getLayoutParams()).leftMargin);
		assertEquals(0, drawer.getLayoutParams().width);
		sideList.setSideDrawerWidth(40);
		// setSideDrawerWidth sets the handle width directly.
		assertEquals(40, drawer.getLayoutParams().width);

		// A drag cancelled on its way leaves nothing behind for the next touch.
		long t = SystemClock.uptimeMillis();
		// Starts a drag that is cancelled instead of lifted.
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, 100, 10, 0));
		int left = ((RelativeLayout.LayoutParams) sideView.getLayoutParams()).leftMargin;
		// A zero-length swipe after the cancel must leave the margin unchanged, which shows that
		// the cancelled drag's start point was discarded.
		swipe(drawer, 20, 20);
		assertEquals(left, ((RelativeLayout.LayoutParams) sideView.getLayoutParams()).leftMargin);
	}

	/**
	 * Sends a down event, one move and an up event at y 10, spaced 50 ms apart.
	 */
	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void theRefreshDialogShowsEachUpdateAndClosesWhenAllSucceed() throws Exception {
		// Setting coordinates makes the refresh update the weather as well as the news.
		Preferences.savePrefLatitude(host.app, "45.464200");
		Preferences.savePrefLongitude(host.app, "9.190000");
		WebViewActivity reader = openReader(0);
		host.server.requests.clear();
		shadowOf(reader).clickMenuItem(R.id.menuWebViewRefresh);
		ProgressUpdateActivity progress = (ProgressUpdateActivity) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		host.waitFor(() -> !progress.isShowing());
		// Counts two status broadcasts beyond the two sent during followBoth.
		assertEquals(2, sent("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_STATUS").size() - 2);

		// The weather fails first, then the news succeed: the row left is the weather's.
		shadowOf(reader).clickMenuItem(R.id.menuWebViewRefresh);
		ProgressUpdateActivity half = (ProgressUpdateActivity) ShadowDialog.getLatestDialog();
		ListView halfRows = (ListView) half.findViewById(R.id.progressUpateList);
		// The weather item 1 fails with -1 and then news item 0 succeeds. idleFor delivers each
		// broadcast, and only the failed row is left.
		host.app.sendBroadcast(new Intent("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END").putExtra("item", 1).putExtra("success", -1));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		host.app.sendBroadcast(new Intent(NewsInfo.NEWS_UPDATE_PROGRESS_END).putExtra("item", 0).putExtra("success", 1));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(1, halfRows.getChildCount());
		assertEquals("Weather - location not set", text(halfRows.getChildAt(0), R.id.updateProgressText));
		half.dismiss();
		host.run();

		// The news succeed first: the row left is the weather's, even before the list is laid out again.
		ProgressUpdateActivity newsFirst = new ProgressUpdateActivity(reader);
		newsFirst.create();
		host.app.sendBroadcast(new Intent(NewsInfo.NEWS_UPDATE_PROGRESS_END).putExtra("item", 0).putExtra("success", 1));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		ListView left = (ListView) newsFirst.findViewById(R.id.progressUpateList);
		assertEquals("Weather", text(left.getAdapter().getView(0, null, left), R.id.updateProgressText));

		// Clearing the latitude and the last weather update makes the weather fail for lack of a
		// location, while the stopped server makes the news fail to connect.
		Preferences.savePrefLatitude(host.app, "");
		Preferences.savePrefWeatherLastUpdate(host.app, 0);

		host.stopServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		shadowOf(reader).clickMenuItem(R.id.menuWebViewRefresh);
		ProgressUpdateActivity failing = (ProgressUpdateActivity) ShadowDialog.getLatestDialog();
		// The thresholds include end broadcasts sent earlier in this test, including the manual
		// ones, so they are reached only once this refresh has ended both updates.
		host.waitFor(() -> sent(NewsInfo.NEWS_UPDATE_PROGRESS_END).size() >= 5 && sent("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END").size() >= 4);
		ListView rows = (ListView) failing.findViewById(R.id.progressUpateList);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			texts.add(text(rows.getAdapter().getView(i, null, rows), R.id.updateProgressText));
		// Failed rows stay listed with their cause, and the dialog stays open.
		assertTrue(texts.toString(), texts.contains("News - 1/2 - no connection"));
		assertTrue(texts.toString(), texts.contains("Weather - location not set"));
		assertTrue(failing.isShowing());
	}

	private MyNewsFeeds openMyFeeds() {
		return Robolectric.buildActivity(MyNewsFeeds.class).setup().get();
	}

	/**
	 * Joins each row's top and bottom text with "|".
	 */
	private List<String> feedRows(MyNewsFeeds feeds) {
		ListView list = (ListView) feeds.findViewById(R.id.myFeedsList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.myFeedsRowTopText) + "|" + text(row, R.id.myFeedsRowBottomText));
		}
		return rows;
	}

	@Test
	public void myFeedsResolvesAUrlSearchesWordsAndFollowsATickedFeed() throws Exception {
		MyNewsFeeds feeds = openMyFeeds();
		EditText search = (EditText) feeds.findViewById(R.id.searchFeedText);
		// A URL is checked as a feed and yields one row with its title and description.
		search.setText(TECH);
		feeds.OnSearchFeedButtonClick(null);
		// The search runs behind a progress dialog, so the test polls the rows instead of reading
		// them at once.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.waitFor(() -> feedRows(feeds).size() == 1);
		assertEquals("Tech Daily|A new handset claims seven days of use between charges.", feedRows(feeds).get(0));

		// Plain words go to the feed find query, with the space encoded as a plus sign.
		search.setText("world news");
		feeds.OnSearchFeedButtonClick(null);
		host.waitFor(() -> feedRows(feeds).size() == 2);
		assertEquals(java.util.Arrays.asList("World - Google News|Google News world section",
				"World Report|World news and politics from our correspondents"), feedRows(feeds));
		assertTrue(host.server.requests.stream().anyMatch(r -> r.contains("/ajax/services/feed/find?v=1.0&q=world+news")));

		// A URL that resolves to no feed ends in the failure toast.
		search.setText("http://www.unknown.example/feed?id=1");
		feeds.OnSearchFeedButtonClick(null);
		host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(host.app.getString(R.string.feed_settings_addfeed_failed), ShadowToast.getTextOfLatestToast());

		search.setText("politics");
		feeds.OnSearchFeedButtonClick(null);
		host.waitFor(() -> feedRows(feeds).size() == 1);
		ListView list = (ListView) feeds.findViewById(R.id.myFeedsList);
		View row = list.getAdapter().getView(0, null, list);
		CheckBox tick = (CheckBox) row.findViewById(R.id.myFeedsRowCheckEnabled);
		// The box is ticked first and then passed to the handler, which follows the row's feed as
		// type MY.
		tick.setChecked(true);
		feeds.OnMyFeedsCheckClick(tick);
		HashMap<String, String> followed = DatabaseWeatherOnline.readRecord(DatabaseWeatherOnline.FEEDS_TABLE, host.app);
		assertEquals("World Report", followed.get("title"));
		assertEquals("http://www.worldreport.example/feed.xml", followed.get("link"));
		assertEquals("MY", followed.get("type"));
		// A new search reuses the ticked row for a feed not ticked: it shows no tick.
		search.setText("world news");
		feeds.OnSearchFeedButtonClick(null);
		host.waitFor(() -> feedRows(feeds).size() == 2);
		assertFalse(((CheckBox) list.getAdapter().getView(0, row, list).findViewById(R.id.myFeedsRowCheckEnabled)).isChecked());

		// After a change, Back empties the news table, including unrelated rows, returns
		// changed=true and starts the update service with progress shown.
		host.storeNews("Old", "A", "Old feed");
		feeds.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, DatabaseWeatherOnline.countRecords(NewsInfo.NEWS_TABLE, host.app));
		assertTrue(shadowOf(feeds).getResultIntent().getBooleanExtra("changed", false));
		Intent restart = shadowOf(host.app).getNextStartedService();
		assertEquals("com.fusinworks.dinfo.UPDATE", restart.getAction());
		assertTrue(restart.getBooleanExtra("show_progress", false));
	}

	private DinfoConfigure openSettings() {
		// SELECT_TAB 2 opens the settings on the tab holding the feed list these tests read.
		Intent intent = new Intent(host.app, DinfoConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
				.putExtra(DinfoConfigure.SELECT_TAB, 2);
		return Robolectric.buildActivity(DinfoConfigure.class, intent).setup().get();
	}

	/**
	 * Collects the top text of each row that the settings add to the layout.
	 */
	private static List<String> settingsFeeds(Activity settings) {
		LinearLayout list = (LinearLayout) settings.findViewById(R.id.settingsFeedList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(text(list.getChildAt(i), R.id.toptext));
		return titles;
	}

	@Test
	public void googleNewsSectionsAreFollowedAndTheSettingsListReloads() throws Exception {
		DinfoConfigure settings = openSettings();
		// The click only requests an activity for a result; the test builds it from that intent
		// itself.
		settings.OnGoogleNewsClick(null);
		Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
		GoogleNewsFeeds google = Robolectric.buildActivity(GoogleNewsFeeds.class, open).setup().get();
		ListView sections = findList(google.getWindow().getDecorView());
		assertEquals("World", sections.getAdapter().getItem(1));
		// Clicking the World section at position 1 follows it with the WORLD link, the GOOGLE type
		// and index "100".
		sections.performItemClick(sections.getChildAt(1), 1, 1);
		HashMap<String, String> followed = DatabaseWeatherOnline.readRecord(DatabaseWeatherOnline.FEEDS_TABLE, host.app);
		assertEquals("World", followed.get("title"));
		assertEquals(WORLD, followed.get("link"));
		assertEquals(DatabaseWeatherOnline.FeedType.GOOGLE, followed.get("type"));
		assertEquals("100", followed.get("idx"));
		google.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(google).getResultIntent().getBooleanExtra("changed", false));
		// Handing the result back to the settings reloads their feed list.
		shadowOf(settings).receiveResult(open, Activity.RESULT_OK, shadowOf(google).getResultIntent());
		assertEquals(java.util.Collections.singletonList("World"), settingsFeeds(settings));
	}

	/**
	 * Returns the first ListView found depth-first, or null if there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	public void aFeedAndItsNewsAreDeletedAfterConfirmation() throws Exception {
		followBoth();
		DinfoConfigure settings = openSettings();
		assertEquals(java.util.Arrays.asList("Tech Daily", "World"), settingsFeeds(settings));
		LinearLayout list = (LinearLayout) settings.findViewById(R.id.settingsFeedList);
		// Cancelling leaves both feeds; confirming deletes the second feed together with its two
		// news rows.
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run();
		assertEquals(2, settingsFeeds(settings).size());
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		assertEquals(java.util.Collections.singletonList("Tech Daily"), settingsFeeds(settings));
		ArrayList<HashMap<String, String>> news = NewsInfo.getCopyOfData(host.app);
		assertEquals(2, news.size());
		assertEquals("Tech Daily", news.get(0).get("feed"));
	}

	@Test
	public void theFeedsListOpensWithItsPagerAdapter() {
		// With nothing loaded, the feeds pager's adapter has no pages.
		NewFeedsList feeds = Robolectric.buildActivity(NewFeedsList.class).setup().get();
		ViewPager pager = (ViewPager) feeds.findViewById(R.id.viewPager);
		assertTrue(pager.getAdapter() instanceof FeedsPagerAdapter);
		assertEquals(0, pager.getAdapter().getCount());
	}

	// ---- news rules ----

	@Test
	public void feedChecksFailOnABadStatusABadBodyAndADroppedConnection() throws Exception {
		// GoogleUrl takes the encoded feed URL and an item count; a count of "1" yields exactly
		// one item.
		String load = String.format(NewsInfo.GoogleUrl, java.net.URLEncoder.encode(TECH), "1");
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		assertTrue(NewsInfo.checkFeedExists(load, new StringBuffer(), items));
		assertEquals(1, items.size());
		// A feed the server does not know, and a local file that is not JSON, both fail the check,
		// while a word query succeeds.
		String unknown = String.format(NewsInfo.GoogleUrl, java.net.URLEncoder.encode("http://nowhere.example/x"), "1");
		assertFalse(NewsInfo.checkFeedExists(unknown, new StringBuffer(), new ArrayList<HashMap<String, String>>()));
		File garbage = File.createTempFile("feed", ".json");
		try (FileWriter w = new FileWriter(garbage)) {
			w.write("<html>not json</html>");
		}
		assertFalse(NewsInfo.checkFeedExists(garbage.toURI().toString(), new StringBuffer(), new ArrayList<HashMap<String, String>>()));
		assertTrue(NewsInfo.queryFeeds("tech", new ArrayList<HashMap<String, String>>()));

		// GoogleQueryUrl is static; pointing it at the non-JSON file makes the query fail. The
		// stopped server and the proxy then make both calls fail to connect.
		NewsInfo.GoogleQueryUrl = garbage.toURI().toString() + "?q=%s";
		assertFalse(NewsInfo.queryFeeds("tech", new ArrayList<HashMap<String, String>>()));
		host.stopServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		NewsInfo.GoogleQueryUrl = "http://127.0.0.1:9/ajax/services/feed/find?v=1.0&q=%s&userip=";
		assertFalse(NewsInfo.checkFeedExists(load, new StringBuffer(), new ArrayList<HashMap<String, String>>()));
		assertFalse(NewsInfo.queryFeeds("tech", new ArrayList<HashMap<String, String>>()));
	}

	@Test
	public void articlesUseTheNewsCssForSectionItemsAndTheOtherCssElsewhere() throws Exception {
		followBoth();
		openNewsTab();
		// Builds a page adapter straight from the list the tab filled, without a pager.
		NewsPagerAdapter pages = new NewsPagerAdapter(host.app, NewsTabActivity.activeNewsList, null);
		String google = pages.loadArticleContent(2);
		String mine = pages.loadArticleContent(0);
		// The stylesheets are read from the assets directory, relative to the working directory.
		String gCss = new String(java.nio.file.Files.readAllBytes(new File("assets/g.css").toPath()), "UTF-8");
		String otherCss = new String(java.nio.file.Files.readAllBytes(new File("assets/other.css").toPath()), "UTF-8");
		// A Google section article embeds g.css, wraps its text in a size-3 font tag and replaces
		// the feed placeholder. A plain feed article embeds other.css and a source line giving the
		// feed and the author.
		assertTrue(google.contains(gCss));
		assertTrue(google.contains("<font size=\"3\">Heavy rain is expected across the north tonight.</font>"));
		assertFalse(google.contains("{feed}"));
		assertTrue(mine.contains(otherCss));
		assertTrue(mine.contains("<p class=\"source\">Tech Daily - Ada Byte</p>"));
		assertTrue(mine.contains("A new handset claims seven days"));
	}
}
