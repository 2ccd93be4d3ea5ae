/*
 * Hosts a four-page ViewPager2 whose page 1 is the main page; that page is shown first and Back
 * returns to it. The offline-login flag and the launching intent go to XfpPagerAdapter, which
 * builds the pages. Leaving page 1 stops the main page's automatic operations, and other fragments
 * reach the pager through getViewPager to switch pages.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

public class XfpMainActivity extends AppCompatActivity {

    private ViewPager2 viewPager;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_xfp_main);

            viewPager = findViewById(R.id.view_pager);

            // 获取登录方式（是否离线登录）
            Intent intent = getIntent();
            // A missing extra reads as false.
            boolean isOfflineLogin = intent.getBooleanExtra("is_offline_login", false);

            // 设置 ViewPager2 的适配器
            XfpPagerAdapter adapter = new XfpPagerAdapter(this, isOfflineLogin, intent);
            viewPager.setAdapter(adapter);
            // With a limit of 3 and only four pages, every page stays created, so the main page
            // found by tag "f1" exists while another page is shown.
            viewPager.setOffscreenPageLimit(3); // 启用预加载，预加载所有页面
            viewPager.setCurrentItem(1, false); // 设置当前页面为主页面，不带动画

            // 注册页面切换监听器
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (position != 1) {
                        // 如果不是主页面，停止自动操作
                        Fragment mainFragment = getSupportFragmentManager()
                            .findFragmentByTag("f1");
                        // The instanceof check also covers a null lookup, so nothing happens when
                        // the main page is not attached.
                        if (mainFragment instanceof PageXfpMian) {
                            ((PageXfpMian) mainFragment).stopAutoOperations();
                        }
                    }
                }
            });

            // 注册返回按钮回调
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // 如果当前不是主页面，返回主页面；否则关闭当前 Activity
                    if (viewPager.getCurrentItem() != 1) {
                        viewPager.setCurrentItem(1, true); // 返回主页面
                    } else {
                        finish(); // 关闭当前 Activity
                    }
                }
            });
        }
    // 提供公共方法以获取 ViewPager2
    public ViewPager2 getViewPager() {
        // XfpDetailFragment's apply and back buttons use this to switch to page 1.
        return viewPager;
    }
    }
