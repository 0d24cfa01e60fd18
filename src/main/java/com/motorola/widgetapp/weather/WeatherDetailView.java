/*
 * Shows one city's weather page inside a swipeable container: current conditions, today's UV, wind
 * and pollution, two forecast days, the update time, and a background chosen from the condition
 * icon. A caller builds the page with makeWeatherDetailview, which inflates the layout and wires
 * the views and click handling. The caller then calls getWeatherData to copy a ForecastBase's
 * lists for a location code into the fields. After that it calls updateUi to render them, or
 * setErrorUi when no data is available. Index 0 of each list is today and later indices are the
 * following days. The arrow clicks scroll the parent SwiperView, while the city name and the
 * details icon hand off to the hosting WeatherActivity.
 */
package com.motorola.widgetapp.weather;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.util.Logger;

import java.text.ParseException;
import java.util.ArrayList;

public class WeatherDetailView extends FrameLayout implements View.OnClickListener {
    /**
     * Milliseconds in one day, 86,400,000. getWeatherData adds i times this to the update time to
     * name day i, so day 2 is 172,800,000 ms later.
     */
    private static final int DAY_SPAN = 24 * 60 * 60 * 1000;
    /**
     * Size of the forecast view arrays. Only slots 1 and 2 are wired to views, because slot 0's
     * data goes to the today fields, and updateUi loops i from 1 up to this bound.
     */
    private static final int MAX_FUTUREDAY_NUM = 3;
    /**
     * The condition, UV and pollution text lists are created once in initUi, then cleared and
     * refilled by getWeatherData. The other lists are replaced by the forecast's own lists there
     * and stay null until then.
     */
    private ArrayList<String> mBeginCondition;
    private ArrayList<String> mAfterCondition;
    private ArrayList<String> mBeginTemper;
    private ArrayList<String> mAfterTemper; 
    private ArrayList<String> mBeginWind;
    private ArrayList<String> mAfterWind;
    private ArrayList<String> mUltraviolet;
    private ArrayList<String> mApi;
    private ArrayList<Integer> mAfterConditionExp;
    private ArrayList<String> mDays;
    private ArrayList<Integer> mIcons;
    private String mDetails;
    private String mUpdateTime;
    private static final String TAG = "WeatherDetailView";
    private LinearLayout mFutureDayLL;
    private LinearLayout mTodayImageLL;
    private LinearLayout mWeatherMoreLL;
    private LinearLayout mLayoutViewLL;
    private TextView mCurTempTV;
    private TextView mCurUvTV;
    private TextView mCurWindTV;
    private TextView mCurApiTV;
    private TextView mUpdateTimeTV;
    private ImageView mMoreDetailsIv;
    private TextView mConditionTV;
    private TextView mCurCityTV;
    private TextView mNoInfoHintTv;
    private TextView mNoFurInfoTv1;
    private TextView mNoFurInfoTv2;
    private ImageView mLeftSwitcherIv;
    private ImageView mRightSwitcherIv;
    private ImageView[] mFutureDayIcon;
    private TextView[] mFutureDayTv;
    private TextView[] mFutureDayTemperTv;
    private SwiperView mScrollSpace;
    /**
     * Passed to WeatherUtils.getTemperText alongside the caller's isCt flag; nothing in this class
     * changes it from true.
     */
    private boolean mdefaultisCt = true;
    private WeatherDetailView(Context context) {
        super(context);
    }
    public WeatherDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public WeatherDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Inflates with parent for layout parameters but without attaching, so the caller adds the
     * view itself. Parent must be a SwiperView, because initUi casts it to one for the arrow
     * clicks.
     */
    public static WeatherDetailView makeWeatherDetailview(Context ctx, ViewGroup parent, String locationCode, String cityName) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WeatherDetailView view = (WeatherDetailView) inflater.inflate(R.layout.widget_weather_setting, parent, false);
        view.initUi(parent);
        return view;
    }

    private void initUi(ViewGroup parent) {
        Logger.e(TAG, "initUI");
        // Kept so the left and right arrows can scroll the container that holds this page.
        mScrollSpace = (SwiperView)parent;
        mFutureDayLL = (LinearLayout)findViewById(R.id.FutrueDayContainer);
        mTodayImageLL = (LinearLayout)findViewById(R.id.TodayImage);
        mWeatherMoreLL = (LinearLayout)findViewById(R.id.weather_more);
        mCurTempTV = (TextView)findViewById(R.id.TodayTemp);
        mCurUvTV = (TextView)findViewById(R.id.TodayUV);
        mCurWindTV = (TextView)findViewById(R.id.TodayWind);
        mCurApiTV = (TextView)findViewById(R.id.TodayAPI);
        mUpdateTimeTV = (TextView)findViewById(R.id.UpdateTime);
        mMoreDetailsIv = (ImageView)findViewById(R.id.MoreDetails);
        mConditionTV = (TextView)findViewById(R.id.TodayCondition);
        mCurCityTV = (TextView)findViewById(R.id.CurCity);
        mNoInfoHintTv = (TextView)findViewById(R.id.noinfo);
        mNoFurInfoTv1 = (TextView)findViewById(R.id.forcast_noinfo1);
        mNoFurInfoTv2 = (TextView)findViewById(R.id.forcast_noinfo2);
        mLeftSwitcherIv = (ImageView)findViewById(R.id.LeftSwitcher);
        mRightSwitcherIv = (ImageView)findViewById(R.id.RightSwitcher);
        mFutureDayIcon = new ImageView[MAX_FUTUREDAY_NUM];
        mFutureDayTv = new TextView[MAX_FUTUREDAY_NUM];
        mFutureDayTemperTv = new TextView[MAX_FUTUREDAY_NUM];
        // Slot 0 of each forecast array gets no view, since today's data is written to the today
        // fields instead.
        mFutureDayIcon[1] = (ImageView) findViewById(R.id.ForecastImg1);
        mFutureDayTv[1]= (TextView) findViewById(R.id.ForecastDay1);
        mFutureDayTemperTv[1]=  (TextView) findViewById(R.id.ForecastTemp1);
        mFutureDayIcon[2] = (ImageView)findViewById(R.id.ForecastImg2);
        mFutureDayTv[2] = (TextView) findViewById(R.id.ForecastDay2);
        mFutureDayTemperTv[2] = (TextView) findViewById(R.id.ForecastTemp2);
        // This view receives all four clicks and tells them apart by view id in onClick.
        mCurCityTV.setOnClickListener(this);
        mLeftSwitcherIv.setOnClickListener(this);
        mRightSwitcherIv.setOnClickListener(this);
        mMoreDetailsIv.setOnClickListener(this);
        mLayoutViewLL = (LinearLayout)findViewById(R.id.weather_config_view_LL);        
        // Empty defaults until getWeatherData stores the detail URL and update time.
        this.mDetails = "";
        this.mUpdateTime = "";
        mBeginCondition = new ArrayList<String>();
        mAfterCondition = new ArrayList<String>();
        mUltraviolet = new ArrayList<String>();
        mApi = new ArrayList<String>();
    }

    /**
     * Hides the arrow pointing past either end of the city list. With 3 cities, index 0 shows only
     * the right arrow, index 1 shows both and index 2 shows only the left; a single city shows
     * neither.
     */
    private void setBackArrowImage(int index, int cityCount) {
        if(cityCount == 1) {
            mLeftSwitcherIv.setVisibility(View.GONE);
            mRightSwitcherIv.setVisibility(View.GONE);           
        } else if (index == 0) {
            mLeftSwitcherIv.setVisibility(View.GONE);
            mRightSwitcherIv.setVisibility(View.VISIBLE);
        } else if (index == (cityCount - 1)) {
            mLeftSwitcherIv.setVisibility(View.VISIBLE);
            mRightSwitcherIv.setVisibility(View.GONE);
        } else {
            mLeftSwitcherIv.setVisibility(View.VISIBLE);
            mRightSwitcherIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders the data stored by getWeatherData, so it must follow a call that returned true. isCt
     * selects the temperature unit passed to getTemperText, and index and cityCount drive the
     * arrows. Any exception is logged and stops the remaining rendering, leaving the views already
     * updated as they are.
     */
    public void updateUi(boolean isCt, int index, int cityCount) {
        Logger.e(TAG, "UpdateUi begin");
        // Reverses what setErrorUi hides and shows, since the same page can move between the error
        // and data states.
        mFutureDayLL.setVisibility(View.VISIBLE);
        mTodayImageLL.setVisibility(View.VISIBLE);
        mUpdateTimeTV.setVisibility(View.VISIBLE);
        mWeatherMoreLL.setVisibility(View.VISIBLE);
        mNoInfoHintTv.setVisibility(View.GONE);
        mNoFurInfoTv1.setVisibility(View.GONE);
        mNoFurInfoTv2.setVisibility(View.GONE);       
        int bgId = 0;
        try {
            // Each today field uses entry 0. A value equal to the localized unknown string hides
            // the field but keeps its space, while an empty list writes the unknown text instead.
            if (!mUltraviolet.isEmpty()) {
                mCurUvTV.setText(this.getResources().getString(R.string.weather_uv) + ": " + mUltraviolet.get(0));
                if (mUltraviolet.get(0).equalsIgnoreCase(this.getResources().getString(R.string.weather_unknown)))
                    mCurUvTV.setVisibility(View.INVISIBLE);
                else
                    mCurUvTV.setVisibility(View.VISIBLE);
            } else {
                mCurUvTV.setText(this.getResources().getString(R.string.weather_unknown));
            }
            // Wind needs both the beginning and afterward values, and the field is hidden only
            // when both are unknown.
            if (!mBeginWind.isEmpty() && !mAfterWind.isEmpty()) {
                mCurWindTV.setText(this.getResources().getString(R.string.weather_wind) + ": " + WeatherUtils.getWindText(this.getContext(), mBeginWind.get(0), mAfterWind.get(0)));
                if (mBeginWind.get(0).equalsIgnoreCase(this.getResources().getString(R.string.weather_unknown))&&
                        mAfterWind.get(0).equalsIgnoreCase(this.getResources().getString(R.string.weather_unknown)))
                    mCurWindTV.setVisibility(View.INVISIBLE);
                else
                    mCurWindTV.setVisibility(View.VISIBLE);
            } else {
                mCurWindTV.setText(this.getResources().getString(R.string.weather_unknown));
            }
            if (!mApi.isEmpty()) {
                mCurApiTV.setText(this.getResources().getString(R.string.weather_api) + ": " + mApi.get(0));
                if (mApi.get(0).equalsIgnoreCase(this.getResources().getString(R.string.weather_unknown)))
                    mCurApiTV.setVisibility(View.INVISIBLE);
                else
                    mCurApiTV.setVisibility(View.VISIBLE);
            } else {
                mCurApiTV.setText(this.getResources().getString(R.string.weather_unknown));
            }
            if (!mBeginCondition.isEmpty() && !mAfterCondition.isEmpty()) {
                mConditionTV.setText(WeatherUtils.getConditionText(this.getContext(), mBeginCondition.get(0), mAfterCondition.get(0)));
                } else {
                 mConditionTV.setText(this.getResources().getString(R.string.weather_unknown));
            }

            // Background comes from today's beginning icon, falling back to the afterward icon.
            // The first argument is 1 here, against 3 for the forecast icons below.
            if ((!mIcons.isEmpty()) && (!mAfterConditionExp.isEmpty())) {
                bgId = WeatherUtils.getIconForForecast(1, mIcons.get(0), true);
                // no usable background for the beginning condition: use the afterward one
                if(bgId == 0 || bgId == WeatherUtils.mWeatherBgIds[8]) {
                    bgId = WeatherUtils.getIconForForecast(1, mAfterConditionExp.get(0), true);
                }
                if (bgId != 0) {
                    mLayoutViewLL.setBackgroundResource(bgId);
                
                }
            } else {
                // Without icon data, the fixed code 1000 picks the background, the same call
                // setErrorUi makes.
                bgId = WeatherUtils.getIconForForecast(1, 1000, true);
                if(bgId != 0)
                    mLayoutViewLL.setBackgroundResource(bgId);
            }

            setBackArrowImage(index, cityCount);

            if (!mBeginTemper.isEmpty() && !mAfterTemper.isEmpty()) {
                mCurTempTV.setText(WeatherUtils.getTemperText(true, isCt, this.mdefaultisCt, mBeginTemper.get(0), mAfterTemper.get(0)));
            } else {
                mCurTempTV.setText(this.getResources().getString(R.string.weather_unknown));
            }
            // Fills forecast slots 1 and 2. A slot is shown if its day name, both its temperatures
            // or its icon exist; otherwise its no-forecast hint appears. With lists of size 2,
            // slot 1 is filled and slot 2 shows mNoFurInfoTv2.
            for (int i = 1; i < MAX_FUTUREDAY_NUM; i++) {
                  if((mDays.size() > i )||( (mBeginTemper.size() > i) && (mAfterTemper.size() > i)) || (mIcons.size() > i)) {
                      if(mDays.size() > i){
                        mFutureDayTv[i].setText(mDays.get(i));
                      }
                      // Slot 1 is relabeled with the tomorrow string on every pass, including i =
                      // 2, replacing the weekday name set just above.
                      mFutureDayTv[1].setText(R.string.weather_tomorrow);
                      if((mBeginTemper.size() > i) && (mAfterTemper.size() > i))
                          mFutureDayTemperTv[i].setText(WeatherUtils.getTemperText(true, isCt, this.mdefaultisCt, mBeginTemper.get(i), mAfterTemper.get(i)));
                      if(mIcons.size() > i)
                      {
                          bgId = WeatherUtils.getIconForForecast(3, mIcons.get(i), true);
                          mFutureDayIcon[i].setBackgroundResource(bgId);
                      }
                 } else {
                    if(i == 1){
                         mNoFurInfoTv1.setVisibility(View.VISIBLE);
                         // Blanks the day label when there is no next-day forecast, so text from
                         // an earlier render does not remain.
                         mFutureDayTv[1].setText(" "); 
                     } else {
                        this.mNoFurInfoTv2.setVisibility(View.VISIBLE);
                     }
                 }
            }
            // mUpdateTime starts as an empty string and is replaced by the forecast's value, which
            // falls to the unknown text when null.
            if (this.mUpdateTime != null)
                mUpdateTimeTV.setText(this.getResources().getString(R.string.weather_updated) + ": " + WeatherUtils.getUpdateTime(this.getContext(), mUpdateTime));
            else
                mUpdateTimeTV.setText(this.getResources().getString(R.string.weather_unknown));
        } catch (android.content.res.Resources.NotFoundException e) {
            e.printStackTrace();
            Logger.e(TAG, "UpdateUi NotFoundException Error");
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.e(TAG, "UpdateUi ParseException Error");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "UpdateUi Exception Error");
        }
        Logger.e(TAG, "UpdateUi end");
   }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The WeatherActivity casts need the view to be
        // hosted by that activity.
        switch(v.getId()){
        // Opens mDetails, an empty string until getWeatherData has stored the forecast's detail
        // URL.
        case R.id.MoreDetails:
            Logger.e(TAG, "go MoreDetails...");
            ((WeatherActivity)getContext()).launchBrowser(Uri.parse(mDetails), WeatherActivity.LaunchBrowserMode.LAUNCH_IF_NOT_ALREADY_LAUNCHED);
             break;
        case R.id.LeftSwitcher:
            mScrollSpace.scrollLeft();
            break;
        case R.id.RightSwitcher:
            mScrollSpace.scrollRight();
            break;
        case R.id.CurCity:
            Logger.e(TAG, "go city edit...");
            ((WeatherActivity)getContext()).startSettingActivity();
            break;
        default:
            break;
       }
   }

    /**
     * Stores the forecast data for locationCode and returns false only when the forecast reports
     * none; in that case the fields keep their previous values. The city name is set before that
     * check, so it shows either way. An exception while copying is logged and still returns true,
     * leaving later lists unset or partly filled.
     */
    public boolean getWeatherData(ForecastBase forecast, String locationCode, String cityName) {
        Logger.e(TAG, "getWeatherData begin");
        this.mCurCityTV.setText(cityName);
        if (!forecast.isDataAvailable(locationCode)) {
            return false;
        }
        try {
            // These lists are kept as the forecast returns them rather than rebuilt here.
            mIcons = forecast.getWeatherIcons(locationCode);
            mDays = forecast.getDay(locationCode);
            mBeginTemper = forecast.getBeginningTemp(locationCode);
            mAfterTemper = forecast.getAfterwardTemp(locationCode);
            mBeginWind = forecast.getBeginningWind(locationCode);
            mAfterWind = forecast.getAfterwardWind(locationCode);
            mAfterConditionExp = forecast.getAfterwardWeatherIcons(locationCode);
            ArrayList<Integer> ultravioletExp = forecast.getUltraviolet(locationCode);
            ArrayList<Integer> apiExp = forecast.getPollution(locationCode);
            // The text lists are reused across calls, so they are cleared before being refilled in
            // the forecast's order.
            mBeginCondition.clear();
            mAfterCondition.clear();
            mUltraviolet.clear();
            mApi.clear();
            // Each numeric code becomes a localized string for its kind: condition, UV or
            // pollution.
            for(int exp:mIcons) {
                mBeginCondition.add(WeatherUtils.getResourceFromExp(getContext(), WeatherUtils.WEATHER_STATUS_TYPE, exp));
            }
            for(int exp:mAfterConditionExp) {
                mAfterCondition.add(WeatherUtils.getResourceFromExp(getContext(), WeatherUtils.WEATHER_STATUS_TYPE, exp));
                Logger.e(TAG, "getWeekdayfromTime "+exp);
            }
            for(int exp:ultravioletExp) {
                mUltraviolet.add(WeatherUtils.getResourceFromExp(getContext(), WeatherUtils.UV_TYPE, exp));
            }
            for(int exp:apiExp) {
                mApi.add(WeatherUtils.getResourceFromExp(getContext(), WeatherUtils.API_TYPE, exp));
            }
            this.mDetails = forecast.getDetailUrl(locationCode);
            this.mUpdateTime = forecast.getLastUpdateTime(locationCode);
            // Replaces each day entry with the weekday of the update time plus i days, so entry 0
            // is the update day; the list keeps its length.
            if (mUpdateTime != null)
                for (int i = 0; i < mDays.size(); i++)
                    mDays.set(i, WeatherUtils.getWeekdayfromTime(this.getContext(), mUpdateTime, i * DAY_SPAN));

        } catch (android.content.res.Resources.NotFoundException e) {
            e.printStackTrace();
            Logger.e(TAG, "getWeatherData NotFoundException Error");
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.e(TAG, "getWeatherData ParseException Error");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "getWeatherData Exception Error");
        }
        Logger.e(TAG, "getWeatherData end");
        return true;
    }

    /**
     * Shows the no-information hint on the default background but keeps the arrows, so the user
     * can still move to another city.
     */
    public void setErrorUi(int index, int cityCount) {
        int bgId = WeatherUtils.getIconForForecast(1, 1000, true);
        if(bgId != 0)
            mLayoutViewLL.setBackgroundResource(bgId);
        setBackArrowImage(index, cityCount);
        mFutureDayLL.setVisibility(View.INVISIBLE);
        mTodayImageLL.setVisibility(View.INVISIBLE);
        mUpdateTimeTV.setVisibility(View.INVISIBLE);
        mWeatherMoreLL.setVisibility(View.INVISIBLE);
        mNoInfoHintTv.setVisibility(View.VISIBLE);
    }
}
