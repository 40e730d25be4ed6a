/*
 * Shows SearchLocationEntry rows as one-line titles in a list by inflating search_location_row and
 * filling its title view. The same list is passed to the superclass and kept in items, so a
 * position indexes both alike.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LocationListAdapter extends ArrayAdapter<SearchLocationEntry> {

    private ArrayList<SearchLocationEntry> items;
    Context m_Context = null;

    public LocationListAdapter( Context context, int textViewResourceId, ArrayList<SearchLocationEntry> items )
    {
            super( context, textViewResourceId, items );
            this.items = items;
            m_Context = context;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View v = convertView;

        // A recycled row is reused when one is given; a fresh row is inflated only when
        // convertView is null.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater)m_Context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            v = vi.inflate( R.layout.search_location_row, null );
        }

        SearchLocationEntry o = items.get( position );

        if( o != null)
        {
            TextView tt = (TextView)v.findViewById( R.id.title );
            if( tt != null )
            {
                // Builds "city, state, country" and drops the state and its comma when statename
                // is empty, so statename must not be null; "Graz", "" and "Austria" give "Graz,
                // Austria".
                StringBuilder title = new StringBuilder();
                title.append( o.cityname );
                if( !o.statename.equals( "" ) )
                {
                    title.append( ", " );
                    title.append( o.statename );
                }
                title.append( ", " );
                title.append( o.countryname );
                tt.setText( title.toString() );
            }
        }

        return v;
    }
}
