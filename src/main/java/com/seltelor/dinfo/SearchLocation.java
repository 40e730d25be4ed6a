/*
 * Lets the user pick one location and returns it to the calling activity as result extras. Started
 * with extras, it hides the search field and lists the SearchLocationEntry objects passed under
 * "cities"; started without extras, it searches for the typed text. A search shows a progress
 * dialog and starts run on a new thread, which geocodes through LocationInfoWeatherOnline, builds
 * a fresh SearchLocationData and posts a message to handler. handler runs on the UI thread, closes
 * the dialog, and then reports that nothing was found, reports a connection error, or lists the
 * results; tapping a row calls setResult with that row's fields and finishes.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SearchLocation extends Activity implements
        Runnable {
    private static final String TAG = "SearchLocation";
    final String m_Url = "http://www.worldweatheronline.com/feed/search.ashx?query=%s";

    public SaxLocationParser.SearchLocationData m_SearchLocationData = new SaxLocationParser.SearchLocationData();
    Thread thread;
    LocationListAdapter m_adapter = null;
    ListView m_LocationListView = null;
    Context m_Context = null;
    ProgressDialog dialog = null;
    EditText et = null;

    /**
     * Message codes from run: -1 means the search finished without an exception, and any other
     * value (run sends 0) means it threw. The dialog is dismissed first in every case.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog();

            if (msg.what == -1) {
                EditText et = (EditText) findViewById(R.id.searchLocationText);
                ArrayList<SearchLocationEntry> sld = m_SearchLocationData.searchLocationData;
                // An empty result shows a toast naming the searched text, e.g. "Paris" followed by
                // the was_not_found string, and leaves the list view unchanged.
                if (sld.size() == 0) {
                    Toast.makeText(getApplicationContext(), et.getText().toString() + " " + getResources().getString(R.string.was_not_found), Toast.LENGTH_SHORT).show();
                } else {
                    // The adapter gets the list of the search that finished. The next search
                    // fills a new one, so the list shown is never changed under the adapter.
                    LocationListAdapter adapter = new LocationListAdapter(m_Context,
                            R.layout.search_location_row, sld);
                    m_LocationListView = (ListView) findViewById(R.id.searchLocationList);
                    m_LocationListView.setAdapter(adapter);
                    m_LocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            LocationListAdapter adapter = (LocationListAdapter) parent.getAdapter();
                            // setResult must come before finish so the caller receives these
                            // extras along with RESULT_OK.
                            Intent data = new Intent();
                            data.putExtra("longitude", adapter.getItem(position).longitude);
                            data.putExtra("latitude", adapter.getItem(position).latitude);
                            data.putExtra("zip_code", adapter.getItem(position).zipcode);
                            data.putExtra("city_name", adapter.getItem(position).cityname);
                            data.putExtra("country_name", adapter.getItem(position).countryname);
                            data.putExtra("state_name", adapter.getItem(position).statename);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                }
            } else {
                Toast.makeText(m_Context, R.string.internet_connection_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, and requestWindowFeature is called before
        // setContentView, because window features cannot be requested once content is set.
        Utility.onActivityCreateSetTheme(this, false);
        super.onCreate(savedInstanceState);

        // Below Honeycomb the title bar is always hidden; from Ice Cream Sandwich on it is hidden
        // only when there is a permanent menu key; versions in between keep it.
        if (DinfoConfigure.sdk < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if (DinfoConfigure.sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // hide the title only on devices with a hardware menu key
            ViewConfiguration vc = ViewConfiguration.get(getApplicationContext());
            if (vc.hasPermanentMenuKey()) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        setContentView(R.layout.search_location);
        m_Context = this;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Selection-only mode: the caller supplies the candidates, so the search field and
            // button are hidden and no network search can start.
            ArrayList<SearchLocationEntry> sld = extras.getParcelableArrayList("cities");

            et = (EditText) findViewById(R.id.searchLocationText);
            et.setVisibility(View.GONE);
            ImageButton bt = (ImageButton) findViewById(R.id.searchLocationButton);
            bt.setVisibility(View.GONE);

            TextView lb = (TextView) findViewById(R.id.searchLocationLabel);
            lb.setText(getResources().getString(R.string.weather_manual_multiple_cities));

            LocationListAdapter adapter = new LocationListAdapter(m_Context,
                    R.layout.search_location_row, sld);
            m_LocationListView = (ListView) findViewById(R.id.searchLocationList);
            m_LocationListView.setAdapter(adapter);
            m_LocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    LocationListAdapter adapter = (LocationListAdapter) parent.getAdapter();
                    Intent data = new Intent();
                    data.putExtra("longitude", adapter.getItem(position).longitude);
                    data.putExtra("latitude", adapter.getItem(position).latitude);
                    data.putExtra("zip_code", adapter.getItem(position).zipcode);
                    data.putExtra("city_name", adapter.getItem(position).cityname);
                    data.putExtra("country_name", adapter.getItem(position).countryname);
                    data.putExtra("state_name", adapter.getItem(position).statename);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        } else {
            et = (EditText) findViewById(R.id.searchLocationText);
            et.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Searching only on ACTION_UP of Enter starts one search per key press rather
                    // than one each for down and up. Returning false lets the EditText still
                    // handle the key.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        startSearch();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing so it does not outlive the activity's window.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the result as cancelled and closes any dialog, and super.onKeyDown then does
        // the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            dismissDialog();

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Button entry point; runs the same search as pressing Enter.
     */
    public void OnSearchLocationButton(View v) {
        startSearch();
    }

    /**
     * Dismissing first keeps repeated searches from stacking dialogs. Each call starts a new
     * thread that fills its own result list and then hands it to m_SearchLocationData.
     */
    public void startSearch() {
        EditText et = (EditText) findViewById(R.id.searchLocationText);

        dismissDialog();
        dialog = new ProgressDlg(m_Context,
                getResources().getString(R.string.dialog_searching) + et.getText().toString());
        dialog.show();
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        try {
            // Runs on the thread started by startSearch, so results reach the UI only through
            // handler messages.
            List<Address> list = LocationInfoWeatherOnline.getLocationDataFromSearch(m_Context, et.getText().toString());
            // A null list skips building results but still sends -1, so the handler then shows
            // whatever m_SearchLocationData already holds.
            if (list != null) {
                SaxLocationParser.SearchLocationData found = new SaxLocationParser.SearchLocationData();
                for (int x = 0; x < list.size(); x++) {
                    String city = "";
                    try {
                        // city stays "" if this throws. It is only a candidate passed to
                        // fixEmptyCityName, whose result becomes the city name.
                        city = list.get(x).getAddressLine(1);
                    } catch (IllegalArgumentException iae) {

                    }

                    // A null admin area becomes an empty state string, while the raw admin area,
                    // possibly null, is still passed to fixEmptyCityName.
                    String state = (list.get(x).getAdminArea() == null) ? "" : list.get(x).getAdminArea();
                    city = LocationInfoWeatherOnline.fixEmptyCityName(
                            list.get(x).getLocality(),
                            city,
                            list.get(x).getSubAdminArea(),
                            list.get(x).getAdminArea(),
                            list.get(x).getCountryName());

                    // Coordinates are stored as text, e.g. latitude 48.8566 becomes "48.8566".
                    // Arguments follow the constructor order: city, state, country, zip,
                    // longitude, latitude.
                    SearchLocationEntry entry = new SearchLocationEntry(
                            city,
                            state,
                            list.get(x).getCountryName(),
                            list.get(x).getPostalCode(),
                            Double.toString(list.get(x).getLongitude()),
                            Double.toString(list.get(x).getLatitude()));
                    found.addEntry(entry);
                }
                // The finished list is published in one assignment, after it is complete and
                // before the message is sent.
                m_SearchLocationData = found;
            }
            handler.sendEmptyMessage(-1);
        } catch (Exception ie) {
            handler.sendEmptyMessage(0);
        }
    }

    private void dismissDialog() {
        // Exceptions from dismiss are printed and swallowed so that callers such as onDestroy and
        // onKeyDown carry on.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
