/*
 * Robolectric tests of SearchCityActivity: typing a name, searching with the button or the
 * keyboard, listing the server's matches and returning the picked city, and of AddCityActivity
 * taking that result. The search works against the local forecast server away from the test
 * thread, so each test waits with AppHost.runUntil for the list adapter to appear before reading
 * matches.
 */
package com.motorola.widgetapp.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.motorola.widgetapp.weather.sina.SinaForecast;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: searching a city and adding it to a widget's list. */
@RunWith(RobolectricTestRunner.class)
public class SearchCityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh copy of the data and a cleared forecast singleton.
        AppHost.startStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    private SearchCityActivity search(String typed, boolean keyboard) {
        SearchCityActivity activity = Robolectric.setupActivity(SearchCityActivity.class);
        TextView input = (TextView) activity.findViewById(R.id.input);
        input.setText(typed);
        if (keyboard) {
            // IME_ACTION_SEARCH is what the keyboard's search key sends. The other branch clicks
            // the search button, so both ways of starting a search are covered.
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            activity.findViewById(R.id.search).performClick();
        }
        return activity;
    }

    @Test
    public void pickedCityIsAddedAndFetched() throws Exception {
        SearchCityActivity activity = search("paris", false);
        // The adapter stays null until results come back, so its appearance marks the search as
        // finished.
        assertTrue(AppHost.runUntil(() -> activity.getListAdapter() != null));
        ListAdapter matches = activity.getListAdapter();
        assertEquals(2, matches.getCount());
        assertEquals("Paris, France", matches.getItem(0));
        assertEquals("Paris, United States", matches.getItem(1));
        shadowOf(activity.getListView()).performItemClick(1);
        Intent picked = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("US0002", picked.getStringExtra("locationId"));
        // The picked entry "Paris, United States" comes back as id US0002 with only the part of
        // the name before the comma.
        assertEquals("Paris", picked.getStringExtra("cityName"));

        Intent edit = new Intent(app, AddCityActivity.class);
        edit.putStringArrayListExtra("locationCodes", new ArrayList<String>(Arrays.asList("CN0001")));
        edit.putStringArrayListExtra("cityNames", new ArrayList<String>(Arrays.asList("Beijing")));
        AddCityActivity addCity = Robolectric.buildActivity(AddCityActivity.class, edit).setup().get();
        addCity.findViewById(R.id.addcitybtn).performClick();
        Intent searchRequest = shadowOf(addCity).getNextStartedActivity();
        // The search result is handed back by hand, because the started SearchCityActivity is only
        // recorded and never run.
        shadowOf(addCity).receiveResult(searchRequest, Activity.RESULT_OK, picked);
        assertEquals(2, addCity.getListView().getAdapter().getCount());
        // Adding a city also starts a fetch for it. runUntil runs the started services until that
        // city's data is stored.
        assertTrue(AppHost.runUntil(() -> SinaForecast.getInstance(app).isDataAvailable("US0002")));

        // Picking it again adds nothing.
        shadowOf(addCity).receiveResult(searchRequest, Activity.RESULT_OK, picked);
        assertEquals(2, addCity.getListView().getAdapter().getCount());
        // A duplicate id is rejected with a toast that names the city, and the list stays at two.
        assertEquals("Paris is already in the list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shownMatchesKeepTheirIdsWhileANewSearchRuns() throws Exception {
        SearchCityActivity activity = search("paris", false);
        assertTrue(AppHost.runUntil(() -> activity.getListAdapter() != null));
        ((TextView) activity.findViewById(R.id.input)).setText("tokyo");
        // Starts a second search while the first search's matches are still on screen.
        activity.findViewById(R.id.search).performClick();
        SinaForecast forecast = (SinaForecast) SinaForecast.getInstance(app);
        // Waits without idling the main looper until the forecast holds the new search's single
        // match, so the screen still lists the old two.
        for (int i = 0; i < 300 && forecast.searchCityName(null).size() != 1; i++) {
            Thread.sleep(100);
        }
        shadowOf(activity.getListView()).performItemClick(1);
        // Item 1 of the list on screen must still map to US0002, even though the latest search
        // holds only one match.
        assertEquals("US0002", shadowOf(activity).getResultIntent().getStringExtra("locationId"));
    }

    @Test
    public void searchGoesOnWhileTheScreenIsStopped() throws Exception {
        ActivityController<SearchCityActivity> controller =
                Robolectric.buildActivity(SearchCityActivity.class).setup();
        SearchCityActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.input)).setText("paris");
        activity.findViewById(R.id.search).performClick();
        // The search carries on across stop and restart. Once it finishes, the results appear and
        // the latest dialog is no longer showing.
        controller.pause().stop();
        controller.restart().resume();
        assertTrue(AppHost.runUntil(() -> activity.getListAdapter() != null));
        assertEquals(2, activity.getListAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyInputAndNoMatch() throws Exception {
        SearchCityActivity empty = search("", false);
        // Empty input starts nothing: no dialog and no adapter.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(empty.getListAdapter());

        SearchCityActivity none = search("Atlantis", true);
        assertTrue(AppHost.runUntil(() -> none.getListAdapter() != null));
        // A search with no match still sets an adapter, left empty, and shows weather_search_null.
        assertEquals(0, none.getListAdapter().getCount());
        assertEquals(app.getString(R.string.weather_search_null),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
