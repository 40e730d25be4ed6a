/*
 * Binds each CalendarEvent to a calendar_view_row view, showing its title, time and all-day text
 * from CalendarInfo.displayFormat and a coloured LED picked from CalendarInfo.getEventLevel. The
 * list given to the constructor is kept in items, so callers can map a clicked position back to
 * its event.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CalendarViewAdapter extends ArrayAdapter<CalendarEvent> 
{
    /**
     * This is the same list reference passed to the superclass, so positions here match the rows
     * shown.
     */
    public ArrayList<CalendarEvent> items;
    Context m_Context = null;


    public CalendarViewAdapter(Context context, int textViewResourceId, ArrayList<CalendarEvent> items) 
    {
            super(context, textViewResourceId, items);
            
            this.items = items;
            
            this.m_Context = context;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
            View v = convertView;
            
            if (v == null) 
            {
                    // Inflates a row only when there is no recycled view to reuse.
                    LayoutInflater vi = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.calendar_view_row, null);
            }

            // For a null event the view is returned unchanged, so a recycled row keeps its old
            // content.
            CalendarEvent o = items.get(position);
            if (o != null)
            {
                    TextView title = (TextView) v.findViewById(R.id.calendarViewEventTitle);
                    TextView when = (TextView) v.findViewById(R.id.calendarViewEventWhen);
                    TextView allday = (TextView) v.findViewById(R.id.calendarViewEventAllDay);
                    ImageView led = (ImageView) v.findViewById(R.id.calendarViewEventLed);

					EventDisplayFormat event = CalendarInfo.displayFormat(o, m_Context);
					int level = CalendarInfo.getEventLevel(o);
					
					// The row is tagged with the event id as a Long.
					v.setTag(Long.valueOf(o.eventId));

                    if (title != null) title.setText(event.title);
                    
                    if (when != null) when.setText(event.when);
                    
                    if (allday != null) allday.setText(event.allday);
                    
                    if (led != null)
                    {
                    	// event level: 0 gray, 1 green, 2 yellow, 3 red
                    	if (level == 0) led.setImageResource(R.drawable.led_gray);
                    	if (level == 1) led.setImageResource(R.drawable.led_green);
                    	if (level == 2) led.setImageResource(R.drawable.led_yellow);
                    	if (level == 3) led.setImageResource(R.drawable.led_red);
                    }
        	}

            return v;
    }
	
}
