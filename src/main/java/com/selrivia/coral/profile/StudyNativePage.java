/*
 * Drives a native study screen inside a container supplied by a StudyFragment. It switches between
 * three stacked pages, a course list, a course package and a course catalog, by toggling their
 * visibility and a few boolean flags. Every request goes through post or postUrl, which sends a
 * form POST, unwraps a code-200 reply into a JSONObject and delivers it on the main thread. Each
 * loader bumps its own sequence counter so that replies to older requests are dropped. Loaded rows
 * live in shared lists that the RecyclerView adapters read directly, so loaders clear and refill a
 * list, then notify. Opening a course chains course info and class list, then a class choice, then
 * sections and class info, and finally an optional delayed scroll to the live chapter or the last
 * watched video.
 */
package com.selrivia.coral.profile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.coral.profile.annex.AnnexActivity;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuikit.tuichat.util.RoomUtil;
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity;
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学习页原生化入口。课程列表、课程包、详情、切换班级、目录搜索和学习资料入口都在本类内处理。
 */
public class StudyNativePage {
    /**
     * Tag for the debug logs written by postUrl and logResponse.
     */
    private static final String TAG = "StudyNative";
    /**
     * Base address that openLive and openCourseLive put in front of the live-room query strings
     * they build from ds_id, the live token and, for one chapter type, room_id.
     */
    private static final String LIVE_HOST = "https://live.example";
    /**
     * Tab indexes. Their order matches the names array in buildTabs, so index i is the i-th child
     * of tabBar, and tab always holds one of these four values.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_PAY = 1;
    private static final int TAB_FREE = 2;
    private static final int TAB_HISTORY = 3;

    /**
     * Host fragment. It supplies the Activity used for Glide, dialogs and navigation, plus the
     * back, refresh, share and chrome callbacks. postUrl drops every reply once
     * fragment.getActivity() returns null.
     */
    private final StudyFragment fragment;
    /**
     * Main-looper handler shared by the search debounce, the delayed resume scroll and dispatch,
     * so their tasks can be posted and removed on one queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These lists are cleared and refilled in place, never replaced, because the adapters keep
     * references to these exact objects. courses feeds the list page, packageCourses the package
     * page, sections the catalog and classes the class dialog.
     */
    private final List<JSONObject> courses = new ArrayList<>();
    private final List<JSONObject> packageCourses = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final List<JSONObject> classes = new ArrayList<>();

    /**
     * Every view field stays null until attach runs, and the other methods assume they are set.
     */
    private View listPage;
    private View detailPage;
    private View packagePage;
    private StudyRefreshLayout listRefresh;
    private StudyRefreshLayout packageRefresh;
    private RecyclerView listView;
    private RecyclerView packageList;
    private View listSkeleton;
    private View packageSkeleton;
    private View listEmpty;
    private View packageEmpty;
    private TextView listEmptyTitle;
    private TextView packageEmptyTitle;
    private TextView listEmptyRetry;
    private TextView packageEmptyRetry;
    private ImageView packageCoverView;
    private TextView packageNameView;
    private StudyRefreshLayout detailRefresh;
    private RecyclerView detailList;
    private View detailSkeleton;
    private View detailEmpty;
    private TextView detailEmptyTitle;
    private TextView detailEmptyRetry;
    /**
     * Catalog bar holding the switch-class button, the files entry and the search box. It is
     * inflated once and reused as the first row of the catalog, so the search text and its watcher
     * survive adapter rebinds.
     */
    private View catalogHeader;
    private ImageView banner;
    private TextView courseNameView;
    private TextView liveTimeView;
    private TextView studyNumView;
    private TextView switchClassView;
    private TextView filesView;
    private EditText searchView;
    private LinearLayout tabBar;

    /**
     * Selected tab. loadCourses reads it when a request starts, and CourseAdapter reads it to
     * choose the row layout.
     */
    private int tab = TAB_ALL;
    /**
     * Request counters. Each loader increments its own counter, captures the value and ignores any
     * reply whose captured value no longer matches, so only the newest request of each kind
     * changes the screen. loadClassInfo reuses courseSeq instead of owning a counter.
     */
    private int listSeq;
    private int packageSeq;
    private int courseSeq;
    private int sectionSeq;
    /**
     * Which page is visible: the list when both flags are false, the package page when
     * showingPackage is set, the catalog when showingDetail is set. fromPackage records that the
     * open catalog was reached from the package page, so back returns there.
     */
    private boolean showingDetail;
    private boolean showingPackage;
    private boolean fromPackage;

    /**
     * Identity and header data of the open package or course. showDetail resets the course and
     * class fields before each course loads, and an empty string stands for none.
     */
    private String courseId = "";
    private String packageId = "";
    private String classId = "";
    private String className = "";
    private String courseName = "";
    private String cover = "";
    private String courseDesc = "";
    /**
     * fileCount comes from class info and decides whether the files entry shows. showLivingIcon
     * comes from the study config and gates the live badge on course rows. classHideTime comes
     * from the detail config and hides start times of type 2 chapters.
     */
    private int fileCount;
    private boolean showLivingIcon;
    private boolean classHideTime;
    /**
     * showAllSections lifts the five-section cap in the catalog. accessDenied is reset on each
     * showDetail, and while true it stops section loads and discards section failures and
     * class-info replies. pendingResumeScroll is set when a course opens and used up by the first
     * finishSections. ignoreSearch makes the search watcher skip text changes made by code.
     */
    private boolean showAllSections;
    private boolean accessDenied;
    private boolean pendingResumeScroll;
    private boolean ignoreSearch;

    /**
     * Pending runnables are kept so they can be removed from the handler before they run.
     */
    private Runnable searchTask;
    private Runnable resumeScrollTask;

    /**
     * Only stores the host. Nothing works until attach is called with the container.
     */
    public StudyNativePage(StudyFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only the first call inflates and wires the page. Later calls return at once because listPage
     * is already set, so the views are never added twice.
     */
    public void attach(FrameLayout container) {
        if (listPage != null) return;
        View root = LayoutInflater.from(container.getContext())
                .inflate(R.layout.view_study_native, container, false);
        // Both -1 values are MATCH_PARENT, so the study page fills the container.
        container.addView(root, new FrameLayout.LayoutParams(-1, -1));

        listPage = root.findViewById(R.id.study_list_page);
        detailPage = root.findViewById(R.id.study_detail_page);
        packagePage = root.findViewById(R.id.study_package_page);
        tabBar = root.findViewById(R.id.study_tabs);
        listRefresh = root.findViewById(R.id.study_list_refresh);
        listView = root.findViewById(R.id.study_list);
        // The skeleton, empty, title and retry views use the same ids in all three pages. Each set
        // is therefore looked up inside its own page rather than from root, which would give only
        // one of them.
        listSkeleton = listPage.findViewById(R.id.study_skeleton);
        listEmpty = listPage.findViewById(R.id.study_empty);
        listEmptyTitle = listPage.findViewById(R.id.study_empty_title);
        listEmptyRetry = listPage.findViewById(R.id.study_empty_retry);
        detailRefresh = root.findViewById(R.id.study_detail_refresh);
        detailList = root.findViewById(R.id.study_detail_list);
        detailSkeleton = detailPage.findViewById(R.id.study_skeleton);
        detailEmpty = detailPage.findViewById(R.id.study_empty);
        detailEmptyTitle = detailPage.findViewById(R.id.study_empty_title);
        detailEmptyRetry = detailPage.findViewById(R.id.study_empty_retry);
        packageRefresh = root.findViewById(R.id.study_package_refresh);
        packageList = root.findViewById(R.id.study_package_list);
        packageSkeleton = packagePage.findViewById(R.id.study_skeleton);
        packageEmpty = packagePage.findViewById(R.id.study_empty);
        packageEmptyTitle = packagePage.findViewById(R.id.study_empty_title);
        packageEmptyRetry = packagePage.findViewById(R.id.study_empty_retry);
        packageCoverView = root.findViewById(R.id.iv_package_cover);
        packageNameView = root.findViewById(R.id.tv_package_name);

        // The course banner, name, live time and study count sit in a fixed header above the
        // catalog list.
        View header = root.findViewById(R.id.study_detail_header);
        banner = header.findViewById(R.id.iv_banner);
        courseNameView = header.findViewById(R.id.tv_course_name);
        liveTimeView = header.findViewById(R.id.tv_live_time);
        studyNumView = header.findViewById(R.id.tv_study_num);

        // Inflated with no parent because it becomes a RecyclerView row. The params set next give
        // it full width and wrap-content height.
        catalogHeader = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_study_catalog_bar, null, false);
        catalogHeader.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        switchClassView = catalogHeader.findViewById(R.id.tv_switch_class);
        filesView = catalogHeader.findViewById(R.id.tv_files);
        searchView = catalogHeader.findViewById(R.id.et_search);

        // The main list adapter switches to history rows when the history tab is chosen. The
        // package adapter passes false, so it always uses course rows.
        listView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        listView.setAdapter(new CourseAdapter(courses, true, true));
        detailList.setLayoutManager(new LinearLayoutManager(container.getContext()));
        detailList.setAdapter(new CatalogAdapter());
        packageList.setLayoutManager(new LinearLayoutManager(container.getContext()));
        packageList.setAdapter(new CourseAdapter(packageCourses, false, true));

        // Pull-to-refresh, the retry button on each empty view and refresh() all call the same
        // loader for each page.
        bindRefresh(listRefresh, listView, this::loadCourses);
        bindRefresh(detailRefresh, detailList, this::loadCourseDetail);
        bindRefresh(packageRefresh, packageList, this::loadPackageCourses);
        listEmptyRetry.setOnClickListener(v -> loadCourses());
        detailEmptyRetry.setOnClickListener(v -> loadCourseDetail());
        packageEmptyRetry.setOnClickListener(v -> loadPackageCourses());
        // The package toolbar buttons are handed to the host fragment; back goes through
        // fragment.onBackClick.
        root.findViewById(R.id.iv_package_back).setOnClickListener(v -> fragment.onBackClick());
        root.findViewById(R.id.iv_package_refresh).setOnClickListener(v -> fragment.refreshStudy());
        root.findViewById(R.id.iv_package_share).setOnClickListener(v -> fragment.openInOther());
        // Tabs are built before showList, whose loadCourses reads the selected tab. The study
        // config is fetched once per attach.
        buildTabs();
        loadStudyConfig();

        switchClassView.setOnClickListener(v -> showClassDialog());
        filesView.setOnClickListener(v -> openFiles());
        // Debounced search. Each edit removes the pending search and schedules a new one 400 ms
        // later, so several characters typed within that gap send a single request with the final
        // trimmed text. A cleared box reloads the full section list.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // showDetail raises ignoreSearch while it clears the box, so opening a course does
                // not queue a search of its own.
                if (ignoreSearch) return;
                if (searchTask != null) handler.removeCallbacks(searchTask);
                searchTask = () -> loadSections(s == null ? "" : s.toString().trim());
                handler.postDelayed(searchTask, 400);
            }
        });

        showList();
    }

    /**
     * Reloads whichever page is visible. It checks the catalog first, then the package page, and
     * otherwise reloads the course list.
     */
    public void refresh() {
        if (showingDetail) loadCourseDetail();
        else if (showingPackage) loadPackageCourses();
        else loadCourses();
    }

    /**
     * Returns true when it consumed the back press, and false on the list page so the host handles
     * back. From the catalog it goes to the package page if the course was opened there, without
     * reloading it. Otherwise it goes to the list, which reloads.
     */
    public boolean onBack() {
        if (showingDetail) {
            if (fromPackage) showPackagePage();
            else showList();
            return true;
        }
        if (showingPackage) {
            showList();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the four tab labels from scratch. removeAllViews keeps repeated calls from adding
     * duplicates.
     */
    private void buildTabs() {
        String[] names = {"全部课程", "付费课程", "免费课程", "历史观看"};
        tabBar.removeAllViews();
        for (int i = 0; i < names.length; i++) {
            TextView tab = new TextView(tabBar.getContext());
            tab.setText(names[i]);
            tab.setTextSize(14);
            tab.setSingleLine(true);
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setPadding(dp(14), 0, dp(14), 0);
            // Copied into an effectively final local so that each click listener keeps its own
            // index.
            int current = i;
            tab.setOnClickListener(v -> {
                // Tapping the selected tab does nothing. A different tab clears the rows, drops
                // pooled row views, installs a fresh adapter and scrolls to the top before
                // loading. No row of the old tab stays on screen, and loadCourses sees an empty
                // list and shows the skeleton.
                if (this.tab == current) return;
                this.tab = current;
                paintTabs();
                courses.clear();
                listView.getRecycledViewPool().clear();
                listView.setAdapter(new CourseAdapter(courses, true, true));
                listView.scrollToPosition(0);
                loadCourses();
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(-2, -1));
        }
        paintTabs();
    }

    /**
     * The selected tab gets dark bold text and the gradient indicator. The others get grey normal
     * text and no background. A new indicator drawable is made on every paint.
     */
    private void paintTabs() {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView child = (TextView) tabBar.getChildAt(i);
            boolean selected = i == tab;
            child.setTextColor(selected ? 0xFF101010 : 0xFF646566);
            child.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            child.setBackground(selected ? tabIndicator() : null);
        }
    }

    /**
     * Builds a 10 by 3 dp gradient bar pinned to the bottom centre of the tab. The LayerDrawable
     * lets that layer keep a fixed size and gravity instead of stretching over the whole tab.
     */
    private LayerDrawable tabIndicator() {
        GradientDrawable indicator = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF61D1AC, 0xFF10A675});
        indicator.setCornerRadius(dp(2));
        LayerDrawable layers = new LayerDrawable(new Drawable[]{indicator});
        layers.setLayerGravity(0, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        layers.setLayerSize(0, dp(10), dp(3));
        layers.setLayerInsetBottom(0, 0);
        return layers;
    }

    /**
     * Returning to the list cancels any pending resume scroll, clears all page flags and always
     * reloads the courses of the current tab.
     */
    private void showList() {
        cancelResumeScroll();
        showingDetail = false;
        showingPackage = false;
        fromPackage = false;
        listPage.setVisibility(View.VISIBLE);
        detailPage.setVisibility(View.GONE);
        packagePage.setVisibility(View.GONE);
        fragment.setPackageChrome(false);
        loadCourses();
    }

    /**
     * Opens a package from its list row. The package id comes from course_id, falling back to id.
     * The cover loads only when both an activity and an image exist; otherwise the view is cleared
     * so the previous package's cover does not linger.
     */
    private void showPackage(JSONObject item) {
        cancelResumeScroll();
        showingPackage = true;
        showingDetail = false;
        fromPackage = false;
        packageId = firstText(item, "course_id", "id");
        packageNameView.setText(cleanText(item.optString("name")));
        String image = item.optString("cover");
        if (fragment.getActivity() != null && !TextUtils.isEmpty(image)) {
            Glide.with(fragment.getActivity()).load(image).into(packageCoverView);
        } else {
            packageCoverView.setImageDrawable(null);
        }
        listPage.setVisibility(View.GONE);
        detailPage.setVisibility(View.GONE);
        packagePage.setVisibility(View.VISIBLE);
        fragment.setPackageChrome(true);
        // Emptied and redrawn before loading, so the old package's courses vanish.
        // loadPackageCourses then finds no rows and shows the skeleton instead of the pull
        // spinner.
        packageCourses.clear();
        if (packageList.getAdapter() != null) packageList.getAdapter().notifyDataSetChanged();
        // The share button follows the host's current setting each time a package opens.
        View share = packagePage.findViewById(R.id.iv_package_share);
        if (share != null) {
            share.setVisibility(fragment.isShareEnabled() ? View.VISIBLE : View.GONE);
        }
        loadPackageCourses();
    }

    /**
     * Used only by back from the catalog. It shows the package page as it was, without reloading
     * or clearing packageCourses.
     */
    private void showPackagePage() {
        showingDetail = false;
        showingPackage = true;
        listPage.setVisibility(View.GONE);
        detailPage.setVisibility(View.GONE);
        packagePage.setVisibility(View.VISIBLE);
        fragment.setPackageChrome(true);
    }

    /**
     * Opens a course's catalog. fromPackage is read from showingPackage before the flags change,
     * so it reflects the page the user came from. Every course field, the header, the class
     * choices and the sections are reset, and the catalog is hidden behind the skeleton. Course
     * detail and the detail config are then requested together.
     */
    private void showDetail(String id, String defaultClassId) {
        fromPackage = showingPackage;
        showingDetail = true;
        showingPackage = false;
        courseId = id == null ? "" : id;
        classId = defaultClassId == null ? "" : defaultClassId;
        className = "";
        courseName = "";
        cover = "";
        courseDesc = "";
        courseNameView.setText("");
        liveTimeView.setText("");
        liveTimeView.setVisibility(View.GONE);
        studyNumView.setText("");
        studyNumView.setVisibility(View.GONE);
        // The live-time row's parent is hidden too, so the whole row stays away until class info
        // for the new course fills it.
        View liveParent = liveTimeView.getParent() instanceof View ? (View) liveTimeView.getParent() : null;
        if (liveParent != null) liveParent.setVisibility(View.GONE);
        showSwitchClass("");
        fileCount = 0;
        if (filesView != null) filesView.setVisibility(View.GONE);
        classHideTime = false;
        // Bumping sectionSeq drops any section reply still in flight for the previous course.
        sectionSeq++;
        sections.clear();
        classes.clear();
        showAllSections = false;
        accessDenied = false;
        pendingResumeScroll = true;
        // The flag is raised only around setText, so the watcher ignores just this one change.
        ignoreSearch = true;
        searchView.setText("");
        ignoreSearch = false;
        // Kept invisible rather than gone. showResult makes it visible again once the sections
        // finish.
        detailList.setVisibility(View.INVISIBLE);
        showLoading(detailRefresh, detailSkeleton, detailEmpty, false);
        listPage.setVisibility(View.GONE);
        detailPage.setVisibility(View.VISIBLE);
        packagePage.setVisibility(View.GONE);
        fragment.setPackageChrome(false);
        // The adapter rebuilds from the now empty sections, so the old catalog rows go before the
        // new ones arrive.
        detailList.getAdapter().notifyDataSetChanged();
        loadCourseDetail();
        loadDetailConfig();
    }

    /**
     * Passes the list to setScrollChild and makes the refresh gesture call the page loader;
     * load::run adapts the Runnable to the listener.
     */
    private void bindRefresh(StudyRefreshLayout refresh, View child, Runnable load) {
        refresh.setScrollChild(child);
        refresh.setColorSchemeColors(0xFF1872ED);
        refresh.setProgressBackgroundColorSchemeColor(0xFFFFFFFF);
        refresh.setOnRefreshListener(load::run);
    }

    /**
     * Two loading styles. With rows already shown (keepList), the rows stay and only the pull
     * spinner runs. With nothing to show, the spinner stops and pull-to-refresh is disabled while
     * the pulsing skeleton covers the page; on the catalog page the list is also made invisible.
     */
    private void showLoading(StudyRefreshLayout refresh, View skeleton, View empty, boolean keepList) {
        empty.setVisibility(View.GONE);
        if (keepList) {
            stopPulse(skeleton);
            skeleton.setVisibility(View.GONE);
            refresh.setEnabled(true);
            refresh.setRefreshing(true);
        } else {
            refresh.setRefreshing(false);
            refresh.setEnabled(false);
            skeleton.setVisibility(View.VISIBLE);
            startPulse(skeleton);
            if (skeleton == detailSkeleton && detailList != null) detailList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ends either loading style and re-enables pull-to-refresh. With rows, the empty view hides.
     * Without rows, it shows either the failure title with a retry button or the page's emptyText
     * with no retry. A failure that still has rows keeps the old rows, and the caller shows a
     * toast.
     */
    private void showResult(StudyRefreshLayout refresh, View skeleton, View empty, TextView title,
                            TextView retry, boolean hasRows, boolean failed, String emptyText) {
        refresh.setRefreshing(false);
        refresh.setEnabled(true);
        stopPulse(skeleton);
        // Undoes the INVISIBLE that showDetail and showLoading set on the catalog.
        if (skeleton == detailSkeleton && detailList != null) detailList.setVisibility(View.VISIBLE);
        skeleton.setVisibility(View.GONE);
        if (hasRows) {
            empty.setVisibility(View.GONE);
            return;
        }
        empty.setVisibility(View.VISIBLE);
        title.setText(failed ? "加载失败" : emptyText);
        retry.setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    /**
     * The running animator is kept in the view's tag so stopPulse can find it. A second call while
     * it runs returns early instead of stacking another animator. Alpha cycles between 0.45 and 1,
     * 750 ms each way, until cancelled.
     */
    private void startPulse(View view) {
        Object tag = view.getTag();
        if (tag instanceof ObjectAnimator && ((ObjectAnimator) tag).isStarted()) return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.45f, 1f);
        animator.setDuration(750);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        view.setTag(animator);
        animator.start();
    }

    /**
     * Alpha is reset to 1 so the skeleton does not reappear faded where the cancel left it. The
     * tag is cleared so the next startPulse builds a new animator.
     */
    private void stopPulse(View view) {
        Object tag = view.getTag();
        if (tag instanceof ObjectAnimator) ((ObjectAnimator) tag).cancel();
        view.setAlpha(1f);
        view.setTag(null);
    }

    /**
     * Loads the course list for the tab selected when the call starts. A reply is dropped if a
     * newer load started or the tab changed meanwhile. Otherwise courses is cleared and refilled,
     * even when the reply has no array, which leaves the list empty.
     */
    private void loadCourses() {
        final int seq = ++listSeq;
        final int requestTab = tab;
        // A list that already shows rows refreshes under the pull spinner; an empty one shows the
        // skeleton.
        boolean keepList = !courses.isEmpty();
        showLoading(listRefresh, listSkeleton, listEmpty, keepList);
        Map<String, String> params = baseParams();
        // The history tab uses its own endpoint and page-size key. The large page size asks for
        // every row in one request.
        if (requestTab == TAB_HISTORY) {
            params.put("page", "1");
            params.put("page_num", "10000");
            post("user/video/history", params, new ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    if (seq != listSeq || requestTab != tab) return;
                    courses.clear();
                    // Reads the "data" array inside the unwrapped payload, falling back to "list".
                    // Entries that are not objects are skipped.
                    JSONArray rows = response.optJSONArray("data");
                    if (rows == null) rows = response.optJSONArray("list");
                    if (rows != null) {
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject item = rows.optJSONObject(i);
                            if (item != null) courses.add(item);
                        }
                    }
                    finishList(false, null);
                }

                @Override public void onFail(String message) {
                    if (seq != listSeq || requestTab != tab) return;
                    finishList(true, message);
                }
            });
            return;
        }
        // For the other tabs, the free tab sends type 1, the paid tab type 2, and the all tab
        // sends no type.
        params.put("page", "1");
        params.put("num", "10000");
        if (requestTab == TAB_FREE) params.put("type", "1");
        else if (requestTab == TAB_PAY) params.put("type", "2");
        post("stu/course/myCourses", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (seq != listSeq || requestTab != tab) return;
                courses.clear();
                JSONArray rows = response.optJSONArray("list");
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        if (item != null) courses.add(item);
                    }
                }
                finishList(false, null);
            }

            @Override public void onFail(String message) {
                if (seq != listSeq || requestTab != tab) return;
                finishList(true, message);
            }
        });
    }

    /**
     * When the package page is not open or no package id is set, a pull on the package list only
     * stops the spinner.
     */
    private void loadPackageCourses() {
        if (!showingPackage || TextUtils.isEmpty(packageId)) {
            packageRefresh.setRefreshing(false);
            return;
        }
        final int seq = ++packageSeq;
        boolean keepList = !packageCourses.isEmpty();
        showLoading(packageRefresh, packageSkeleton, packageEmpty, keepList);
        Map<String, String> params = baseParams();
        params.put("packid", packageId);
        // Package courses come from the school base address rather than BaseUrl. Rows are read
        // from "list", or from the bare array that postUrl stores under "raw".
        postUrl(UrlParams.SchoolUrl + "app/getAccessCorseFromPackage", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                // Leaving the package page also voids the reply, even when no newer request was
                // made.
                if (seq != packageSeq || !showingPackage) return;
                packageCourses.clear();
                JSONArray rows = response.optJSONArray("list");
                if (rows == null) {
                    Object raw = response.opt("raw");
                    if (raw instanceof JSONArray) rows = (JSONArray) raw;
                }
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        if (item != null) packageCourses.add(item);
                    }
                }
                finishPackage(false, null);
            }

            @Override public void onFail(String message) {
                if (seq != packageSeq || !showingPackage) return;
                finishPackage(true, message);
            }
        });
    }

    /**
     * Treats a row as a package when "pakeage" is the number 1 or the text "1" after trimming. A
     * missing or null value means an ordinary course.
     */
    private static boolean isCoursePackage(JSONObject item) {
        if (item == null || item.isNull("pakeage")) return false;
        return item.optInt("pakeage") == 1 || "1".equals(cleanText(item.optString("pakeage")));
    }

    /**
     * Shows the result, then redraws the list. A toast appears only when the load failed but old
     * rows remain; with no rows, the empty view already reports the failure.
     */
    private void finishList(boolean failed, String message) {
        boolean hasRows = !courses.isEmpty();
        showResult(listRefresh, listSkeleton, listEmpty, listEmptyTitle, listEmptyRetry,
                hasRows, failed, "暂无课程");
        if (listView.getAdapter() != null) listView.getAdapter().notifyDataSetChanged();
        if (failed && hasRows && !TextUtils.isEmpty(message)) ToastUtils.showShort(message);
    }

    /**
     * Same result handling as finishList, applied to the package page.
     */
    private void finishPackage(boolean failed, String message) {
        boolean hasRows = !packageCourses.isEmpty();
        showResult(packageRefresh, packageSkeleton, packageEmpty, packageEmptyTitle, packageEmptyRetry,
                hasRows, failed, "暂无课程");
        if (packageList.getAdapter() != null) packageList.getAdapter().notifyDataSetChanged();
        if (failed && hasRows && !TextUtils.isEmpty(message)) ToastUtils.showShort(message);
    }

    /**
     * Sends course info and the class list in parallel under one courseSeq value. Either reply is
     * dropped once another course opens or the catalog page closes. The catalog stays in its
     * loading state until the class-list reply leads to a section load or to an empty or failed
     * result.
     */
    private void loadCourseDetail() {
        final int seq = ++courseSeq;
        showLoading(detailRefresh, detailSkeleton, detailEmpty, !sections.isEmpty());
        Map<String, String> params = baseParams();
        params.put("course_id", courseId);
        post("stu/course/getCourseInfo", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (seq != courseSeq || !showingDetail) return;
                // Name and description are cleaned, and the description is stripped of HTML. The
                // adapter is notified because the description row appears only when courseDesc is
                // not empty.
                courseName = cleanText(response.optString("name"));
                cover = response.optString("cover");
                courseDesc = plainText(response.optString("desc"));
                courseNameView.setText(courseName);
                if (detailList.getAdapter() != null) detailList.getAdapter().notifyDataSetChanged();
                if (fragment.getActivity() != null && !TextUtils.isEmpty(cover)) {
                    Glide.with(fragment.getActivity()).load(cover).into(banner);
                }
            }

            // A failure here only shows a toast; the catalog state depends on the class-list
            // request.
            @Override public void onFail(String message) {
                if (seq != courseSeq || !showingDetail) return;
                ToastUtils.showShort(message);
            }
        });
        post("stu/course/listClass", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (seq != courseSeq || !showingDetail) return;
                classes.clear();
                // Class rows may come as a bare array under "raw" or as "list".
                JSONArray rows = response.optJSONArray("raw");
                if (rows == null) rows = response.optJSONArray("list");
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        if (item != null) classes.add(item);
                    }
                }
                // pickClass must run before loadSections and loadClassInfo, since both send the
                // classId it settles on.
                pickClass();
                if (classes.isEmpty()) {
                    finishSections(false, null, "暂无目录");
                    return;
                }
                // On a pull refresh the search box may already hold text, so the sections reload
                // with that keyword.
                String keyword = searchView.getText() == null ? "" : searchView.getText().toString().trim();
                loadSections(keyword);
                loadClassInfo(seq);
            }

            @Override public void onFail(String message) {
                if (seq != courseSeq || !showingDetail) return;
                // Without a class list, the catalog ends in the failure state with a retry button.
                finishSections(true, message, "暂无目录");
            }
        });
    }

    /**
     * An empty name hides the switch button entirely. Otherwise the button shows its label
     * followed by the class name.
     */
    private void showSwitchClass(String name) {
        if (switchClassView == null) return;
        if (TextUtils.isEmpty(name)) {
            switchClassView.setText("");
            switchClassView.setVisibility(View.GONE);
            return;
        }
        switchClassView.setText("切换班级: " + name);
        switchClassView.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the class for the catalog in this order: the current classId if it is in the list,
     * else the first class with access, else the first class. Example: with classId 7 absent and
     * classes [{id 3, access 0}, {id 5, access 1}], id 5 is chosen. The chosen id and its "period"
     * name replace classId and className. An empty list clears the name and hides the switch
     * button.
     */
    private void pickClass() {
        JSONObject selected = null;
        if (!TextUtils.isEmpty(classId)) {
            for (JSONObject item : classes) {
                if (classId.equals(item.optString("id"))) {
                    selected = item;
                    break;
                }
            }
        }
        if (selected == null) {
            for (JSONObject item : classes) {
                if (hasClassAccess(item)) {
                    selected = item;
                    break;
                }
            }
        }
        if (selected == null && !classes.isEmpty()) selected = classes.get(0);
        if (selected == null) {
            className = "";
            showSwitchClass("");
            return;
        }
        classId = selected.optString("id");
        className = cleanText(selected.optString("period"));
        showSwitchClass(className);
    }

    /**
     * Access is granted when the key is missing or null, and for "1" or "true". It is denied for
     * "0" or "false"; the words are matched ignoring case. Any other value grants access when
     * optInt reads a non-zero number, so "2" grants and "abc", read as 0, denies.
     */
    private boolean hasClassAccess(JSONObject item) {
        if (item == null || !item.has("access") || item.isNull("access")) return true;
        String access = item.optString("access");
        if ("1".equals(access) || "true".equalsIgnoreCase(access)) return true;
        if ("0".equals(access) || "false".equalsIgnoreCase(access)) return false;
        return item.optInt("access") != 0;
    }

    /**
     * Takes the course sequence rather than bumping its own. A reply that arrives after another
     * course has been opened or another class chosen is dropped, but two replies for the same
     * course and class both apply.
     */
    private void loadClassInfo(final int seq) {
        // Hides the files entry and zeroes the count before the request, so a class switch never
        // shows the previous class's files while waiting.
        fileCount = 0;
        if (filesView != null) filesView.setVisibility(View.GONE);
        Map<String, String> params = baseParams();
        // Class id at send time. A reply for a class that is no longer chosen is ignored.
        final String requestClassId = classId;
        params.put("classId", classId);
        post("stu/course/classInfo", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (seq != courseSeq || !showingDetail || accessDenied
                        || !requestClassId.equals(classId)) return;
                JSONObject chapter = response.optJSONObject("chapter");
                // Start time from the chapter object under either key, cut to minutes by trimTime.
                // No chapter means no time.
                String startTime = chapter == null ? "" : trimTime(firstText(chapter, "start_time", "startTime"));
                String comment = cleanText(response.optString("comment"));
                // The label always shows. The time is appended only when it contains a digit, and
                // the user's evaluation comment, when present, goes on a second line. The view
                // allows up to three lines.
                StringBuilder text = new StringBuilder("直播时间：");
                if (hasClockTime(startTime)) text.append(startTime);
                if (!TextUtils.isEmpty(comment)) text.append("\n我的评测：").append(comment);
                liveTimeView.setVisibility(View.VISIBLE);
                liveTimeView.setMaxLines(3);
                liveTimeView.setText(text.toString());
                // The study count shows only when numStatus is 1, as a number or as text.
                if ("1".equals(response.optString("numStatus")) || response.optInt("numStatus") == 1) {
                    studyNumView.setText(response.optString("studyNum") + "人学习");
                    studyNumView.setVisibility(View.VISIBLE);
                } else {
                    studyNumView.setVisibility(View.GONE);
                }
                // A missing fileCount reads as 0 and keeps the files entry hidden.
                fileCount = response.optInt("fileCount");
                filesView.setVisibility(fileCount > 0 ? View.VISIBLE : View.GONE);
                View liveParent = liveTimeView.getParent() instanceof View ? (View) liveTimeView.getParent() : null;
                if (liveParent != null) liveParent.setVisibility(View.VISIBLE);
            }

            // A failed class-info request is silent. The header stays as it was, with the files
            // entry hidden by the reset above.
            @Override public void onFail(String message) { }
        });
    }

    /**
     * Loads the catalog for the current course and class. An empty keyword lists all sections; any
     * other keyword runs a search with key and an empty char_sort. With no class chosen it ends at
     * once with an empty catalog. It does nothing once the catalog page is closed or access is
     * denied.
     */
    private void loadSections(String kw) {
        if (!showingDetail || accessDenied) return;
        String keyword = kw == null ? "" : kw;
        if (TextUtils.isEmpty(classId)) {
            finishSections(false, null, "暂无目录");
            return;
        }
        // Own counter, so a newer search or a class switch voids this reply.
        final int seq = ++sectionSeq;
        showLoading(detailRefresh, detailSkeleton, detailEmpty, !sections.isEmpty());
        Map<String, String> params = baseParams();
        params.put("course_id", courseId);
        params.put("class_id", classId);
        params.put("page", "1");
        params.put("num", "10000");
        String url = TextUtils.isEmpty(keyword) ? "stu/course/listSections" : "stu/course/sectionSearch";
        if (!TextUtils.isEmpty(keyword)) {
            params.put("key", keyword);
            params.put("char_sort", "");
        }
        post(url, params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (seq != sectionSeq || !showingDetail) return;
                sections.clear();
                // Entries that are not objects are skipped, and each section parses its own
                // chapters and videos.
                JSONArray rows = readSectionArray(response);
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject item = rows.optJSONObject(i);
                        if (item != null) sections.add(Section.parse(item));
                    }
                }
                // Every section is opened before the resume target is sought, so resumeRowPosition
                // can count its rows.
                expandCurrent();
                ResumeTarget target = findResumeTarget();
                // Decides the five-section cap. On the first unfiltered load of a course whose
                // resume target sits in the sixth section or later, all sections show so that row
                // exists to scroll to. Otherwise the cap is lifted only for unfiltered lists of
                // five or fewer sections. Example: with eight sections and the target in index 2,
                // five sections plus the more row show; with the target in index 6, all eight
                // show. Search results always start capped.
                if (TextUtils.isEmpty(keyword) && pendingResumeScroll && target != null
                        && target.sectionIndex >= 5) {
                    showAllSections = true;
                } else {
                    showAllSections = TextUtils.isEmpty(keyword) && sections.size() <= 5;
                }
                // The empty title differs between search results and the plain list.
                finishSections(false, null, TextUtils.isEmpty(keyword) ? "暂无目录" : "没有找到相关内容");
            }

            @Override public void onFail(String message) {
                if (seq != sectionSeq || !showingDetail || accessDenied) return;
                finishSections(true, message, TextUtils.isEmpty(keyword) ? "暂无目录" : "没有找到相关内容");
            }
        });
    }

    /**
     * The adapter is notified before showResult makes the catalog visible, so the first visible
     * frame already holds the new rows. The resume scroll is tried once per opened course: the
     * flag is cleared even on failure or during a search, and the scroll runs only after a
     * successful load of the unfiltered list.
     */
    private void finishSections(boolean failed, String message, String emptyText) {
        boolean hasRows = !sections.isEmpty();
        if (detailList.getAdapter() != null) detailList.getAdapter().notifyDataSetChanged();
        showResult(detailRefresh, detailSkeleton, detailEmpty, detailEmptyTitle,
                detailEmptyRetry, hasRows, failed, emptyText);
        if (failed && hasRows && !TextUtils.isEmpty(message)) ToastUtils.showShort(message);
        if (pendingResumeScroll) {
            boolean fullList = searchView == null || TextUtils.isEmpty(searchView.getText());
            pendingResumeScroll = false;
            if (!failed && fullList) scrollToResume();
        }
    }

    /**
     * Section rows may come as "list" or, when the payload was a bare array, under "raw". Anything
     * else yields null and an empty catalog.
     */
    private JSONArray readSectionArray(JSONObject response) {
        JSONArray rows = response.optJSONArray("list");
        if (rows != null) return rows;
        Object raw = response.opt("raw");
        return raw instanceof JSONArray ? (JSONArray) raw : null;
    }

    /**
     * Expands every section, not only one.
     */
    private void expandCurrent() {
        for (Section section : sections) {
            section.expanded = true;
        }
    }

    /**
     * Finds where to resume. A chapter with status 2 is preferred over a video flagged lastSeen.
     * Within each kind the scan keeps overwriting, so the last match in catalog order wins.
     * Example: a status 2 chapter in section 1 and a lastSeen video in section 3 give the chapter,
     * with sectionIndex 1.
     */
    private ResumeTarget findResumeTarget() {
        ResumeTarget live = null;
        ResumeTarget last = null;
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            Section section = sections.get(sectionIndex);
            for (Chapter chapter : section.chapters) {
                if (chapter.status == 2) {
                    live = new ResumeTarget();
                    live.sectionIndex = sectionIndex;
                    live.chapter = chapter;
                }
                for (Video video : chapter.videos) {
                    if (video.lastSeen) {
                        last = new ResumeTarget();
                        last.sectionIndex = sectionIndex;
                        last.chapter = chapter;
                        last.video = video;
                    }
                }
            }
        }
        return live != null ? live : last;
    }

    /**
     * Counts rows in the order CatalogAdapter.rebuild lays them out, over the visible sections
     * only. The count starts at the header's position without stepping past it, so the value
     * returned is one less than the row's adapter position, and scrollToResume adds that one.
     * Trace: header 0, section 1, chapter 2, first video 3. A target on that video returns 2, and
     * a target on the chapter returns 1. A target in a collapsed or hidden section gives -1.
     */
    private int resumeRowPosition(ResumeTarget target) {
        if (target == null) return -1;
        int position = 0;
        for (Section section : visibleSections()) {
            position++;
            if (!section.expanded) continue;
            for (Chapter chapter : section.chapters) {
                if (target.video == null && chapter == target.chapter) return position;
                position++;
                for (Video video : chapter.videos) {
                    if (video == target.video) return position;
                    position++;
                }
            }
        }
        return -1;
    }

    /**
     * Turns the count into an adapter position and schedules one smooth scroll. Posting through
     * detailList waits for the pending layout of the new rows, then the handler adds an 800 ms
     * pause. The task clears its own field when it runs, so a later cancel does not try to remove
     * it.
     */
    private void scrollToResume() {
        if (detailList == null) return;
        int row = resumeRowPosition(findResumeTarget());
        if (row < 0) return;
        row++;
        cancelResumeScroll();
        final int target = row;
        resumeScrollTask = () -> {
            resumeScrollTask = null;
            smoothScrollToResume(target);
        };
        detailList.post(() -> {
            if (resumeScrollTask != null) handler.postDelayed(resumeScrollTask, 800);
        });
    }

    /**
     * Scrolls only if the user has not already moved the catalog more than 24 dp and the target
     * row is not yet on screen. The scroller spends 70 / densityDpi milliseconds per pixel, and
     * SNAP_TO_START lands the row at the top of the list.
     */
    private void smoothScrollToResume(int row) {
        if (!showingDetail || detailList == null) return;
        if (!(detailList.getLayoutManager() instanceof LinearLayoutManager)) return;
        if (detailList.computeVerticalScrollOffset() > dp(24)) return;
        LinearLayoutManager layout = (LinearLayoutManager) detailList.getLayoutManager();
        if (layout.findLastVisibleItemPosition() >= row) return;
        LinearSmoothScroller scroller = new LinearSmoothScroller(detailList.getContext()) {
            @Override protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 70f / displayMetrics.densityDpi;
            }

            @Override protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(row);
        layout.startSmoothScroll(scroller);
    }

    /**
     * Removes a scheduled resume scroll and stops any scroll already moving the catalog. It is
     * called by showList, showPackage and scrollToResume.
     */
    private void cancelResumeScroll() {
        if (resumeScrollTask != null) {
            handler.removeCallbacks(resumeScrollTask);
            resumeScrollTask = null;
        }
        if (detailList != null) detailList.stopScroll();
    }

    /**
     * Returns the first five sections unless the cap is lifted. subList returns a view, not a
     * copy. Both rebuild and resumeRowPosition use this method, so their counts agree.
     */
    private List<Section> visibleSections() {
        if (!showAllSections && sections.size() > 5) return sections.subList(0, 5);
        return sections;
    }

    /**
     * Lists the loaded classes in a bottom sheet with the current one checked. Names come from
     * "period", falling back to the class label with its 1-based number. The check starts on the
     * class matching classId, or on the first class when none matches.
     */
    private void showClassDialog() {
        if (classes.isEmpty() || fragment.getActivity() == null) return;
        final String[] names = new String[classes.size()];
        int selected = 0;
        for (int i = 0; i < classes.size(); i++) {
            String name = cleanText(classes.get(i).optString("period"));
            if (TextUtils.isEmpty(name)) name = "班级" + (i + 1);
            names[i] = name;
            if (classId.equals(classes.get(i).optString("id"))) selected = i;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(fragment.getActivity());
        View root = LayoutInflater.from(fragment.getActivity())
                .inflate(R.layout.dialog_study_class, null, false);
        dialog.setContentView(root);
        View sheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // The sheet container's own background is made transparent, so only the dialog layout's
        // background shows.
        if (sheet != null) sheet.setBackgroundColor(Color.TRANSPARENT);
        root.findViewById(R.id.iv_close).setOnClickListener(v -> dialog.dismiss());
        RecyclerView list = root.findViewById(R.id.class_list);
        list.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        // A one-element array lets the click listener change the checked index that the bind code
        // reads.
        final int[] index = {selected};
        list.setAdapter(new RecyclerView.Adapter<ClassHolder>() {
            @Override public ClassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_study_class, parent, false);
                return new ClassHolder(view);
            }

            @Override public void onBindViewHolder(ClassHolder holder, int position) {
                boolean checked = position == index[0];
                holder.nameView.setText(names[position]);
                holder.nameView.setTextColor(checked ? 0xFF10A675 : 0xFF101010);
                holder.checkView.setImageResource(checked ? R.drawable.ic_study_checked : R.drawable.ic_study_unchecked);
                holder.itemView.setOnClickListener(v -> {
                    // The holder's position is read at click time because one captured at bind
                    // time can be stale. An out-of-range position is ignored.
                    int position2 = holder.getAdapterPosition();
                    if (position2 < 0 || position2 >= classes.size()) return;
                    index[0] = position2;
                    notifyDataSetChanged();
                    // Picking a class, even the one already chosen, updates classId and its name,
                    // closes the sheet and reloads the sections with the current search text.
                    JSONObject item = classes.get(index[0]);
                    classId = item.optString("id");
                    className = cleanText(item.optString("period"));
                    showSwitchClass(className);
                    dialog.dismiss();
                    loadSections(searchView.getText() == null ? "" : searchView.getText().toString().trim());
                    // Passes the current courseSeq so the class-info reply is accepted as long as
                    // the same course is still open and this class still chosen.
                    loadClassInfo(courseSeq);
                });
            }

            @Override public int getItemCount() {
                return names.length;
            }
        });
        // Once shown, the sheet is fixed at half the screen height, which is also its peek height,
        // and it opens expanded with the collapsed state skipped.
        dialog.setOnShowListener(d -> {
            View sheetView = dialog.findViewById(R.id.design_bottom_sheet);
            if (sheetView == null) return;
            int height = (int) (fragment.getResources().getDisplayMetrics().heightPixels * 0.5f);
            sheetView.getLayoutParams().height = height;
            sheetView.requestLayout();
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheetView);
            behavior.setPeekHeight(height);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        dialog.show();
    }

    /**
     * Hands the open course and class to the attachments screen as a JSON string. The catch covers
     * the checked exception that JSONObject.put declares.
     */
    private void openFiles() {
        if (fragment.getActivity() == null) return;
        JSONObject item = new JSONObject();
        try {
            item.put("course_id", courseId);
            item.put("course_name", courseName);
            item.put("class_id", classId);
            item.put("class_name", className);
            item.put("cover", cover);
        } catch (Exception ignored) { }
        AnnexActivity.Companion.toActivity(fragment.getActivity(), 0, item.toString());
    }

    /**
     * Asks the server to authorize a video, then starts the player. Course and class ids fall back
     * to the open course's values when the chapter lacks them, and the chapter id prefers the
     * video's own chapter_id. A refused or failed request shows the access dialog.
     */
    private void openPlayer(final Chapter chapter, final Video video) {
        if (fragment.getActivity() == null || chapter == null || video == null
                || TextUtils.isEmpty(video.id)) {
            return;
        }
        Map<String, String> params = baseParams();
        params.put("course_id", TextUtils.isEmpty(chapter.courseId) ? courseId : chapter.courseId);
        params.put("class_id", TextUtils.isEmpty(chapter.classId) ? classId : chapter.classId);
        params.put("chapter_id", TextUtils.isEmpty(video.chapterId) ? chapter.id : video.chapterId);
        params.put("video_id", video.id);
        post("stu/course/videoAuth", params, new ApiCallback() {
            // The activity is checked again because the player is started from it.
            @Override public void onSuccess(JSONObject response) {
                if (fragment.getActivity() == null) return;
                InterVideoPlayBean bean = new InterVideoPlayBean();
                bean.class_id = params.get("class_id");
                bean.course_id = params.get("course_id");
                bean.video_Id = video.id;
                // Resume position: the server's view_time, else the value stored on the video,
                // else "0".
                String resume = cleanText(response.optString("view_time"));
                if (TextUtils.isEmpty(resume)) resume = TextUtils.isEmpty(video.viewTime) ? "0" : video.viewTime;
                bean.view_time = resume;
                bean.chapterId = params.get("chapter_id");
                bean.fileId = video.fileId;
                // A file id in the reply's video object, under either key, replaces the one parsed
                // from the catalog.
                JSONObject videoJson = response.optJSONObject("video");
                if (videoJson != null) {
                    String fileId = firstText(videoJson, "file_id", "fileId");
                    if (!TextUtils.isEmpty(fileId)) bean.fileId = fileId;
                }
                // Session fields of the current user are copied into the play request.
                bean.orgId = UserBean.getInstance().org_id;
                bean.token = UserBean.getInstance().token;
                bean.fans_id = UserBean.getInstance().fansId;
                bean.nick_name = UserBean.getInstance().nick_name;
                bean.stu_note = UserBean.getInstance().stu_note;
                SuperPlayerActivity.start(fragment.getActivity(), bean);
            }

            @Override public void onFail(String message) {
                showAccessTip(TextUtils.isEmpty(message) ? "视频异常" : message);
            }
        });
    }

    /**
     * Authorizes a live chapter, then routes by its fields. Type 4 opens a room URL built from
     * ds_id, room_id and the live token. play_style 4 looks up an interactive id and checks the
     * user's status with it. Any other chapter opens a room URL built from ds_id and the token.
     * Failures only show a toast.
     */
    private void openLive(final JSONObject chapter) {
        Map<String, String> params = baseParams();
        params.put("course_id", courseId);
        params.put("class_id", classId);
        params.put("chapter_id", chapter.optString("id"));
        post("stu/course/liveAuth", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                String token = response.optString("liveToken");
                if (chapter.optInt("type") == 4) {
                    String url = LIVE_HOST + "/f/?ds_id=" + chapter.optString("ds_id")
                            + "&tid=" + chapter.optString("room_id") + "&token=" + token + "&other=1";
                    RoomUtil.goRoomWithUrlNoWeb(url, fragment.getActivity());
                } else if (chapter.optInt("play_style") == 4) {
                    Map<String, String> interParams = baseParams();
                    interParams.put("ds_id", chapter.optString("ds_id"));
                    post("stu/course/getinterid", interParams, new ApiCallback() {
                        @Override public void onSuccess(JSONObject response) {
                            // The interactive id is read from a bare string payload under "raw",
                            // falling back to "interact_id".
                            String id = response.optString("raw");
                            if (TextUtils.isEmpty(id)) id = response.optString("interact_id");
                            RoomUtil.getUserStatus(fragment.getActivity(),
                                    UserBean.getInstance().fansId, id);
                        }

                        @Override public void onFail(String message) {
                            ToastUtils.showShort(message);
                        }
                    });
                } else {
                    RoomUtil.goRoomWithUrlNoWeb(LIVE_HOST + "/?ds_id=" + chapter.optString("ds_id")
                            + "&token=" + token + "&other=1", fragment.getActivity());
                }
            }

            @Override public void onFail(String message) {
                ToastUtils.showShort(message);
            }
        });
    }

    /**
     * Same authorization for the live badge on a course row, using the ids that row carries. A row
     * with an interact_id goes through the interactive-id lookup; any other row opens the room URL
     * with the live token.
     */
    private void openCourseLive(final JSONObject course) {
        Map<String, String> params = baseParams();
        params.put("course_id", course.optString("course_id"));
        params.put("class_id", course.optString("class_id"));
        params.put("chapter_id", course.optString("chapter_id"));
        post("stu/course/liveAuth", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                if (!TextUtils.isEmpty(course.optString("interact_id"))) {
                    Map<String, String> interParams = baseParams();
                    interParams.put("ds_id", course.optString("ds_id"));
                    post("stu/course/getinterid", interParams, new ApiCallback() {
                        @Override public void onSuccess(JSONObject response) {
                            RoomUtil.getUserStatus(fragment.getActivity(),
                                    UserBean.getInstance().fansId, response.optString("raw"));
                        }

                        @Override public void onFail(String message) {
                            ToastUtils.showShort(message);
                        }
                    });
                } else {
                    RoomUtil.goRoomWithUrlNoWeb(LIVE_HOST + "/?ds_id=" + course.optString("ds_id")
                            + "&token=" + response.optString("liveToken") + "&other=1",
                            fragment.getActivity());
                }
            }

            @Override public void onFail(String message) {
                ToastUtils.showShort(message);
            }
        });
    }

    /**
     * Shows a small modal with the message and an OK button. Nothing shows if the activity is gone
     * or finishing.
     */
    private void showAccessTip(String message) {
        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) return;
        String tip = TextUtils.isEmpty(message) ? "请求失败" : message;
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_study_access, null);
        ((TextView) content.findViewById(R.id.tv_access_message)).setText(tip);
        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        content.findViewById(R.id.btn_access_ok).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // Width is fixed at 280 dp, and the height wraps the content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(dp(280), -2);
        }
    }

    /**
     * Runs the task at once when already on the main thread and otherwise posts it, so network
     * callbacks touch views only on the main thread.
     */
    private void dispatch(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else handler.post(task);
    }

    /**
     * A fresh map on each call, so callers can add their own keys. org_id is included only when
     * the user has one.
     */
    private Map<String, String> baseParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        if (!TextUtils.isEmpty(UserBean.getInstance().org_id)) {
            params.put("org_id", UserBean.getInstance().org_id);
        }
        return params;
    }

    /**
     * Fetched once per attach. When "student_only_access" is found, showLivingIcon becomes true
     * unless its value is exactly "true". When the key is absent or the call fails, the flag keeps
     * its earlier value, which starts as false.
     */
    private void loadStudyConfig() {
        post("user/index/config", baseParams(), new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject config = findConfig(response, "student_only_access");
                if (config != null) {
                    showLivingIcon = !"true".equals(config.optString("value"));
                    if (listView.getAdapter() != null) listView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override public void onFail(String message) { }
        });
    }

    /**
     * Sent to a different base address with only uid, set to the user's org id. classHideTime
     * becomes true only for the value "true". A reply without the key turns it off, and a failure
     * leaves the false that showDetail set. The catalog is redrawn so chapter times follow the
     * setting.
     */
    private void loadDetailConfig() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", UserBean.getInstance().org_id);
        postUrl(UrlParams.LiveApi2Url + "customer/index/qryUserConfigs", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject config = findConfig(response, "classHideTime");
                classHideTime = config != null && "true".equals(config.optString("value"));
                if (detailList.getAdapter() != null) detailList.getAdapter().notifyDataSetChanged();
            }

            @Override public void onFail(String message) { }
        });
    }

    /**
     * Returns the first row of the config array, under "raw" or "list", whose "key" equals the
     * given key, or null when none matches.
     */
    private JSONObject findConfig(JSONObject response, String key) {
        JSONArray rows = response.optJSONArray("raw");
        if (rows == null) rows = response.optJSONArray("list");
        if (rows == null) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item != null && key.equals(item.optString("key"))) return item;
        }
        return null;
    }

    /**
     * Both methods run on the main thread through dispatch, and only while the fragment still has
     * an activity.
     */
    private interface ApiCallback {
        void onSuccess(JSONObject data);

        void onFail(String message);
    }

    /**
     * Paths are relative to BaseUrl.
     */
    private void post(String path, Map<String, String> params, ApiCallback callback) {
        postUrl(UrlParams.BaseUrl + path, params, callback);
    }

    /**
     * Characters per log line. A 7000-character body is logged as 3000, 3000 and 1000.
     */
    private static final int LOG_CHUNK = 3000;

    /** 分段输出回包。 */
    private void logResponse(String url, String body) {
        LogUtils.d(TAG, "response url=" + url);
        // Null and empty bodies each get a single marker line.
        if (body == null) {
            LogUtils.d(TAG, "response body=null");
            return;
        }
        int length = body.length();
        if (length == 0) {
            LogUtils.d(TAG, "response body=");
            return;
        }
        for (int start = 0; start < length; start += LOG_CHUNK) {
            int end = Math.min(length, start + LOG_CHUNK);
            LogUtils.d(TAG, body.substring(start, end));
        }
    }

    /**
     * Sends params as a form POST. A network error becomes onFail with the exception message or a
     * default text. A reply succeeds when code is 200, as a number or as text. Its data becomes a
     * JSONObject: an object passes through, an array is wrapped under "raw", any other value (JSON
     * null included) is stored under "raw" as text, and missing data gives an empty object. Other
     * codes fail with the reply's message or a default.
     */
    private void postUrl(String url, Map<String, String> params, ApiCallback callback) {
        PostFormBuilder request = (PostFormBuilder) UrlParams.postNormalHttpUtils().url(url);
        request.params(params).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e, int id) {
                // Failures are logged with the URL before being handed to the main thread.
                LogUtils.d(TAG, "request fail url=" + url + " error=" + (e == null ? "网络异常" : e.getMessage()));
                dispatch(() -> {
                    if (fragment.getActivity() == null) return;
                    callback.onFail(e == null ? "网络异常" : e.getMessage());
                });
            }

            @Override public void onResponse(String response, int id) {
                logResponse(url, response);
                dispatch(() -> {
                    if (fragment.getActivity() == null) return;
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.optInt("code") == 200 || "200".equals(json.optString("code"))) {
                            Object data = json.opt("data");
                            JSONObject result = new JSONObject();
                            if (data instanceof JSONObject) result = (JSONObject) data;
                            else if (data instanceof JSONArray) result.put("raw", data);
                            else if (data != null) result.put("raw", String.valueOf(data));
                            callback.onSuccess(result);
                        } else {
                            callback.onFail(json.optString("message", "请求失败"));
                        }
                    } catch (Exception e) {
                        // Any exception in this block, including one thrown inside
                        // callback.onSuccess, is reported as a parse failure.
                        callback.onFail("数据解析失败");
                    }
                });
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, dp(14) is 38.5 + 0.5, which
     * gives 39. Resources are read through tabBar, so attach must have run.
     */
    private int dp(int value) {
        return (int) (value * tabBar.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Trims the text and maps empty, "null" and "undefined" (in any case) to an empty string. Null
     * input also gives an empty string.
     */
    private static String cleanText(String text) {
        if (text == null) return "";
        String value = text.trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value)) return "";
        return value;
    }

    /**
     * Returns the value of the first key that is present, not JSON null and non-empty after
     * cleanText. If no key qualifies, or the object is null, it returns an empty string.
     */
    private static String firstText(JSONObject item, String... keys) {
        if (item == null) return "";
        for (String key : keys) {
            if (!item.has(key) || item.isNull(key)) continue;
            String value = cleanText(item.optString(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Only asks whether the text holds any digit, so a start time without digits is left off the
     * live-time line.
     */
    private static boolean hasClockTime(String value) {
        if (TextUtils.isEmpty(value)) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Replaces the ISO date-time separator T with a space and keeps at most 16 characters. For a
     * year-month-day hour:minute value, this drops the seconds and anything after them.
     */
    private static String trimTime(String value) {
        String result = cleanText(value).replace('T', ' ');
        if (result.length() >= 16) return result.substring(0, 16);
        return result;
    }

    /**
     * Converts HTML to plain text. br tags and closing p tags become line breaks, all other tags
     * are removed, and then five entities are decoded in order. Because &amp; is decoded before
     * &lt;, the text "&amp;lt;" ends up as "<".
     */
    private static String plainText(String html) {
        String text = cleanText(html);
        if (text.isEmpty()) return "";
        text = text.replaceAll("(?i)<br\\s*/?>", "\n");
        text = text.replaceAll("(?i)</p>", "\n");
        text = text.replaceAll("<[^>]+>", "");
        text = text.replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"");
        return text.trim();
    }

    /**
     * Formats seconds as mm:ss, adding a zero-padded hh: prefix from one hour up. 65 gives "01:05"
     * and 3725 gives "01:02:05".
     */
    private static String formatDuration(int seconds) {
        int hour = seconds / 3600;
        int minute = seconds / 60 % 60;
        int second = seconds % 60;
        String out = (minute <= 9 ? "0" + minute : String.valueOf(minute)) + ":"
                + (second <= 9 ? "0" + second : String.valueOf(second));
        if (hour > 0) {
            out = (hour <= 9 ? "0" + hour : String.valueOf(hour)) + ":" + out;
        }
        return out;
    }

    /**
     * One catalog section. expanded is view state kept on the model; every load sets it again for
     * all sections.
     */
    private static class Section {
        String name;
        boolean expanded;
        List<Chapter> chapters = new ArrayList<>();

        static Section parse(JSONObject item) {
            Section section = new Section();
            section.name = cleanText(item.optString("sectionName"));
            JSONArray chapters = item.optJSONArray("chapters");
            if (chapters != null) {
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.optJSONObject(i);
                    if (chapter != null) section.chapters.add(Chapter.parse(chapter));
                }
            }
            return section;
        }
    }

    /**
     * One chapter row. source keeps the raw JSON for openLive. index is its position within its
     * section, written by CatalogAdapter.rebuild for the displayed number. status and type drive
     * the live button, the type tag and the resume choice.
     */
    private static class Chapter {
        JSONObject source;
        String id;
        String name;
        String startTime;
        String courseId;
        String classId;
        int type;
        int status;
        int index;
        List<Video> videos = new ArrayList<>();

        static Chapter parse(JSONObject item) {
            Chapter chapter = new Chapter();
            chapter.source = item;
            chapter.id = item.optString("id");
            chapter.name = cleanText(item.optString("name"));
            chapter.startTime = firstText(item, "start_time", "startTime");
            chapter.courseId = item.optString("course_id");
            chapter.classId = item.optString("class_id");
            chapter.type = item.optInt("type");
            chapter.status = item.optInt("status");
            JSONArray videos = item.optJSONArray("videos");
            if (videos != null) {
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.optJSONObject(i);
                    if (video != null) {
                        Video value = Video.parse(video);
                        value.chapter = chapter;
                        chapter.videos.add(value);
                    }
                }
            }
            return chapter;
        }
    }

    /**
     * One video row. chapter is the back reference set by Chapter.parse and is used when the row
     * opens the player.
     */
    private static class Video {
        Chapter chapter;
        String id;
        String name;
        String chapterId;
        String fileId;
        String viewTime;
        int duration;
        boolean lastSeen;

        static Video parse(JSONObject item) {
            Video video = new Video();
            video.id = item.optString("id");
            video.name = cleanText(item.optString("name"));
            video.chapterId = item.optString("chapter_id");
            video.fileId = item.optString("file_id");
            video.viewTime = item.optString("view_time");
            video.duration = item.optInt("duration");
            // The "is" flag counts as set for a JSON true, the number 1 or the text "true".
            Object value = item.opt("is");
            video.lastSeen = value instanceof Boolean ? (Boolean) value
                    : item.optInt("is") == 1 || "true".equals(String.valueOf(value));
            return video;
        }
    }

    /**
     * A target on a chapter alone has video null. sectionIndex is compared against the
     * five-section cap.
     */
    private static class ResumeTarget {
        int sectionIndex = -1;
        Chapter chapter;
        Video video;
    }

    /**
     * Adapter for course rows. All rows use one layout at a time: the history layout when this
     * adapter allows history and the history tab is selected, otherwise the course layout. With
     * cards set, each row gets side margins and a card background; without it, paintRow draws the
     * rows as one grouped sheet.
     */
    private class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_COURSE = 0;
        private static final int TYPE_HISTORY = 1;
        private final List<JSONObject> source;
        private final boolean historyEnabled;
        private final boolean cards;

        CourseAdapter(List<JSONObject> source, boolean historyEnabled, boolean cards) {
            this.source = source;
            this.historyEnabled = historyEnabled;
            this.cards = cards;
        }

        @Override public int getItemViewType(int position) {
            return historyEnabled && tab == TAB_HISTORY ? TYPE_HISTORY : TYPE_COURSE;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = viewType == TYPE_HISTORY
                    ? inflater.inflate(R.layout.item_study_history, parent, false)
                    : inflater.inflate(R.layout.item_study_course, parent, false);
            if (cards) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                int margin = dp(10);
                params.setMargins(margin, margin, margin, 0);
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.bg_study_card);
            }
            return viewType == TYPE_HISTORY ? new HistoryHolder(view) : new CourseHolder(view);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            paintRow(holder.itemView, position);
            JSONObject item = source.get(position);
            if (holder instanceof CourseHolder) {
                ((CourseHolder) holder).bind(item, historyEnabled);
            } else {
                ((HistoryHolder) holder).bind(item);
            }
        }

        /**
         * Grouped backgrounds: a single row gets the full sheet. Otherwise the first row gets the
         * top piece, the last the bottom piece, and the rest plain white. Example: three rows give
         * top, white, bottom.
         */
        private void paintRow(View view, int position) {
            if (cards) return;
            int count = getItemCount();
            if (count <= 1) view.setBackgroundResource(R.drawable.bg_study_sheet);
            else if (position <= 0) view.setBackgroundResource(R.drawable.bg_study_sheet_top);
            else if (position >= count - 1) view.setBackgroundResource(R.drawable.bg_study_sheet_bottom);
            else view.setBackgroundColor(0xFFFFFFFF);
        }

        @Override public int getItemCount() {
            return source.size();
        }
    }

    private class CourseHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final View livingMask;
        private final View livingView;
        private final TextView packageView;
        private final TextView nameView;
        private final TextView periodView;
        private final TextView timeView;
        private final TextView startView;

        CourseHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.iv_cover);
            livingMask = view.findViewById(R.id.v_living_mask);
            livingView = view.findViewById(R.id.tv_living);
            packageView = view.findViewById(R.id.tv_package);
            nameView = view.findViewById(R.id.tv_name);
            periodView = view.findViewById(R.id.tv_period);
            timeView = view.findViewById(R.id.tv_time);
            startView = view.findViewById(R.id.tv_start);
        }

        /**
         * historyPage receives the adapter's historyEnabled flag: true on the main list and false
         * on the package page. It picks the green or blue button styles. For a package, endNum of
         * 0 or less gives the filled style with white text.
         */
        void bind(JSONObject item, boolean historyPage) {
            boolean pack = isCoursePackage(item);
            nameView.setText(cleanText(item.optString("name")));
            packageView.setVisibility(pack ? View.VISIBLE : View.GONE);
            String period = cleanText(item.optString("period"));
            periodView.setText(period);
            periodView.setVisibility(TextUtils.isEmpty(period) ? View.GONE : View.VISIBLE);
            String startTime = trimTime(firstText(item, "start_time", "startTime"));
            // INVISIBLE keeps the line's space, so rows with and without a start time stay the
            // same height.
            if (TextUtils.isEmpty(startTime)) {
                timeView.setVisibility(View.INVISIBLE);
                timeView.setText("");
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText("开课：" + startTime);
            }
            if (pack) {
                startView.setText("立即查看");
                if (item.optInt("endNum") <= 0) {
                    startView.setBackgroundResource(historyPage ? R.drawable.bg_study_start_fill
                            : R.drawable.bg_study_package);
                    startView.setTextColor(0xFFFFFFFF);
                } else {
                    startView.setBackgroundResource(historyPage ? R.drawable.bg_h5_learn
                            : R.drawable.bg_h5_learn_blue);
                    startView.setTextColor(historyPage ? 0xFF10A675 : 0xFF1872ED);
                }
            } else {
                startView.setText("开始学习");
                startView.setBackgroundResource(historyPage ? R.drawable.bg_h5_learn
                        : R.drawable.bg_h5_learn_blue);
                startView.setTextColor(historyPage ? 0xFF10A675 : 0xFF1872ED);
            }
            if (fragment.getActivity() != null) {
                String image = firstText(item, "cover", "img");
                // Recycled holders are cleared when a row has no image, so they do not show the
                // previous row's cover.
                if (TextUtils.isEmpty(image)) {
                    Glide.with(fragment.getActivity()).clear(coverView);
                    coverView.setImageDrawable(null);
                } else {
                    Glide.with(fragment.getActivity()).load(image).into(coverView);
                }
            }
            // The live badge needs both the study config flag and chapterStatus 2. Tapping the
            // badge authorizes and enters the live room, while the row and its button open the
            // package or the course.
            boolean living = showLivingIcon && item.optInt("chapterStatus") == 2;
            livingMask.setVisibility(living ? View.VISIBLE : View.GONE);
            livingView.setVisibility(living ? View.VISIBLE : View.GONE);
            livingView.setOnClickListener(v -> openCourseLive(item));
            View.OnClickListener openItem = v -> {
                if (pack) {
                    showPackage(item);
                } else {
                    showDetail(firstText(item, "course_id", "id"), item.optString("class_id"));
                }
            };
            itemView.setOnClickListener(openItem);
            startView.setOnClickListener(openItem);
        }
    }

    private class HistoryHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView nameView;
        private final TextView progressText;
        private final ProgressBar progress;
        private final TextView percentView;

        HistoryHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.iv_cover);
            nameView = view.findViewById(R.id.tv_name);
            progressText = view.findViewById(R.id.tv_progress_text);
            progress = view.findViewById(R.id.progress);
            percentView = view.findViewById(R.id.tv_percent);
        }

        /**
         * Percent is clamped to 0–100 for the bar but shown unclamped in the text.
         */
        void bind(JSONObject item) {
            nameView.setText(cleanText(item.optString("name")));
            int viewTime = item.optInt("view_time");
            int percent = item.optInt("percent");
            progressText.setText("上次观看到 " + formatDuration(viewTime));
            progress.setProgress(Math.max(0, Math.min(100, percent)));
            percentView.setText(percent + "%");
            if (fragment.getActivity() != null) {
                Glide.with(fragment.getActivity()).load(item.optString("img")).into(coverView);
            }
            // Builds minimal chapter and video objects from the history row and opens that
            // course's catalog. If the row names a video, it then asks to play it from the saved
            // position.
            itemView.setOnClickListener(v -> {
                Chapter chapter = new Chapter();
                chapter.classId = item.optString("class_id");
                chapter.courseId = item.optString("course_id");
                chapter.id = item.optString("chapter_id");
                Video video = new Video();
                video.id = item.optString("video_id");
                video.chapterId = item.optString("chapter_id");
                video.viewTime = item.optString("view_time");
                showDetail(chapter.courseId, chapter.classId);
                if (!TextUtils.isEmpty(video.id)) openPlayer(chapter, video);
            });
        }
    }

    /**
     * Catalog adapter whose row list is recomputed from sections and the page flags on every
     * getItemCount and rowAt call, so any notifyDataSetChanged reflects the current state. Special
     * rows are string markers.
     */
    private class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int HEADER = 0;
        private static final int SECTION = 1;
        private static final int CHAPTER = 2;
        private static final int VIDEO = 3;
        private static final int MORE = 4;
        private static final int DESC = 5;
        private static final int CATALOG_END = 6;
        private final List<Object> rows = new ArrayList<>();

        /**
         * Row order: the header; then, for each visible section, the section, followed (if
         * expanded) by each chapter and its videos; a more row when the cap hides sections; an end
         * spacer when any section shows; and the description when present. Example: seven
         * collapsed sections and no description give header, five sections, more and end, eight
         * rows in all.
         */
        private void rebuild() {
            rows.clear();
            rows.add("header");
            List<Section> visible = visibleSections();
            for (Section section : visible) {
                rows.add(section);
                if (!section.expanded) continue;
                for (int chapterIndex = 0; chapterIndex < section.chapters.size(); chapterIndex++) {
                    Chapter chapter = section.chapters.get(chapterIndex);
                    // Written here because the displayed chapter number depends on the chapter's
                    // place in its section.
                    chapter.index = chapterIndex;
                    rows.add(chapter);
                    for (Video video : chapter.videos) rows.add(video);
                }
            }
            if (!showAllSections && sections.size() > 5) rows.add("more");
            if (!visible.isEmpty()) rows.add("catalogEnd");
            if (!TextUtils.isEmpty(courseDesc)) rows.add("desc");
        }

        @Override public int getItemViewType(int position) {
            Object item = rowAt(position);
            if ("header".equals(item)) return HEADER;
            if (item instanceof Section) return SECTION;
            if (item instanceof Chapter) return CHAPTER;
            if (item instanceof Video) return VIDEO;
            if ("catalogEnd".equals(item)) return CATALOG_END;
            if ("desc".equals(item)) return DESC;
            return MORE;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == HEADER) {
                // The one shared header view may still sit in an old parent. It is detached first
                // because a view can have only one parent.
                if (catalogHeader.getParent() instanceof ViewGroup) {
                    ((ViewGroup) catalogHeader.getParent()).removeView(catalogHeader);
                }
                return new RecyclerView.ViewHolder(catalogHeader) { };
            }
            if (viewType == SECTION) return new SectionHolder(inflater.inflate(R.layout.item_study_section, parent, false));
            if (viewType == CHAPTER) return new ChapterHolder(inflater.inflate(R.layout.item_study_chapter, parent, false));
            if (viewType == VIDEO) return new VideoHolder(inflater.inflate(R.layout.item_study_video, parent, false));
            // The description and the end spacer are built in code; the spacer is a 16 dp white
            // block.
            if (viewType == DESC) return new DescHolder(createDescView(parent));
            if (viewType == CATALOG_END) {
                View end = new View(parent.getContext());
                end.setBackgroundColor(0xFFFFFFFF);
                end.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(16)));
                return new RecyclerView.ViewHolder(end) { };
            }
            return new MoreHolder(inflater.inflate(R.layout.item_study_more, parent, false));
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = rowAt(position);
            // The header's views are driven directly through their fields, so there is nothing to
            // bind.
            if (item == null || "header".equals(item)) return;
            if (holder instanceof SectionHolder) ((SectionHolder) holder).bind((Section) item);
            else if (holder instanceof ChapterHolder) ((ChapterHolder) holder).bind((Chapter) item);
            else if (holder instanceof VideoHolder) ((VideoHolder) holder).bind((Video) item);
            else if (holder instanceof MoreHolder) {
                // Lifts the five-section cap. The rebuild on notify adds the hidden sections.
                holder.itemView.setOnClickListener(v -> {
                    showAllSections = true;
                    notifyDataSetChanged();
                });
            } else if (holder instanceof DescHolder) {
                ((DescHolder) holder).bodyView.setText(courseDesc);
            }
        }

        /**
         * Rebuilding here and in rowAt keeps the count and the rows in step.
         */
        @Override public int getItemCount() {
            rebuild();
            return rows.size();
        }

        private Object rowAt(int position) {
            rebuild();
            return position >= 0 && position < rows.size() ? rows.get(position) : null;
        }
    }

    /**
     * Builds the description block: an 8 dp grey divider, a bold title, and a body TextView given
     * android.R.id.text1 so DescHolder can find it.
     */
    private View createDescView(ViewGroup parent) {
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        view.setBackgroundColor(0xFFFFFFFF);
        View divider = new View(parent.getContext());
        divider.setBackgroundColor(0xFFF5F5F5);
        view.addView(divider, new LinearLayout.LayoutParams(-1, dp(8)));
        TextView title = new TextView(parent.getContext());
        title.setText("课程介绍");
        title.setTextColor(0xFF101010);
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(16), dp(14), dp(16), 0);
        view.addView(title);
        TextView body = new TextView(parent.getContext());
        body.setId(android.R.id.text1);
        body.setTextColor(0xFF666666);
        body.setTextSize(14);
        body.setPadding(dp(16), dp(10), dp(16), dp(8));
        view.addView(body);
        return view;
    }

    private class SectionHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView arrowView;

        SectionHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_section);
            arrowView = view.findViewById(R.id.iv_arrow);
        }

        /**
         * Tapping flips this section and redraws the whole catalog, since rebuild adds or drops
         * its chapter and video rows.
         */
        void bind(Section section) {
            nameView.setText(section.name);
            arrowView.setImageResource(section.expanded
                    ? R.drawable.ic_study_chevron_up
                    : R.drawable.ic_study_chevron_down);
            itemView.setOnClickListener(v -> {
                section.expanded = !section.expanded;
                if (detailList.getAdapter() != null) detailList.getAdapter().notifyDataSetChanged();
            });
        }
    }

    private class ChapterHolder extends RecyclerView.ViewHolder {
        private final TextView indexView;
        private final TextView typeView;
        private final TextView nameView;
        private final ImageView timeIcon;
        private final TextView timeView;
        private final TextView statusView;
        private final View metaRow;

        ChapterHolder(View view) {
            super(view);
            indexView = view.findViewById(R.id.tv_index);
            typeView = view.findViewById(R.id.tv_type);
            nameView = view.findViewById(R.id.tv_chapter);
            timeIcon = view.findViewById(R.id.iv_time);
            statusView = view.findViewById(R.id.tv_status);
            timeView = view.findViewById(R.id.tv_chapter_time);
            // metaRow is the time view's parent and is hidden with it when there is no time to
            // show.
            metaRow = (View) timeView.getParent();
        }

        /**
         * Numbers are padded to two digits for the first nine chapters: index 0 shows "01" and
         * index 9 shows "10". The time shows when present, unless classHideTime is set and the
         * chapter is type 2. Status 2 or 4 gives a filled button that opens the live room. Status
         * 3 gives a grey ended label with no click action. Other statuses hide the status view.
         */
        void bind(Chapter chapter) {
            indexView.setText(chapter.index < 9 ? "0" + (chapter.index + 1) : String.valueOf(chapter.index + 1));
            nameView.setText(chapter.name);
            bindType(chapter);
            String time = trimTime(chapter.startTime);
            boolean showTime = !TextUtils.isEmpty(time) && (!classHideTime || chapter.type != 2);
            timeIcon.setVisibility(View.GONE);
            timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
            timeView.setText(showTime ? time : "");
            boolean showStatus = false;
            if (chapter.status == 2 || chapter.status == 4) {
                showStatus = true;
                statusView.setText("进入直播");
                statusView.setTextColor(0xFFFFFFFF);
                statusView.setBackgroundResource(R.drawable.bg_study_start_fill);
                statusView.setOnClickListener(v -> openLive(chapter.source));
            } else if (chapter.status == 3) {
                showStatus = true;
                statusView.setText("直播已结束");
                statusView.setTextColor(0xFF888888);
                statusView.setBackground(null);
                statusView.setOnClickListener(null);
            }
            statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
            metaRow.setVisibility(showTime ? View.VISIBLE : View.GONE);
        }

        /**
         * Type tags: types 3 and 2 get blue tags with their own labels. Type 4 always gets the
         * green live tag, and type 1 gets it unless its status is 3. Every other combination hides
         * the tag. Example: type 1 with status 3 shows no tag.
         */
        private void bindType(Chapter chapter) {
            if (chapter.type == 3) {
                typeView.setText("回放");
                typeView.setTextColor(0xFF3F8EF8);
                typeView.setBackgroundResource(R.drawable.bg_study_tag_blue);
                typeView.setVisibility(View.VISIBLE);
            } else if (chapter.type == 2) {
                typeView.setText("录播");
                typeView.setTextColor(0xFF3F8EF8);
                typeView.setBackgroundResource(R.drawable.bg_study_tag_blue);
                typeView.setVisibility(View.VISIBLE);
            } else if (chapter.type == 4 || (chapter.type == 1 && chapter.status != 3)) {
                typeView.setText("直播");
                typeView.setTextColor(0xFF10A675);
                typeView.setBackgroundResource(R.drawable.bg_study_tag_green);
                typeView.setVisibility(View.VISIBLE);
            } else {
                typeView.setVisibility(View.GONE);
            }
        }
    }

    private class VideoHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView durationView;
        private final TextView lastView;

        VideoHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_video_name);
            durationView = view.findViewById(R.id.tv_duration);
            lastView = view.findViewById(R.id.tv_last);
        }

        /**
         * Duration in seconds goes through formatDuration, and the last-seen mark follows the
         * parsed flag. A tap opens the player through the video's chapter.
         */
        void bind(Video video) {
            nameView.setText(video.name);
            nameView.setTextColor(0xFF101010);
            durationView.setText(formatDuration(video.duration));
            lastView.setVisibility(video.lastSeen ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(v -> openPlayer(video.chapter, video));
        }
    }

    /**
     * Click handling for this row is set in CatalogAdapter.onBindViewHolder.
     */
    private static class MoreHolder extends RecyclerView.ViewHolder {
        MoreHolder(View view) {
            super(view);
        }
    }

    private static class DescHolder extends RecyclerView.ViewHolder {
        private final TextView bodyView;

        DescHolder(View view) {
            super(view);
            // Finds the body by the id that createDescView gives it.
            bodyView = view.findViewById(android.R.id.text1);
        }
    }

    private static class ClassHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView checkView;

        ClassHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_class_name);
            checkView = view.findViewById(R.id.iv_class_check);
        }
    }
}
