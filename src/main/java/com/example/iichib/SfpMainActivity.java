/*
 * Hosts four swipeable pages in a ViewPager2 that opens on page 1, the PageSfpMian page, and
 * treats it as home. Leaving page 1 tells that page to stop its automatic operations. Back from
 * any other page returns to page 1, while Back on page 1 closes the activity. Fragments call
 * getViewPager to switch pages themselves.
 */
package com.example.iichib;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

public class SfpMainActivity extends AppCompatActivity {
    // 声明 ViewPager2 变量
    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sfp_main);

        // 获取 ViewPager2 布局中的组件
        viewPager = findViewById(R.id.view_pager);

        // 获取是否为离线登录
        boolean isOfflineLogin = getIntent().getBooleanExtra("is_offline_login", false);

        // 设置适配器，传递用户数据
        SfpPagerAdapter adapter = new SfpPagerAdapter(this, isOfflineLogin, getIntent());
        viewPager.setAdapter(adapter);

        // 设置缓存页面数量
        viewPager.setOffscreenPageLimit(3);

        // 设置初始显示的页面为设备详细信息页面
        viewPager.setCurrentItem(1, false);

        // 注册页面变化监听器，当切换离开操作页面时停止自动操作
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 当切换到非操作页面时，停止自动操作
                if (position != 1) {
                    // ViewPager2's adapter tags each fragment "f" plus its item id, so "f1" is the
                    // page at position 1.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("f1");
                    if (fragment instanceof PageSfpMian) {
                        ((PageSfpMian) fragment).stopAutoOperations();
                    }
                }
            }
        });

        // 使用 onBackPressedDispatcher 处理按键事件
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 获取当前页面位置
                int currentItem = viewPager.getCurrentItem();
                // 处理返回按键逻辑
                if (currentItem == 1) {
                    // 当前在设备详细信息页面，按返回结束Activity
                    finish();
                } else {
                    // 当前在其他页面，切换到设备详细信息页面
                    viewPager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * 公共方法，供Fragment访问ViewPager2实例
     * @return ViewPager2实例
     */
    public ViewPager2 getViewPager() {
        return viewPager;
    }
}
