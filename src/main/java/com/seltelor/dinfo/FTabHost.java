/*
 * Builds a tab screen from its own children. addHeader inserts an FTabHeader at index 0, and
 * addBody then moves every other child into a FrameLayout that fills the height left. setTabBody
 * gives each FTab of the header a body view id. setActiveTab selects one FTab and shows only the
 * body with that id, looking it up inside the FrameLayout.
 */
package com.seltelor.dinfo;

import android.app.LocalActivityManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Tab host of the settings screen: a header of tabs (FTabHeader) above a body holding one view per
 * tab. The tab bodies are the views that the layout places inside this host; only the active
 * tab's body is shown.
 */
public class FTabHost extends LinearLayout {

	public FTabHeader tabHeader;
	private FrameLayout m_Body;
	private LocalActivityManager m_ActivityManager;

	public FTabHost(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public FTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setActivityManager(LocalActivityManager manager) {
		m_ActivityManager = manager;
	}

	public void addHeader() {
		tabHeader = new FTabHeader(getContext());
		addView(tabHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Moves the tab bodies of the layout into one body that fills the space under the header.
	 */
	public void addBody() {
		m_Body = new FrameLayout(getContext());
		// Index 0 must already be the header, so addHeader has to run first. Each removal shifts
		// the next body down to index 1.
		while (getChildCount() > 1) {
			View child = getChildAt(1);
			removeViewAt(1);
			m_Body.addView(child);
		}
		addView(m_Body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setTabBody(int index, int bodyViewId) {
		((FTab) tabHeader.getChildAt(index)).setTabBody(bodyViewId);
	}

	/**
	 * Shows the body of the tab at index and hides the others.
	 */
	public void setActiveTab(int index) {
		// An index outside the tabs deselects every tab and hides every body. The other overload
		// passes -1 in this way for a view that is not in the header.
		for (int x = 0; x < tabHeader.getChildCount(); x++) {
			FTab tab = (FTab) tabHeader.getChildAt(x);
			tab.setSelected(x == index);
			View body = m_Body.findViewById(tab.getTabBody());
			// A body id that is not found under the body is skipped, and that view keeps its
			// visibility.
			if (body != null)
				body.setVisibility(x == index ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Activates the tapped tab and returns its index.
	 */
	public int setActiveTab(RelativeLayout tab) {
		int index = tabHeader.indexOfChild(tab);
		setActiveTab(index);
		return index;
	}
}
