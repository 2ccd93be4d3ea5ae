/*
 * Hosts a horizontal pager of package-selection pages behind a side drawer, and makes the drawer
 * modal over the pager. When the drawer opens, the listener disables the pager and walks its view
 * tree, disabling every enabled view and recording it in drawerDisabledViews. When the drawer
 * closes, the same list drives re-enabling, so only views this activity switched off are switched
 * back on. The sidebar's notification-sound item closes the drawer and then starts the settings
 * activity.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class PackageSelectionActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ViewPager2 viewPager;
    private PackageSelectionPagerAdapter pagerAdapter;
    /**
     * Written only by disableAllControls and emptied only by enableCurrentFragmentControls, so
     * between a drawer open and the next close it holds exactly the views the open switched off.
     */
    private final List<View> drawerDisabledViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_selection);
        
        // 初始化组件
        drawerLayout = findViewById(R.id.drawer_layout);
        viewPager = findViewById(R.id.view_pager);
        
        // 初始化ViewPager适配器
        pagerAdapter = new PackageSelectionPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Keeps one page on each side of the current page created, so the drawer walk also reaches
        // the neighbouring pages attached under the pager, not just the visible one.
        viewPager.setOffscreenPageLimit(1);
        
        // 设置默认显示第二个页面（索引为1）
        viewPager.setCurrentItem(1, false);
        
        // 初始化侧边栏菜单
        initSidebarMenu();
        
        // 添加抽屉状态监听器，控制ViewPager2的滑动
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // 抽屉滑动时不需要特殊处理
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // 抽屉打开时禁用ViewPager滑动
                if (viewPager != null) {
                    // Opening disables every view in the pager. Closing enables only the views that
                    // opening disabled, so a view that was disabled before the drawer opened stays
                    // disabled after it closes.
                    viewPager.setEnabled(false);
                    // The pager is already disabled when the walk starts, so the walk never
                    // records it; that is why onDrawerClosed re-enables the pager itself before
                    // restoring the recorded views.
                    disableCurrentFragmentControls();
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // 抽屉关闭时启用ViewPager滑动
                if (viewPager != null) {
                    viewPager.setEnabled(true);
                    enableCurrentFragmentControls();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // 抽屉状态改变时不需要特殊处理
            }
        });
    }

    /**
     * 禁用当前显示的Fragment中的所有控件
     */
    private void disableCurrentFragmentControls() {
        if (viewPager != null) {
            // Disabling the pager before disableAllControls runs keeps the pager itself out of
            // drawerDisabledViews even when this method is entered on its own.
            viewPager.setEnabled(false);
            // 遍历ViewPager2的所有子View，禁用所有控件
            disableAllControls(viewPager);
        }
    }

    /**
     * 启用当前显示的Fragment中的控件
     */
    private void enableCurrentFragmentControls() {
        if (viewPager != null) {
            viewPager.setEnabled(true);
            // 遍历ViewPager2的所有子View，启用打开抽屉时禁用的控件
            enableAllControls(viewPager);
            // Any views still in the list were not found under the pager during the walk, for
            // example a page that was detached while the drawer was open; they are enabled here,
            // and the clear lets the next open start from an empty record.
            for (View v : drawerDisabledViews) {
                v.setEnabled(true);
            }
            drawerDisabledViews.clear();
        }
    }

    /**
     * 递归禁用所有控件
     */
    private void disableAllControls(View view) {
        // Visits children before the node itself and records a view only if it was enabled before
        // this call; for example, a button that a page had already disabled is not added, so
        // closing the drawer leaves it disabled.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                disableAllControls(child);
            }
        }
        // 禁用所有控件
        if (view.isEnabled()) {
            drawerDisabledViews.add(view);
        }
        view.setEnabled(false);
    }

    /**
     * 递归启用打开抽屉时禁用的控件
     */
    private void enableAllControls(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                enableAllControls(child);
            }
        }
        // 启用之前由抽屉禁用的控件
        if (drawerDisabledViews.remove(view)) {
            view.setEnabled(true);
        }
    }

    private void initSidebarMenu() {
        // 通知声音菜单项：关闭侧边栏并打开通知声音设置
        findViewById(R.id.menu_notification_sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first fires onDrawerClosed, which restores the pager's controls before
                // the new activity is started.
                drawerLayout.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(PackageSelectionActivity.this, NotificationSoundActivity.class);
                startActivity(intent);
            }
        });
    }
}
