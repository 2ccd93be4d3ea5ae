/*
 * Hosts the CMIS pages in a ViewPager2 filled by CmisPagerAdapter from the launching intent and
 * keeps page 1 as the hub. The pager opens on page 1, leaving that page stops PageCmisMian's auto
 * read and auto write, and Back returns to page 1 before it closes the activity. Other pages move
 * the pager through getViewPager.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

/**
 * CMIS主Activity
 * 功能：管理ViewPager2和Fragment切换，处理返回键事件
 */
public class CmisMainActivity extends AppCompatActivity {

    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_cmis_main);

        // 初始化ViewPager2
        viewPager = findViewById(R.id.view_pager);

        // 获取Intent中的参数
        Intent intent = getIntent();
        boolean isOfflineLogin = intent.getBooleanExtra("is_offline_login", false);

        // 创建适配器
        CmisPagerAdapter adapter = new CmisPagerAdapter(this, isOfflineLogin, intent);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one attached, so fragments looked up
        // by tag, such as "f1", stay alive while another page is shown.
        viewPager.setOffscreenPageLimit(3); // 设置相邻页面预加载数量

        // 设置初始页面为中间页面（基础信息界面）
        viewPager.setCurrentItem(1, false);

        // 注册页面变化回调
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 当切换到非基础信息页面时，停止自动操作
                if (position != 1) {
                    // 通过Activity获取当前显示的PageCmisMian Fragment
                    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("f1");
                    // Selecting page 1 again does not restart the auto loops; they stay stopped
                    // until started anew.
                    if (currentFragment instanceof PageCmisMian) {
                        PageCmisMian cmisMainFragment = (PageCmisMian) currentFragment;
                        cmisMainFragment.stopAutoOperations();
                    }
                }
            }
        });

        // 处理返回键事件
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == 1) {
                    // 当前在基础信息页面，关闭Activity
                    finish();
                } else {
                    // 当前不在基础信息页面，跳转到基础信息页面
                    viewPager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * 获取ViewPager2实例
     * @return ViewPager2实例
     */
    public ViewPager2 getViewPager() {
        return viewPager;
    }
}
