/*
 * Shows a three-tab picker of recipients (friends, tags and groups) and forwards the combined
 * choice to the sending screen. onCreate splits the incoming "Members" list by kind into three
 * bundles, one per fragment, so each tab starts with its own preselected entries. The tab titles
 * and the fragment list are kept in the same order, and the MagicIndicator titles are bound to the
 * ViewPager so that taps and swipes stay in step. The confirm button and setSelectCount both
 * rebuild mMembers from the three fragments' own lists, so once the screen is open those lists
 * hold the live selection.
 */
package com.selrivia.coral.group;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.galdalor.chatroom.chatroom.live.ChatRoomFragmentAdapter;
import com.galdalor.chatroom.utls.DisplayUtil;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class SelectSendUserActivity extends BaseLightActivity {
    private TitleBarLayout titleBarLayout;
    /**
     * Starts as the intent's list and is later reused as the merged selection; it is cleared and
     * refilled rather than replaced.
     */
    private ArrayList<GroupMemberInfo> mMembers = new ArrayList<>();
    private MagicIndicator mMagicIndicator;
    private ViewPager mViewPager;
    /**
     * Tab titles; entry i must name fragmentList entry i, since the indicator and the pager
     * adapter both index by position.
     */
    private List<String> nameStr = new ArrayList<>();
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private UserSelectFragment userSelectFragment;
    private TagsSelectFragment tagsSelectFragment;
    private GroupSelectFragment groupSelectFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);

        // The cast expects an ArrayList of GroupMemberInfo under "Members"; a missing extra falls
        // back to an empty list so the split below still runs.
        mMembers = (ArrayList<GroupMemberInfo>) getIntent().getSerializableExtra("Members");
        if (mMembers == null) {
            mMembers = new ArrayList<>();
        }
        nameStr.add("我的好友");
        nameStr.add("我的标签");
        nameStr.add("我的群聊");

        ArrayList<GroupMemberInfo> mUSelectMembers = new ArrayList<>();
        ArrayList<GroupMemberInfo> mGSelectMembers = new ArrayList<>();
        ArrayList<GroupMemberInfo> mTSelectMembers = new ArrayList<>();

        // Each member lands in at most one bucket, checked in the order friend, group, tags: an
        // entry flagged as both friend and group goes only to the friends tab, and one with none
        // of the flags is dropped.
        for (GroupMemberInfo info : mMembers) {
            if (info.isFriend()) {
                mUSelectMembers.add(info);
            } else if(info.isGroup()){
                mGSelectMembers.add(info);
            }else if(info.isTags()){
                mTSelectMembers.add(info);
            }
        }

        Bundle extras = new Bundle();
        extras.putSerializable("Members", mUSelectMembers);
        Bundle extras1 = new Bundle();
        extras1.putSerializable("Members", mGSelectMembers);

        Bundle extras2 = new Bundle();
        extras2.putSerializable("Members", mTSelectMembers);

        // Bundles are paired by content, not by their numbering: extras1 holds the groups and goes
        // to groupSelectFragment, and extras2 holds the tags and goes to tagsSelectFragment.
        userSelectFragment = new UserSelectFragment();
        tagsSelectFragment = new TagsSelectFragment();
        groupSelectFragment = new GroupSelectFragment();
        userSelectFragment.setArguments(extras);
        groupSelectFragment.setArguments(extras1);
        tagsSelectFragment.setArguments(extras2);
        // Added in the same order as nameStr (friends, tags, groups), so page position and tab
        // title match.
        fragmentList.add(userSelectFragment);
        fragmentList.add(tagsSelectFragment);
        fragmentList.add(groupSelectFragment);
        titleBarLayout = findViewById(R.id.select_user_bar);
        titleBarLayout.setOnLeftClickListener(view -> SelectSendUserActivity.this.finish());
        titleBarLayout.setTitle("选择收信人", ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setTitle(getResources().getString(R.string.sure), ITitleBarLayout.Position.RIGHT);
        titleBarLayout.getRightIcon().setVisibility(View.GONE);
        titleBarLayout.setOnRightClickListener(view -> {
            // Collects the latest selection from the fragments at confirm time, passes it on the
            // "/group/sending" route, then closes this picker so back navigation skips it.
            mMembers.clear();
            mMembers.addAll(userSelectFragment.mMembers);
            mMembers.addAll(tagsSelectFragment.mMembers);
            mMembers.addAll(groupSelectFragment.mMembers);
            ARouter.getInstance().build("/group/sending").withSerializable("Members", mMembers)
                    .navigation();
            finish();
        });

        mViewPager = findViewById(R.id.select_viewpager);
        mMagicIndicator = findViewById(R.id.tl_cate);
        initViewPager();
    }

    public void initViewPager() {
        ChatRoomFragmentAdapter Adapter = new ChatRoomFragmentAdapter(getSupportFragmentManager(), this, fragmentList);
        // 为ViewPager设置适配器
        mViewPager.setAdapter(Adapter);
        // With the limit equal to the page count, every page stays inside the offscreen window, so
        // no tab's views are torn down while the user switches tabs.
        mViewPager.setOffscreenPageLimit(fragmentList.size());//ViewPager的缓存为3帧
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
//                ViewPager的滑动切换页面，同时改变选中状态
        initMagicIndicator(mViewPager);

    }

    private void initMagicIndicator(ViewPager viewPager) {
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return nameStr.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(nameStr.get(index));
                simplePagerTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                int padding = DisplayUtil.dip2px(context, 18);
                simplePagerTitleView.setTextSize(16);//设置字体大小
                // Only the first title gets extra left padding, one and a half times the 18dp
                // value: if dip2px returns 54 px, its left padding is 81 px while the other titles
                // use 54 px on both sides.
                if (index == 0) {//如果是第一个
                    simplePagerTitleView.setPadding((int) (padding * 1.5), 0, padding, 0);//是否设置左padding
                } else {
                    simplePagerTitleView.setPadding(padding, 0, padding, 0);
                }
                simplePagerTitleView.setNormalColor(Color.parseColor("#303943"));//设置未被选择时的颜色
                simplePagerTitleView.setSelectedColor(Color.parseColor("#3073F4"));//设置被选择时的颜色
                // Tapping a title moves the pager; updates in the other direction, from pager to
                // indicator, come from ViewPagerHelper.bind below.
                simplePagerTitleView.setOnClickListener(v -> viewPager.setCurrentItem(index));
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // In exact mode the line keeps the fixed 20dp width set below instead of following
                // each title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);//设置模式
                indicator.setLineHeight(DisplayUtil.dip2px(context, 5));//线宽
                indicator.setLineWidth(DisplayUtil.dip2px(context, 20));//线长
                indicator.setRoundRadius(DisplayUtil.dip2px(context, 5));//圆点半径
                indicator.setColors(Color.parseColor("#3073F4"));
                return indicator;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
        // 设置关联的ViewPager
        ViewPagerHelper.bind(mMagicIndicator, viewPager);
    }


    /**
     * Recomputes the combined selection from all three fragments and shows its size on the confirm
     * button, e.g. the sure string followed by "(4)" when four entries are selected; unlike the
     * confirm handler it neither navigates nor closes the screen.
     */
    public void setSelectCount() {
        mMembers.clear();
        mMembers.addAll(userSelectFragment.mMembers);
        mMembers.addAll(tagsSelectFragment.mMembers);
        mMembers.addAll(groupSelectFragment.mMembers);

        titleBarLayout.setTitle(getResources().getString(R.string.sure) + "(" + mMembers.size() + ")", ITitleBarLayout.Position.RIGHT);
    }


}
