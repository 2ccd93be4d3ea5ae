/*
 * Supplies the four SFP pages by position and gives two of them arguments. Page 1 gets user fields
 * copied from the launching Intent, and page 3 gets the offline-login flag.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class SfpPagerAdapter extends FragmentStateAdapter {
    private boolean isOfflineLogin;
    private Intent intent;

    // 构造函数，接收是否为离线登录和Intent
    public SfpPagerAdapter(@NonNull FragmentActivity fragmentActivity, boolean isOfflineLogin, Intent intent) {
        super(fragmentActivity);
        this.isOfflineLogin = isOfflineLogin;
        this.intent = intent;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Missing Intent extras arrive as 0 for the numeric fields and null for the strings;
        // without an Intent, page 1 gets no arguments at all.
        switch (position) {
            case 0:
                return new SfpDetailFragment();
            case 1:
                // 返回核心功能页面，并传递用户数据
                PageSfpMian pageSfpMian = new PageSfpMian();
                if (intent != null) {
                    Bundle args = new Bundle();
                    // 从Intent中获取用户数据
                    args.putInt("user_id", intent.getIntExtra("user_id", 0));
                    args.putString("nickname", intent.getStringExtra("nickname"));
                    args.putInt("permissions", intent.getIntExtra("permissions", 0));
                    args.putString("client_ip", intent.getStringExtra("client_ip"));
                    args.putString("ip_blacklist_state", intent.getStringExtra("ip_blacklist_state"));
                    args.putLong("create_time", intent.getLongExtra("create_time", 0));
                    args.putInt("remarks", intent.getIntExtra("remarks", 0));
                    pageSfpMian.setArguments(args);
                }
                return pageSfpMian;
            case 2:
                return new DDMFragment();
            case 3:
                // 返回配置页面，并传递离线登录状态
                ConfigSfpFragment configSfpFragment = new ConfigSfpFragment();
                Bundle configArgs = new Bundle();
                configArgs.putBoolean("is_offline_login", isOfflineLogin);
                configSfpFragment.setArguments(configArgs);
                return configSfpFragment;
            // ViewPager2 asks only for positions below getItemCount, so with four pages this
            // branch is not reached; if it were, it would return a PageSfpMian without arguments.
            default:
                return new PageSfpMian();
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at four. Changing it means matching cases in createFragment, and the offscreen
        // limit and the "f1" lookups depend on page 1 being the PageSfpMian page.
        return 4;
    }
}
