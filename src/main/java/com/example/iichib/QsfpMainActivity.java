/*
 * Hosts a four-page ViewPager2 that starts on page 1, the PageQsfpMian page. Leaving that page
 * stops the main fragment's automatic operations, and Back from any other page returns to page 1.
 * The pager is exposed so that fragments can switch pages.
 */
package com.example.iichib;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

/**
 * QSFP主活动
 * 负责管理多个页面Fragment的导航和显示
 */
public class QsfpMainActivity extends AppCompatActivity {
    
    private ViewPager2 viewPager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qsfp_main);
        
        // 初始化ViewPager2
        viewPager = findViewById(R.id.view_pager);
        
        // 检查是否是离线登录
        boolean isOfflineLogin = getIntent().getBooleanExtra("is_offline_login", false);
        
        // 设置Adapter
        QsfpPagerAdapter adapter = new QsfpPagerAdapter(this, isOfflineLogin, getIntent());
        viewPager.setAdapter(adapter);
        
        // 设置预加载页面数量
        viewPager.setOffscreenPageLimit(3);
        
        // 默认显示PageQsfpMian（f1）
        viewPager.setCurrentItem(1, false);
        
        // 监听页面切换事件
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                
                // Looks the main fragment up by the "f1" tag under which ViewPager2 keeps position
                // 1, and stops its automatic operations whenever any other page is selected.
                if (position != 1) {
                    // 切换到其他页面时，停止PageQsfpMian的自动操作
                    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("f1");
                    if (currentFragment instanceof PageQsfpMian) {
                        PageQsfpMian mainFragment = (PageQsfpMian) currentFragment;
                        mainFragment.stopAutoOperations();
                    }
                }
            }
        });
        
        // 处理返回键
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 如果不是主界面（f1），则切换到主界面
                if (viewPager.getCurrentItem() == 1) {
                    // Back closes the activity only from page 1; from pages 0, 2 and 3 it returns
                    // to page 1.
                    finish(); // 主界面时退出
                } else {
                    viewPager.setCurrentItem(1, true); // 切换到主界面
                }
            }
        });
    }
    
    /**
     * 获取ViewPager2实例
     */
    public ViewPager2 getViewPager() {
        // QsfpDetailFragment uses this to move to page 1 after Back or Apply.
        return viewPager;
    }
}
