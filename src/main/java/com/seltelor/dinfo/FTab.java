/*
 * A RelativeLayout that carries an int tab body value, 0 until setTabBody changes it.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FTab extends RelativeLayout {

	int m_TabBody;
	Context m_Context;
	
	public FTab(Context context) {
		super(context);
		
		m_TabBody = 0;
		m_Context = context;
	}
	
	public FTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		m_TabBody = 0;
		m_Context = context;
	}
	
	public void setTabBody(int tabBody){
		m_TabBody = tabBody;
	}
	
	public int getTabBody(){
		return m_TabBody;
	}
	
	
}
