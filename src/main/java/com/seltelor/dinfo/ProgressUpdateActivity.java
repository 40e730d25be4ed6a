/*
 * A dialog that starts the update service with progress enabled and lists one row per update job,
 * news and weather, keyed by each job's progress index. onCreate builds the rows and registers a
 * broadcast receiver on the outer context, and onStart then sends the REFRESH intent. STATUS
 * broadcasts rewrite a row as label plus position/length, END broadcasts drop the row on success
 * or add an error message, and once no rows remain the receiver is unregistered and the dialog
 * dismissed.
 */
package com.seltelor.dinfo;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class ProgressUpdateActivity extends Dialog 
{
	String TAG = "Update";
	ProgressArrayAdapter m_ListAdapter;
	Context m_Context;
	
	ListView m_ListView;
	private BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {	
		
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Progress:"+intent.getAction());
			Bundle extra = intent.getExtras();
			if(extra != null){
				// Bundle.getInt yields 0 when a key is absent, so a missing item, length or pos
				// reads as 0.
				int id = extra.getInt("item");
			// START actions are registered but match neither branch, so they change nothing here.
			if(intent.getAction().equals("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_STATUS")||intent.getAction().equals("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_STATUS")){
				Integer length = extra.getInt("length");
				Integer pos = extra.getInt("pos");
				String itemText = "";
				// Any id other than the weather index is labelled as news.
				if(id == WeatherInfo.UPDATE_PROGRESS_INDEX)
					itemText = m_Context.getResources().getString(R.string.update_progress_weather);
				else
					itemText = m_Context.getResources().getString(R.string.update_progress_news);
				Log.d(TAG, String.format(itemText +" - %d/%d", pos, length));
				String newText = "";
				// With pos 3 and length 10, the row reads "label - 3/10".
				if(length!=null&&pos!=null)
					newText = String.format(itemText + " - %d/%d", pos, length);
				else
					newText = m_ItemArray.get(id).text;
				// A fresh item replaces the row, so any earlier error marker is dropped.
				m_ItemArray.put(id, new ProgressItem(newText, 0));
				
				m_ListAdapter.notifyDataSetChanged();
			}else if(intent.getAction().equals("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END")||intent.getAction().equals("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END")){
				int success = extra.getInt("success");
				try{
					// success 1 removes the row. 0 means no connection and -1 means location not
					// set, and both keep the row with its error text and procent -1.
					if(success == 1){
						if(m_ItemArray.remove(id)!=null)
							m_ListAdapter.notifyDataSetChanged();
					}else if(success == 0 || success == -1){
						ProgressItem item = m_ItemArray.get(id);
						String s = (success == -1) ? m_Context.getResources().getString(R.string.update_progress_error_location_not_set) : m_Context.getResources().getString(R.string.update_progress_error_no_connection); 
						String newText = String.format("%s - %s", item.text, s);
						item.text = newText;
						item.procent = -1;
						m_ItemArray.put(id, item);
						m_ListAdapter.notifyDataSetChanged();
					}
					// When every row is gone, the receiver is unregistered and the dialog closed;
					// rows left in error keep it open.
					if(m_ItemArray.size() == 0){
						m_Context.unregisterReceiver(updateProgressReceiver);
						ProgressUpdateActivity.this.dismiss();
					}
				}catch(Exception e){
					Log.d("TT", "ProgressException");
					// If an exception occurs with one row left, the dialog is still closed.
					if(m_ItemArray.size() == 1){
						m_Context.unregisterReceiver(updateProgressReceiver);
						ProgressUpdateActivity.this.dismiss();
					}
					e.printStackTrace();
				}
			}
			}
		}
	};
	public ProgressUpdateActivity(Context context) {
		super(context);
		m_Context = context;
        
	}
	/**
	 * Rows keyed by job index. The adapter reads this same map, so changes show after
	 * notifyDataSetChanged.
	 */
	HashMap<Integer, ProgressItem> m_ItemArray = new HashMap<Integer, ProgressUpdateActivity.ProgressItem>();
	
	public class ProgressArrayAdapter extends BaseAdapter {
		private HashMap<Integer,ProgressItem> objects;
		/**
		 * Snapshot of the map keys that positions index into; refreshed at the start of each getView
		 * because rows get added and removed.
		 */
		private Integer[] keys;
		private Context m_Context;
		
		public ProgressArrayAdapter(Context context, int textViewResourceId, HashMap<Integer,ProgressItem> objects) {
			this.objects = objects;
			// Initial key snapshot, so getItem works before the first getView.
			this.keys = this.objects.keySet().toArray(new Integer[objects.size()]); 
			m_Context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.update_progress_row, null);
			}
			keys = objects.keySet().toArray(new Integer[objects.size()]);
			ProgressItem o = (ProgressItem) getItem(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.updateProgressText);

			        if (tt != null) {
			        	tt.setText(o.text);
			        }
			}
			return v;
		}
		@Override
		public int getCount() {
			return objects.size();
		}
		@Override
		public Object getItem(int position) {
			// Positions map to keys in HashMap iteration order, not in index order.
			return objects.get(keys[position]);
		}
		@Override
		public long getItemId(int position) {
			// The row id is the job's progress index.
			return keys[position].intValue();
		}

	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_progress);
		loadAndRender();
		
		// update filter
		IntentFilter updateProgressFilter = new IntentFilter("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END");
		updateProgressFilter.addAction("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END");
		updateProgressFilter.addAction("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_STATUS");
		updateProgressFilter.addAction("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_STATUS");
		updateProgressFilter.addAction("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_START");
		updateProgressFilter.addAction("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_START");
		// Registered on the outer context, not the dialog; it is unregistered when all rows finish,
		// on the back key or when the dialog is closed in any other way.
		m_Context.registerReceiver(updateProgressReceiver, updateProgressFilter);
		
	}
	
	@Override
	protected void onStop() {
		// Every caller shows a new dialog, so the receiver is not needed after this one closes.
		try{m_Context.unregisterReceiver(updateProgressReceiver);}
		catch(Exception e){}
	}
	
	private void loadAndRender() {
		try {
			// Both rows start with procent -1 until a status broadcast arrives.
			m_ItemArray.put(NewsInfo.UPDATE_PROGRESS_INDEX, new ProgressItem(m_Context.getResources().getString(R.string.update_progress_news), -1));
			m_ItemArray.put(WeatherInfo.UPDATE_PROGRESS_INDEX, new ProgressItem(m_Context.getResources().getString(R.string.update_progress_weather), -1));
			m_ListAdapter = new ProgressArrayAdapter(m_Context, R.layout.update_progress_row, m_ItemArray);
			m_ListView = (ListView)findViewById(R.id.progressUpateList);
			m_ListView.setAdapter(m_ListAdapter);
			m_ListView.setItemsCanFocus(false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Runs after onCreate has registered the receiver, so the service's broadcasts reach this
     * dialog.
     */
    protected void onStart() {
    	Intent serviceIntent = new Intent(m_Context,UpdateInfoService.class);
		serviceIntent.setAction("com.seltelor.dinfo.REFRESH");
		serviceIntent.putExtra("show_progress", true);
		m_Context.startService(serviceIntent);
	}
	/**
	 * A row: text is the displayed label, procent is 0 after a status update and -1 when waiting
	 * or failed.
	 */
	public class ProgressItem{
		
		ProgressItem(String text,int procent){
			this.text = text;
			this.procent = procent;
		}
		String text = "";
		int procent = 0;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {   
        // The back key closes the dialog, so the receiver is dropped first; the empty catch covers
        // an earlier unregister.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	try{m_Context.unregisterReceiver(updateProgressReceiver);}
        	catch(Exception e){}
       } 
        return super.onKeyDown(keyCode, event); 
    } 
  
}
