/*
 * Screen with a calendar of live-class days and the list of classes for the selected day.
 * Selecting a day updates the header, fetches the marked days of its month when the month changes,
 * and requests that day's chapters, which fill the list. The calendar range is limited to three
 * months on either side of the current month. Tapping a class opens a room through RoomUtil, or
 * for type "4" first asks the server for a live token and then opens a web page built from a
 * stored host. Failed requests are only logged, and a non-200 code shows the server's message as a
 * toast.
 */
package com.selrivia.coral.noti;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.chatroom.utls.ToastUtil;
import com.galdalor.common.DateClassList;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.coral.noti.bean.ClassDaysBean;
import com.selrivia.coral.noti.calendar.CalendarLinearLayout;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.selrivia.phone.tuikit.tuichat.util.RoomUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class CalendarStudyActivity extends BaseLightActivity implements CalendarView.OnCalendarSelectListener, CalendarView.OnViewChangeListener {
    /**
     * Empty-state view, shown when the day's list has no entries; isScrollTop also reads its
     * visibility.
     */
    private FrameLayout flEmpty;
    private SwipeRefreshLayout refreshLayout;
    private CalendarLinearLayout calendarLinearLayout;
    private TextView mTabLayout;
    /**
     * Scheme-marked days collected across every month fetched so far, keyed by
     * Calendar.toString(), so earlier months stay marked after a new month loads.
     */
    private Map<String, Calendar> calendarHashMap;
    /**
     * The four range fields are filled by setMinAndMax and passed to setRange.
     */
    private int mYearMin;
    private int mMonthMin;
    private int mMonthMax;
    private int mYearMax;
    private RecyclerView rvLiveClass;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Created on the first successful day request and reused afterwards, so the click listener is
     * attached only once.
     */
    private ClassListAdapter listAdapter;
    private FrameLayout flUpDown;
    private RelativeLayout mRlTopTip;
    private ImageView mIvTipLeft;
    private ImageView mIvTipRight;
    private TextView mTvTopTip;
    private CalendarView mCalendarView;
    private ImageView ivCalendarState;
    private CalendarLayout mCalendarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_study);
        initView();
        // initView must run first because initData uses mCalendarView and its listeners are
        // registered there.
        initData();
    }

    private void initData() {
        calendarHashMap = new HashMap<>();
        int curYear = mCalendarView.getCurYear();
        int curMonth = mCalendarView.getCurMonth();
        int curDay = mCalendarView.getCurDay();
        setMinAndMax(curYear, curMonth); // 课表日期限制3个月
        // Scrolling happens after setRange so that the current day lies inside the allowed range.
        mCalendarView.scrollToCurrent();
    }

    private void initView() {
        TitleBarLayout titleBarLayout = findViewById(R.id.title_bar);
        titleBarLayout.setOnLeftClickListener(v -> finish());
        titleBarLayout.setTitle("课程表", ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setBackgroundColor(0xFFFFFFFF);
        mRlTopTip = findViewById(R.id.rl_top_tip);
        mTvTopTip = findViewById(R.id.tv_top_tip);
        mIvTipLeft = findViewById(R.id.iv_tip_left);
        mIvTipRight = findViewById(R.id.iv_tip_right);
        ivCalendarState = findViewById(R.id.iv_calendar_state);
        flEmpty = findViewById(R.id.fl_empty);
        refreshLayout = findViewById(R.id.refresh_layout);
        calendarLinearLayout = findViewById(R.id.linearLayout);
        mTabLayout = findViewById(R.id.tabLayout);
        mCalendarLayout = findViewById(R.id.calendarLayout);
        mCalendarView = findViewById(R.id.calendarView);
        flUpDown = findViewById(R.id.fl_up_down);
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnViewChangeListener(this);
        // The spinner is stopped at once, and the list is reloaded for whichever day is currently
        // selected.
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(false);
            Calendar calendar = mCalendarView.getSelectedCalendar();
            // Month and day are not zero-padded, so month 3 day 5 ends in "-3-5", the same form as
            // in onCalendarSelect.
            String currentDay = String.format("%d-%d-%d", calendar.getYear(),
                    calendar.getMonth(), calendar.getDay());
            getDayClass(currentDay);
        });

        calendarLinearLayout.setActivity(this);
        // The arrows move the calendar one page back or forward without animation.
        mIvTipLeft.setOnClickListener(v -> {
            mCalendarView.scrollToPre(false);
        });
        mIvTipRight.setOnClickListener(v -> {
            mCalendarView.scrollToNext(false);
        });

        mCalendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Header text built from the year and month of the page now shown.
                mTvTopTip.setText(String.format("%d年%d月", year, month));
            }
        });
        // Single mode means that only one day at a time is selected.
        mCalendarView.setSelectSingleMode();

        flUpDown.setOnClickListener(v -> {
            // The bar toggles the calendar layout between expanded (month) and shrunk (week).
            if (mCalendarLayout.isExpand()) {
                mCalendarLayout.shrink();
            } else {
                mCalendarLayout.expand();
            }
        });

        rvLiveClass = findViewById(R.id.rv_live_class);
        linearLayoutManager = new LinearLayoutManager(this);
        rvLiveClass.setLayoutManager(linearLayoutManager);

    }

    /**
     * Computes a range of three months back and three months forward from curMonth, wrapping
     * across year ends, then applies it to the calendar.
     */
    private void setMinAndMax(int curYear, int curMonth) {
        mYearMin = curYear;
        mMonthMin = curMonth;
        // For months 1 to 3 the minimum wraps into the previous year: month 2 gives 2 + 9 = 11 of
        // the previous year, which is three months back.
        if (mMonthMin < 4) {
            mYearMin = curYear - 1;
            mMonthMin = mMonthMin + 9;
        } else {
            mMonthMin = curMonth - 3;
        }

        mYearMax = curYear;
        mMonthMax = curMonth;
        // For months 10 to 12 the maximum wraps into the next year: month 11 gives (11 + 3) % 12 =
        // 2 of the next year. Month 9 stays at 12 of the same year.
        if (mMonthMax > 9) {
            mYearMax = curYear + 1;
            mMonthMax = (mMonthMax + 3) % 12;
        } else {
            mYearMax = curYear;
            mMonthMax = mMonthMax + 3;
        }
        // The -1 days leave the first and last day of the boundary months to the calendar library.
        mCalendarView.setRange(mYearMin, mMonthMin, -1, mYearMax, mMonthMax, -1);
    }

    private int currentMonth;  // 最近一次请求直播日期的月份

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    /**
     * Set by the first onCalendarSelect call, so the check below runs only once.
     */
    boolean firstStartTag = false;
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        int day = calendar.getDay();
        int month = calendar.getMonth();
        int year = calendar.getYear();
        String yearMonth = String.format("%d月%d日直播课", month, day);
        mTabLayout.setText(yearMonth);
        // currentMonth starts at 0, so the first selection always fetches; later selections within
        // the same month reuse calendarHashMap.
        if (currentMonth != month) {
            //请求日历上有直播课程的日期
            getLiveDays(String.valueOf(year), String.valueOf(month));
            currentMonth = month;
        }

        //选中的天数
        int daySelect = calendar.getDay();
        //选中的对应的月份值
        int month2 = calendar.getMonth();
        int curYear = mCalendarView.getCurYear();
        int curMonth = mCalendarView.getCurMonth();
        int curDay = mCalendarView.getCurDay();
        // On the first selection only, the day request is skipped when both day and month differ
        // from today; for example, day 5 of month 4 when today is day 9 of month 3 returns without
        // loading.
        if (!firstStartTag) {
            firstStartTag = true;
            if (daySelect != curDay && month2 != curMonth) {
                return;
            }
        }

        String currentDay = String.format("%d-%d-%d", year, month, day);
        getDayClass(currentDay);
    }

    @Override
    public void onViewChange(boolean isMonthView) {
        ivCalendarState.setImageResource(isMonthView ? R.drawable.icon_calendar_up : R.drawable.icon_calendar_down);
    }

    /**
     * Requests the days that have live classes in the given year and month, then marks them on the
     * calendar through initMonthDays.
     */
    private void getLiveDays(String yearStr, String monthStr) {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        params.put("year", yearStr);
        params.put("month", monthStr);

        GetBuilder builder = (GetBuilder) UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "stu/course/liveDays");
        builder.params(params).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String code = responseObject.optString("code");
                            LogUtils.d("##### StringCallback =" + responseObject.toString());
                            // Only a code of "200" is treated as success; a missing "data" object
                            // throws and is logged by the catch below.
                            if ("200".equals(code)) {
                                JSONObject data = responseObject.getJSONObject("data");
                                initMonthDays(data, yearStr, monthStr);
                            } else {
                                ToastUtils.showShort(responseObject.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtils.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Parses the list of day numbers from data and turns each into a scheme-marked Calendar merged
     * into calendarHashMap.
     */
    private void initMonthDays(JSONObject data, String yearStr, String monthStr) {
        String dataJson = data.toString();
        ClassDaysBean classDaysBean = GsonUtils.fromJson(dataJson, ClassDaysBean.class);
        Map<String, Calendar> schemeDate = new HashMap<>();
        // Two equal Calendar objects are built per day: one supplies the key string and one
        // becomes the value.
        for (Integer aDay : classDaysBean.list) {
            schemeDate.put(getSchemeCalendar(yearStr, monthStr, String.valueOf(aDay)).toString(),
                    getSchemeCalendar(yearStr, monthStr, String.valueOf(aDay)));
        }
        calendarHashMap.putAll(schemeDate);
        // The whole accumulated map is passed each time, so marks from earlier months are kept.
        mCalendarView.setSchemeDate(calendarHashMap);
    }

    /**
     * Parses the three strings as integers, so a non-numeric value throws NumberFormatException,
     * which the response handler catches.
     */
    private Calendar getSchemeCalendar(String yearStr, String monthStr, String day) {
        Calendar calendar = new Calendar();
        calendar.setYear(Integer.parseInt(yearStr));
        calendar.setMonth(Integer.parseInt(monthStr));
        calendar.setDay(Integer.parseInt(day));
        // An empty Scheme is enough to make the library mark the day.
        calendar.addScheme(new Calendar.Scheme());
        return calendar;
    }

    /**
     * Loads up to 100 chapters (page 1) for a date string of the form year-month-day and shows
     * them in the list.
     */
    private void getDayClass(String currentDay) {
        // Cancels any pending "dayChapters" request first, so a slow reply for an earlier day
        // cannot arrive after the current one.
        OkHttpUtils.getInstance().cancelTag("dayChapters");

        LogUtils.d("##### StringCallback =" + currentDay);
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        params.put("date", currentDay);
        params.put("page", "1");
        params.put("num", "100");

        GetBuilder builder = (GetBuilder) UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "stu/course/dayChapters");
        builder.params(params).tag("dayChapters").build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String code = responseObject.optString("code");
                            LogUtils.d("##### StringCallback =" + responseObject.toString());
                            if ("200".equals(code)) {
                                JSONObject data = responseObject.getJSONObject("data");
                                String jsonStr = data.toString();
                                DateClassList dateClassList = GsonUtils.fromJson(jsonStr, DateClassList.class);
                                List<DateClassList.ListDTO> list = dateClassList.list;
                                // An empty list shows the empty view, and the adapter still
                                // receives the empty list so that old rows are cleared.
                                flEmpty.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
                                setAdapter(list);
                            } else {
                                ToastUtils.showShort(responseObject.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtils.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    private void setAdapter(List<DateClassList.ListDTO> list) {
        // The first call builds the adapter and its click handler; later calls only replace the
        // data through setList.
        if (listAdapter == null) {
            listAdapter = new ClassListAdapter(this, list);
            listAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    DateClassList.ListDTO dto = list.get(position);
                    if (dto == null) {
                        return;
                    }
                    // Entries with status "3" do not respond to taps.
                    if ("3".equals(dto.status)) {
                        return;
                    }
                    // Type "1" opens a room directly, choosing goLowRoomWithDsId when play_style
                    // is "4" and jumpRoom otherwise; type "4" goes through the dsAuth flow, and
                    // any other type does nothing.
                    switch (dto.type) {
                        case "1":
                            if ("4".equals(dto.play_style)) {
                                RoomUtil.goLowRoomWithDsId(CalendarStudyActivity.this, UserBean.getInstance().fansId, dto.ds_id, "");
                            } else {
                                RoomUtil.jumpRoom(dto.ds_id);
                            }
                            break;
                        case "4":
                            jumpFakeLive(dto); // 仿真课直播
                            break;
                    }
                }
            });
            rvLiveClass.setAdapter(listAdapter);
        } else {
            listAdapter.setList(list);
        }
    }

    private void jumpFakeLive(DateClassList.ListDTO dto) {
        dsAuth(dto);
    }

    /**
     * Asks the server whether this fan may join the given ds_id and room_id; only a "result" of
     * "true" goes on to startJumpLive with the returned liveToken.
     */
    private void dsAuth(DateClassList.ListDTO customClassBeginMessage) {
        Map<String, String> titleMap = new HashMap<>();
        titleMap.put("fans_id", UserBean.getInstance().fansId);
        titleMap.put("ds_id", customClassBeginMessage.ds_id);
        titleMap.put("room_id", customClassBeginMessage.room_id);

        GetBuilder builder = (GetBuilder) UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "stu/course/dsAuth");
        builder.params(titleMap).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // the response carries the live token, so it is not logged
                            LogUtil.d("##### StringCallback dsAuth response received");
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code");
                            if ("200".equals(code)) {
                                JSONObject dataJsonObject = object.getJSONObject("data");
                                // A success code whose result is not "true" is dropped without any
                                // message to the user.
                                String result = dataJsonObject.optString("result", "");
                                if ("true".equals(result)) {
                                    String liveToken = dataJsonObject.optString("liveToken", "");
                                    startJumpLive(liveToken, customClassBeginMessage);
                                }
                            } else {
                                ToastUtil.showToast(CalendarStudyActivity.this, object.optString("message"));
                            }
                        } catch (Exception e) {
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Builds the web live URL from the ds_id, room_id, live token and the user's token, then opens
     * it in WebViewActivity.
     */
    private void startJumpLive(String token, DateClassList.ListDTO customClassBeginMessage) {
        String domainConfig = SPUtils.getInstance().getString("domainConfig");
        try {
            // The stored domainConfig must parse and contain fakeLiveHost even when an override
            // exists, because this runs first; any failure is printed and no page opens.
            JSONObject jsonObject = new JSONObject(domainConfig);
            String domain = jsonObject.getString("fakeLiveHost");

            domainConfig = SPUtils.getInstance().getString("fakeDomainConfig");
            // A non-empty fakeDomainConfig string replaces the host taken from domainConfig.
            String host = TextUtils.isEmpty(domainConfig) ? domain : domainConfig;
            String url = host + "/f/?ds_id=" + customClassBeginMessage.ds_id + "&tid=" + customClassBeginMessage.room_id + "&token=" +
                    token + "&other=1&shool_token=" + UserBean.getInstance().token;
            WebViewActivity.start(this, url, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the content is at its top, so a caller can decide whether a drag should act
     * on the calendar instead of scrolling the list.
     */
    public boolean isScrollTop() {
        // With the empty view showing there is nothing to scroll, so this counts as the top.
        if (flEmpty.getVisibility() == View.VISIBLE) {
            return true;
        }
        // Only the item index is checked: a partly scrolled first row still counts as the top. An
        // empty adapter gives NO_POSITION (-1), which yields false.
        int scrolledY = linearLayoutManager.findFirstVisibleItemPosition();
        return scrolledY == 0;
    }
}
