/*
 * Binds a list of CalendarItem objects to calendar_row views, showing each item's name and its
 * follow flag. Recycled row views are reused rather than inflated again.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CalendarAdapter extends ArrayAdapter<CalendarItem> {

        /**
         * The same list handed to ArrayAdapter, so getView reads the entries the adapter holds.
         */
        private ArrayList<CalendarItem> items;
        Context m_Context;

        public CalendarAdapter(Context context, int textViewResourceId, ArrayList<CalendarItem> items)
        {
                super(context, textViewResourceId, items);
                this.items = items;
                m_Context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) 
                {
                    LayoutInflater vi = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.calendar_row, null);
                }
                
                // For a null entry, the row is returned without being rebound.
                CalendarItem o = items.get(position);
                if (o != null) 
                {

                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        CheckBox iv = (CheckBox) v.findViewById(R.id.calendarCheck);
                        if(tt != null)
                        {
                                tt.setText(o.name);
                        }
                        if(iv != null)
                        {
                                // Stores the row's list index on the checkbox, so a row's box can
                                // be mapped back to its item.
                                iv.setTag(position);
                        			// Set on every bind, so a recycled view never keeps another
                        			// row's check state.
                        			iv.setChecked(o.follow);
                        }

                }
                
                return v;
        }
}
