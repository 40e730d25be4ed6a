/*
 * A LinearLayout of FTab children inflated from R.layout.tab_indicator, addressed by child index
 * for title and image changes. onMeasure gives all tabs one shared size each pass.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FTabHeader extends LinearLayout {

	Context m_Context;
	
	public FTabHeader(Context context) {
		super(context);
		
		m_Context = context;
	}
	
	public FTabHeader(Context context, AttributeSet attr) {
		super(context, attr);
		
		m_Context = context;
	}
	
	/**
	 * The inflated tab_indicator becomes the tab, which is then added at the end of the header.
	 */
	public void addTab(String label, int imgId){
		FTab tab = (FTab) inflate(m_Context, R.layout.tab_indicator, null);

		TextView tabText = (TextView)tab.findViewById(R.id.tabText);
		tabText.setText(label);
		
		ImageView tabImage = (ImageView)tab.findViewById(R.id.tabImage);
		tabImage.setImageResource(imgId);
		
		int index = getChildCount();
		LayoutParams lp = new LayoutParams(calculateTabWidth(), calculateTabHeight());
		addView(tab, index, lp);
	}
	
	/**
	 * Inflates a tab straight into this header and returns its index, which is the child count
	 * before the inflate.
	 */
	public int addTab(){
		int index = getChildCount();
		
		inflate(m_Context, R.layout.tab_indicator, this);
		
		return index;
	}
	
	/**
	 * tabIndex must be a current child position; the cast holds because FTab extends
	 * RelativeLayout.
	 */
	public void setTabTitle(int tabIndex, String label){
		RelativeLayout tab = (RelativeLayout)getChildAt(tabIndex);
		TextView tabText = (TextView)tab.findViewById(R.id.tabText);
		tabText.setText(label);
	}
	
	public void setTabImage(int tabIndex, int imgId){
		RelativeLayout tab = (RelativeLayout)getChildAt(tabIndex);
		ImageView tabImage = (ImageView)tab.findViewById(R.id.tabImage);
		tabImage.setImageResource(imgId);
	}
	
	public void setTabDrawable(int tabIndex, Drawable img){
		RelativeLayout tab = (RelativeLayout)getChildAt(tabIndex);
		ImageView tabImage = (ImageView)tab.findViewById(R.id.tabImage);
		tabImage.setImageDrawable(img);
	}
	
	
	/**
	 * Counts the tab about to be added: a 600-pixel-wide header with two tabs gives 200. Before
	 * the first layout getWidth() is 0, and onMeasure later replaces these params.
	 */
	private int calculateTabWidth(){
		int ret = getWidth() / (getChildCount() + 1);
		return ret;
	}
	
	private int calculateTabHeight(){
		int ret = getHeight();
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		
		int i;
		Display display = ((WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
	    int height;
	    
		 int width;
		 
	    // Portrait: split the width between tabs; landscape: split the height.
	    if (display.getHeight () > display.getWidth ()) 
	    {
	    	// A 720-pixel width spec with 3 tabs gives 240 each.
	    	width = View.MeasureSpec.getSize(widthMeasureSpec)/(getChildCount());
	    	height = getMeasuredHeight();
	    }
	    else
	    {
	    	// Landscape keeps the first tab's width for every tab.
	    	width = getChildAt(0).getLayoutParams().width;
	    	height = View.MeasureSpec.getSize(heightMeasureSpec)/(getChildCount());
	    }
	    // One LayoutParams object is shared by all children; since super.onMeasure already ran,
	    // the new sizes apply on a later layout pass.
	    LayoutParams lp = new LayoutParams(width, height);
       
	    
		for (i =0; i < getChildCount(); i++){ 
	    	getChildAt(i).setLayoutParams(lp);
	    	
	    }
	}
}
