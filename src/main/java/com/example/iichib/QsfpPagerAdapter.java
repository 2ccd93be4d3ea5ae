/*
 * Maps the four pager positions to the detail, main, DDM and config fragments. It passes the
 * launch intent's user extras to the main page and the offline-login flag to the config page, each
 * through fragment arguments.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * QSFP页面适配器
 * 负责管理多个页面Fragment的创建和切换
 */
public class QsfpPagerAdapter extends FragmentStateAdapter {
    
    /**
     * Both values come from the activity's launch intent and are read only in createFragment.
     */
    private boolean isOfflineLogin;
    private Intent intent;
    
    public QsfpPagerAdapter(FragmentActivity fragmentActivity, boolean isOfflineLogin, Intent intent) {
        super(fragmentActivity);
        this.isOfflineLogin = isOfflineLogin;
        this.intent = intent;
    }
    
    @Override
    public Fragment createFragment(int position) {
        // 根据位置创建不同的Fragment
        switch (position) {
            case 0: // QSFP详细信息
                return new QsfpDetailFragment();
            case 1: // PageQsfpMian（默认）
                PageQsfpMian mainFragment = new PageQsfpMian();
                // 传递用户信息
                if (intent != null) {
                    // Missing int and long extras become 0 and missing strings become null;
                    // without an intent the fragment gets no arguments at all.
                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", intent.getIntExtra("user_id", 0));
                    bundle.putString("nickname", intent.getStringExtra("nickname"));
                    bundle.putInt("permissions", intent.getIntExtra("permissions", 0));
                    bundle.putString("client_ip", intent.getStringExtra("client_ip"));
                    bundle.putString("ip_blacklist_state", intent.getStringExtra("ip_blacklist_state"));
                    bundle.putLong("create_time", intent.getLongExtra("create_time", 0));
                    bundle.putInt("remarks", intent.getIntExtra("remarks", 0));
                    mainFragment.setArguments(bundle);
                }
                return mainFragment;
            case 2: // QSFP+ DDM信息
                return new QsfpDdmFragment();
            case 3: // 功能设置
                // Given arguments unconditionally, so the config page always receives
                // is_offline_login, which is false when the intent lacked it.
                ConfigQsfpFragment configFragment = new ConfigQsfpFragment();
                Bundle configBundle = new Bundle();
                configBundle.putBoolean("is_offline_login", isOfflineLogin);
                configFragment.setArguments(configBundle);
                return configFragment;
            default:
                // Reached only for positions outside the four counted below, and it creates a main
                // fragment with no user arguments.
                return new PageQsfpMian();
        }
    }
    
    @Override
    public int getItemCount() {
        // Must match the cases above; the activity's page index 1 and the "f1" tag lookups depend
        // on this order.
        return 4; // 四个页面
    }
}
