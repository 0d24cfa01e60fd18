/*
 * Lets the user edit the list of cities shown by one weather widget, plus its temperature unit,
 * and returns the edited list to the caller. The caller passes the widget id, parallel lists of
 * location codes and city names, and the unit flag as intent extras. Adding a city goes through
 * SearchCityActivity, with a limit of six cities, and each new city gets a background weather
 * fetch followed by a broadcast. Removing a city goes through a confirmation dialog, and the last
 * remaining city cannot be removed. Done saves through WeatherUtils and finishes with RESULT_OK
 * and the lists.
 */
package com.motorola.widgetapp.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.util.Logger;

import java.util.ArrayList;

public class AddCityActivity extends ListActivity {

  private static final String TAG = "AddCityActivity";
  /**
   * Request code for SearchCityActivity, checked in onActivityResult.
   */
  private static final int REQUEST_SEARCH_CITY = 602;
  private LinearLayout mAddCityLL;
  private Button mAddCityBtn;
  private Button mDoneButton;
  private Spinner mSpinner;
  private EfficientAdapter mCityAdapter;
  private final int DIALOG_REMOVE_CITY = 1;
  private final int DIALOG_ONLY_CITY_INFO = 2;
  private final int DIALOG_REACH_CITY_MAX = 3;
  /**
   * Index of the last tapped row, read when the remove dialog is built and again when its OK
   * button deletes.
   */
  private int mPos;
  /**
   * Once mLocationCodes holds this many entries, the add controls show a dialog instead of opening
   * the search screen.
   */
  private static final int MAX_CITY_SIZE = 6;
  /**
   * Keeps 0 if the intent has no widget id; it is also returned in the cancel result.
   */
  private int mAppWidgetId = 0;
  /**
   * Parallel to mCityNames: index i of each list describes the same city, so every add and remove
   * touches both lists at the same index.
   */
  private ArrayList<String> mLocationCodes = new ArrayList<String>();
  /**
   * Separate copy of the codes present on entry, so adding to mLocationCodes leaves it unchanged;
   * doneListener compares against it.
   */
  private ArrayList<String> mInitLocationCodes = new ArrayList<String>();
  private ArrayList<String> mCityNames = new ArrayList<String>();
  /**
   * true matches spinner position 0 and false matches position 1; defaults to true when the extra
   * is absent.
   */
  private boolean mCt = true;
  private ForecastBase mForecast ;
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.e(TAG, "onCreate");
      // Forecast source used by startQueryData to fetch weather for newly added cities.
      mForecast = ForecastFactory.getForecast(this, ForecastFactory.SINA_VENDOR);
      
      // Window features must be requested before content is set, so this call has to stay ahead of
      // setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.widget_weather_addcity);
      processIntent();
      // processIntent has finished the activity when the intent lacks the lists.
      if (isFinishing()) {
          return;
      }
      initUi();
  }

  /**
   * If the locationCodes extra is absent, the size() call throws and the catch cancels the
   * activity; a missing cityNames list does not throw here.
   */
  private void processIntent()
  {
      Intent intent = getIntent();
      try
      {
          mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
          mLocationCodes = intent.getStringArrayListExtra("locationCodes");
          mCityNames = intent.getStringArrayListExtra("cityNames");
          mCt = intent.getBooleanExtra("temperunit", true);
          Logger.e(TAG,"mCitys.size()="+mLocationCodes.size()+"mAppWidgetId:"+mAppWidgetId);
          // Copies the initial codes element by element rather than keeping the same list
          // reference.
          if(mLocationCodes.size()>0){
              for(String name:mLocationCodes){
                  mInitLocationCodes.add(name);
              }
          }
      }
      catch(Exception e)
      {

          Logger.e(TAG, "processIntent Eror!!!"+e.toString());
          Intent data = new Intent();
          data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,mAppWidgetId);
          setResult(RESULT_CANCELED,data);
          finish();
         }
  }
  private void initUi()
  {
      Logger.e(TAG, "initUI");
      mAddCityBtn=(Button)findViewById(R.id.addcitybtn);
      mAddCityLL = (LinearLayout) findViewById(R.id.addcityLL);
      mDoneButton = (Button) findViewById(R.id.donebtn);
      mAddCityBtn.setOnClickListener(addCityListener);
      mAddCityLL.setOnClickListener(addCityListener);
      mDoneButton.setOnClickListener(doneListener);
      
      mSpinner = (Spinner) findViewById(R.id.TemperUnitSpinner);
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.termperunit,
              android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mSpinner.setAdapter(adapter);
      // Reflects the incoming unit flag; position 0 is left as the spinner's default for true.
      if(!mCt)
      {
          mSpinner.setSelection(1);
      }
      // The adapter is given the same list object as mCityNames, so adds and removes are visible
      // after notifyDataSetChanged.
      mCityAdapter = new EfficientAdapter(this,mCityNames);
      setListAdapter(mCityAdapter);
      getListView().setFocusableInTouchMode(true);
      updateUi(0);
  }
  /**
   * Rebinds the list and selects pos, falling back to row 0 when pos is past the end; for example,
   * deleting row 2 of 3 leaves two rows and selects row 0.
   */
  private void updateUi(int pos)
  {
      mCityAdapter.setArray(mCityNames);
      mCityAdapter.notifyDataSetChanged();
      if(pos<mCityNames.size())
          setSelection(pos);
      else
          setSelection(0);
  }
  /**
   * Set on both the add button and its surrounding layout, so tapping either opens the search
   * screen or the limit dialog.
   */
  private View.OnClickListener addCityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mLocationCodes.size()>=MAX_CITY_SIZE){
                showDialog(DIALOG_REACH_CITY_MAX);
            }else{
                Intent i = new Intent(getBaseContext(), SearchCityActivity.class);
                startActivityForResult(i, REQUEST_SEARCH_CITY);
            }
        }
  };
  /**
   * Reads the unit from the spinner, saves, and returns the lists; for example, with [A, B] on
   * entry and C added, C is last and new, so "showlast" is true, while removing B leaves A last
   * and "showlast" false.
   */
  private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.e(TAG, "mSpinner.getSelectedItem()"+mSpinner.getSelectedItemPosition());
            if(mSpinner.getSelectedItemPosition()==1)
            {
                mCt = false;
            }else
                mCt = true;
            saveSettings();
            boolean bShowLast = true;
            // "showlast" stays true only when the last city in the list was not there on entry; an
            // empty list has no last city to show.
            if(mLocationCodes.isEmpty() || mInitLocationCodes.contains(mLocationCodes.get(mLocationCodes.size()-1))){
                bShowLast = false;
            }
            Intent intent = new Intent();
            intent.putStringArrayListExtra("locationCodes", mLocationCodes);
            intent.putExtra("temperunit", mCt);
            intent.putExtra("showlast", bShowLast);
            intent.putStringArrayListExtra("cityNames", mCityNames);
            setResult(RESULT_OK,intent);
            AddCityActivity.this.finish();
        }
  };
  /**
   * Called from SetQueryDataTask.doInBackground, so the fetch runs off the main thread.
   */
  private void startQueryData(String locationId){
      mForecast.getWeather(this, locationId);
  }
  private void informCardActivity(){
      Logger.d(TAG, "informCardActivity");
      sendBroadcast(new Intent("com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS"));

  }
  
  /**
   * A code already in the list only shows a toast and selects its row; a new code is appended to
   * both lists, selected, and fetched. A RESULT_OK with a different request code does nothing.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.d(TAG, "onActivityResult");
      if (resultCode == RESULT_OK && requestCode == REQUEST_SEARCH_CITY) {
        if(data != null){
            String locationCode = data.getStringExtra("locationId");
            String cityName = data.getStringExtra("cityName");
            int pos = mLocationCodes.indexOf(locationCode);
            if(pos != -1){
                Toast.makeText(getBaseContext(), cityName+getResources().getString(R.string.already_add), Toast.LENGTH_SHORT).show();
                updateUi(pos);
            }else{
                mLocationCodes.add(locationCode);
                mCityNames.add(cityName);
                updateUi(mCityNames.size()-1);
                new SetQueryDataTask().execute(locationCode);
            }
        }
      }else if(resultCode == RESULT_CANCELED){
          Logger.e(TAG, "Cancel SearchCityActivity");
      }
  }
 /**
  * Writes only when the widget already has a row in the location table; otherwise nothing is
  * stored here, and the result intent carries the changes alone.
  */
 private void saveSettings()
 {
     if(WeatherUtils.isWidgetAlreadyinLocationTable(this, mAppWidgetId)){
         WeatherUtils.addForecasts(mLocationCodes, mCityNames, mAppWidgetId, this);
         WeatherUtils.updateTemperUnit(getBaseContext(), mAppWidgetId, mCt);
     }
 }
  /**
   * Shows mCityList as text rows; getItem and getItemId both return the position, not the city
   * name.
   */
  static private class EfficientAdapter extends BaseAdapter {

      private LayoutInflater mInflater;
      private ArrayList<String> mCityList;
      public EfficientAdapter(Context context,ArrayList<String> cityList) {
          mInflater = LayoutInflater.from(context);
          mCityList = cityList;
      }
      
      public int getCount(){
          return mCityList.size();
      }
      
      /**
       * Replaces the list reference; callers must call notifyDataSetChanged afterwards for the
       * rows to redraw.
       */
      public void setArray(ArrayList<String> cityList){
          mCityList = cityList;
      }
      public Object getItem(int position) {
          return position;
      }

      public long getItemId(int position) {
          return position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
          // A ViewHolder keeps references to children views to avoid unnecessary calls
          // to findViewById() on each row.
          
          ViewHolder holder;

          // When convertView is not null, we can reuse it directly, there is no need
          // to re-inflate it. We only inflate a new View when the convertView supplied
          // by ListView is null.
          if (convertView == null) {
              convertView = mInflater.inflate(R.layout.widget_weather_addcity_listitem, null);
              // Creates a ViewHolder and stores a reference to the child view
              // we want to bind data to.
              holder = new ViewHolder();
              holder.text = (TextView) convertView.findViewById(R.id.text);

              convertView.setTag(holder);
          } else {
              // Get the ViewHolder back to get fast access to the TextView.
              holder = (ViewHolder) convertView.getTag();
          }

          // Bind the data efficiently with the holder.
          holder.text.setText(mCityList.get(position));

          
          return convertView;
      }

      static class ViewHolder {
          ImageView icon;
          TextView text;
      }
  }
  /**
   * With one city or fewer, the info dialog replaces the remove dialog, so the list cannot be
   * emptied from the UI.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      mPos = position;
      if(mLocationCodes.size() <= 1){
          showDialog(DIALOG_ONLY_CITY_INFO);
      }
      else
      {
          showDialog(DIALOG_REMOVE_CITY);
      }
      
  }
  /**
   * Unknown ids fall through the switch and return null.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DIALOG_REMOVE_CITY:
          // The message reads mCityNames.get(mPos) only when the dialog is built. showDialog()
          // caches the dialog, so every exit path, a touch outside it included, calls
          // removeDialog() to force a rebuild that shows the current city.
          dialog = new AlertDialog.Builder(this).setTitle(R.string.weather_delete_city)
          .setMessage(getResources().getString(R.string.weather_delete_city_confirm)+":"+mCityNames.get(mPos)+"?")
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                  removeDialog(DIALOG_REMOVE_CITY);
              }
          })
          .setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                  if (keyCode == KeyEvent.KEYCODE_BACK) {
                      removeDialog(DIALOG_REMOVE_CITY);
                  }
                  return false;
              }
          })
          .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  removeDialog(DIALOG_REMOVE_CITY);
              }
          })
          .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        delCityfromList(mPos);
                        removeDialog(DIALOG_REMOVE_CITY);
                    }
                }).create();
          break;
      // Its text is fixed, but it is still removed on every exit, like the other dialogs.
      case DIALOG_ONLY_CITY_INFO:
          dialog = new AlertDialog.Builder(this).setTitle(R.string.weather_delete_city)
          .setMessage(R.string.weather_only_city_info)
          .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        removeDialog(DIALOG_ONLY_CITY_INFO);
                    }
                    return false;
                }
          })
          .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  removeDialog(DIALOG_ONLY_CITY_INFO);
              }
          }).create();
          break;
      case DIALOG_REACH_CITY_MAX:
          dialog = new AlertDialog.Builder(this).setTitle(R.string.weather_add)
          .setMessage(R.string.reach_max_city_limit)
          .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        removeDialog(DIALOG_REACH_CITY_MAX);
                    }
                    return false;
                }
          })
          .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  removeDialog(DIALOG_REACH_CITY_MAX);
              }
          }).create();
          break;
      
      }
      return dialog;
  }

  /**
   * Rechecks the one-city floor; removing the same index from both lists keeps them parallel, and
   * updateUi selects the row that moved into that slot, or row 0 if the last row was removed.
   */
  protected void delCityfromList(int position) {
      if(mLocationCodes.size() <= 1){
          Logger.e(TAG, "mCitys.size() <= 1");
      }else{
          Logger.e(TAG, "delCityfromList...");
          mLocationCodes.remove(position);
          mCityNames.remove(position);
          updateUi(position);
      }
  }
  /**
   * Fetches weather for one new city in the background; onPostExecute runs on the main thread
   * after the fetch returns and broadcasts an update.
   */
  private class SetQueryDataTask extends AsyncTask<String, Void, Boolean> {
      
      @Override
      protected void onPreExecute(){
          Logger.e(TAG, "SetQueryDataTask onPreExecute ...");
      }
      
      @Override
      protected Boolean doInBackground(String... locationId) {
          Logger.e(TAG, "SetQueryDataTask doInBackground ...");
          // Only the first argument is used; onActivityResult passes exactly one code.
          startQueryData(locationId[0]);
          return null;
      }
      
      @Override
      protected void onPostExecute(Boolean result) {
          Logger.e(TAG, "SetQueryDataTask onPostExecute ...");
          informCardActivity();
      }
  }
 
}
