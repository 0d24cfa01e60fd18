/*
 * Lets the user type a place name, finds matching location ids through the forecast object that
 * ForecastFactory returns for SINA_VENDOR, and returns the picked location to the caller as the
 * activity result. A search starts either from the keyboard's search action or from the search
 * button. Both paths show a progress dialog and run SetSearchTask, which fetches the ids off the
 * UI thread. Its onPostExecute stores the ids in mLocationIds, closes the dialog and calls
 * updateUi, which turns each id into a display name and fills the list. Tapping a row sets the
 * result extras and finishes the activity.
 */
package com.motorola.widgetapp.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.util.Logger;

import java.util.ArrayList;

public class SearchCityActivity extends ListActivity {
    private static final String TAG = "SearchCityActivity";
    /**
     * Ids passed to showDialog; onCreateDialog builds an indeterminate progress dialog for the
     * first and a no-match alert for the second.
     */
    private static final int DIALOG_SEARCH_PROGRESS = 101;
    private static final int DIALOG_SEARCH_NULL = 102;
    private AutoCompleteTextView mCityNameTextView;
    private Button mSearchBtn;
    /**
     * Holds only the most recently started search; onDestroy cancels that one.
     */
    private SetSearchTask task;
    private ArrayList<String> mCityNames;
    /**
     * Stays null until the first search finishes; onListItemClick reads it at the clicked
     * position.
     */
    private ArrayList<String> mLocationIds;
    private String mSearchCityName;
    private ForecastBase mForecast;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.d(TAG, "onCreate");
        // The same forecast object serves the background lookup and, on the UI thread, the
        // id-to-name lookup in updateUi.
        mForecast = ForecastFactory.getForecast(this, ForecastFactory.SINA_VENDOR);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_weather_searchcity);
        task = null;
        mCityNameTextView = (AutoCompleteTextView)findViewById(R.id.input);
        mSearchBtn = (Button)findViewById(R.id.search);
        mCityNameTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The field's text is read on every editor action, so mSearchCityName changes even
                // when no search follows.
                mSearchCityName = mCityNameTextView.getText().toString();
                // Only the search action with non-empty text starts a search. Any other action
                // returns false, leaving the default handling in place; for example, the search
                // action on an empty field returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(mSearchCityName)) {
                    Logger.i(TAG, "search with string:" + mSearchCityName);
                    showDialog(DIALOG_SEARCH_PROGRESS);
                    task = new SetSearchTask();
                    task.execute(mSearchCityName);
                    // Only the keyboard path hides the soft input; the button path leaves it
                    // showing.
                    InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        mSearchBtn.setOnClickListener(searchListener);
        mCityNames = new ArrayList<String>();
    }

    private View.OnClickListener searchListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSearchCityName = mCityNameTextView.getText().toString();
            Logger.i(TAG, "mSearchCityName=" + mSearchCityName);
            // With an empty field the button does nothing and shows no dialog.
            if (!TextUtils.isEmpty(mSearchCityName)) {
                showDialog(DIALOG_SEARCH_PROGRESS);
                task = new SetSearchTask();
                task.execute(mSearchCityName);
            }
        }
    };

    /**
     * The Boolean result type is declared but carries nothing.
     */
    private class SetSearchTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes the write
         * visible to the UI thread.
         */
        private ArrayList<String> mFound;

        @Override
        protected void onPreExecute() {
            Logger.e(TAG, "SetSearchTask onPreExecute ...");
        }

        @Override
        protected Boolean doInBackground(String... searchCityName) {
            Logger.e(TAG, "SetSearchTask doInBackground ...");
            // The ids are copied here, since the forecast reuses its list for the next search, and
            // become mLocationIds on the UI thread in onPostExecute, so the list on screen keeps its
            // ids until the new one replaces it. The return value is always null, and
            // onPostExecute never reads it.
            mFound = new ArrayList<String>(mForecast.searchLocationId(searchCityName[0]));
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.e(TAG, "SetSearchTask onPostExecute ...");
            // dismissDialog throws if no dialog with this id is showing, and updateUi throws if
            // mLocationIds is null. Either exception is logged and dropped here, so no result list
            // appears.
            mLocationIds = mFound;
            try {
                dismissDialog(DIALOG_SEARCH_PROGRESS);
                updateUi();
            } catch (Exception e) {
                Logger.e(TAG, "  updateUi error...");
            }
        }
    }

    @Override
    protected void onStop() {
        Logger.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
        // The search goes on while the activity is stopped, so its results and the end of the
        // progress dialog are there when the user comes back; a cancelled task skips
        // onPostExecute.
        if (task != null) {
            Logger.d(TAG, "cancel search task");
            task.cancel(true);
            task = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_SEARCH_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            // Cancelling this dialog does not cancel the task, so its results still fill the list
            // when it finishes.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.searching_for_matching_locations));
            dialog = progressDialog;
        } else if (id == DIALOG_SEARCH_NULL) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.weather_search).setMessage(
                    R.string.weather_search_null).setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // removeDialog drops the managed dialog so the next showDialog builds a new
                    // one. Returning false lets the back key still close the alert in the usual
                    // way.
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        removeDialog(DIALOG_SEARCH_NULL);
                    return false;
                }
            }).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The OK button also removes the dialog, so both exits leave no cached alert
                    // behind.
                    removeDialog(DIALOG_SEARCH_NULL);
                }
            }).create();
        } else {
            // Unknown ids fall through to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * mCityNames is built index for index with mLocationIds. onListItemClick relies on both lists
     * sharing the same position.
     */
    private void updateUi() {
        Logger.i(TAG, "updateUi");
        // Old names are cleared first because the list is rebuilt from scratch for each search
        // result.
        mCityNames.clear();
        for (int i = 0; i < mLocationIds.size(); i++) {
            mCityNames.add(mForecast.getCityNameString(mLocationIds.get(i)));
        }
        setListAdapter(new ArrayAdapter<String>(getBaseContext(), R.layout.widget_weather_searchcity_listitem,
                mCityNames));
        ListView listView = getListView();
        // Single choice mode marks one row, but a tap finishes the activity at once in
        // onListItemClick.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A search with no matches shows the alert and puts focus back on the input so the user
        // can type again.
        if (mCityNames.size() == 0) {
            showDialog(DIALOG_SEARCH_NULL);
            mCityNameTextView.requestFocus();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent();
        Logger.e(TAG, "mLocationIds.get( " + position + ")=" + mLocationIds.get(position));
        // The extras go out under the keys locationId and cityName; the name is passed through
        // WeatherUtils.trimCityName first.
        intent.putExtra("locationId", mLocationIds.get(position));
        intent.putExtra("cityName", WeatherUtils.trimCityName(mCityNames.get(position)));
        // RESULT_OK is set only here, so leaving by the back key finishes without this result.
        this.setResult(Activity.RESULT_OK, intent);
        
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base handler runs first, but its return value is ignored; only the back key reports
        // the event as handled, and it finishes the activity.
        super.onKeyDown(keyCode, event);
        boolean retValue = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logger.i(TAG, "cancel  search city activity");
                finish();
                retValue = true;
                break;
            default:
                break;
        }
        return retValue;
    }
}
