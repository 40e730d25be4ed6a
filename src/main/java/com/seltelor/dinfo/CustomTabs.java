/*
 * Adds one tab to a TabHost, using a tab_indicator layout whose title shows the label. The tab's
 * content is the given intent when there is one, and the content view id otherwise.
 */
package com.seltelor.dinfo;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class CustomTabs 
{
	
	public static void addTab(TabHost tabHost, Context context, TabActivity views, String label, 
            int imageId, Intent intent, String tag, int content) 
	{
        
		// The tab tag is tag and label joined, so "cal" and "Events" give "calEvents".
		TabHost.TabSpec spec = tabHost.newTabSpec(tag+label);

        // The view is inflated against the tab widget without attaching it, since addTab attaches
        // the indicator itself.
        View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_indicator, views.getTabWidget(), false);
        
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(label);
        
        spec.setIndicator(tabIndicator);
        
        if (intent != null) spec.setContent(intent);
        else spec.setContent(content);
        
        tabHost.addTab(spec);
	}

}
