/*
 * Parcelable holder for one calendar event: title, begin and end dates, all-day flag and id.
 * writeToParcel and the private parcel constructor must use the same order: a string, three values
 * and a long.
 */
package com.seltelor.dinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CalendarEvent implements Parcelable {

		public String title = "";
		public Date begin;
		public Date end;
		public boolean allday = false;
		/**
		 * -1 means no id is set.
		 */
		public long eventId = -1;

		public CalendarEvent()
        {
			
        }
		
        public static final Parcelable.Creator<CalendarEvent> CREATOR
        = new Parcelable.Creator<CalendarEvent>() 
        {
            @Override
            public CalendarEvent createFromParcel(Parcel in) 
            {
                return new CalendarEvent(in);
            }

            @Override
            public CalendarEvent[] newArray(int size) 
            {
                return new CalendarEvent[size];
            }
        };
        
        /**
         * Reads fields in the order writeToParcel writes them. If a read throws, the exception is
         * printed and the remaining fields keep their defaults.
         */
        private CalendarEvent(Parcel in) 
        {
                try
                {
                        title = in.readString();
                        begin = (Date) in.readValue(null);
	        	        end = (Date) in.readValue(null);	
	        	        // Unboxing a null value throws here. The catch then leaves eventId at -1.
	        	        allday = (Boolean) in.readValue(null);
	        	        eventId = in.readLong();
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }
        }
        
        public CalendarEvent(String stitle, Date dbegin, Date dend, boolean ballday, long eId) 
        {
                title = stitle;
                begin = dbegin;
                end = dend;
                allday = ballday;
                eventId = eId;
        }
        
        @Override
        public int describeContents() 
        {
                return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) 
        {
                try
                {
                        out.writeString(title);
                        // writeValue tags each value with its type, so readValue can rebuild the
                        // Date objects and the boxed boolean.
                        out.writeValue(begin);
                        out.writeValue(end);
                        out.writeValue(allday);

                        out.writeLong(eventId);
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }
        }
}
