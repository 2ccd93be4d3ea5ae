/*
 * Builds the four pages: 0 is the detail editor, 1 the main page, 2 XfpDdmFragment and 3 the
 * config page. Selected extras from the launching intent become arguments for the main page, and
 * the offline-login flag becomes the config page's argument. getItemId is not overridden, so
 * FragmentStateAdapter tags each page "f" plus its position, and other classes find the main page
 * as "f1".
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class XfpPagerAdapter extends FragmentStateAdapter {

    private boolean isOfflineLogin; // 登录方式
    private Intent intent;

    public XfpPagerAdapter(@NonNull FragmentActivity fragmentActivity, boolean isOfflineLogin, Intent intent) {
        super(fragmentActivity);
        this.isOfflineLogin = isOfflineLogin;
        this.intent = intent;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // 根据位置返回对应的 Fragment
        switch (position) {
            case 0:
                return new XfpDetailFragment();
            case 1:
                PageXfpMian mainFragment = new PageXfpMian();
                // 将intent中的数据添加到Bundle中并传递给Fragment
                if (intent != null) {
                    Bundle args = new Bundle();
                    // Absent extras give 0 for the int and long keys and null for the string keys.
                    args.putInt("user_id", intent.getIntExtra("user_id", 0));
                    args.putString("nickname", intent.getStringExtra("nickname"));
                    args.putInt("permissions", intent.getIntExtra("permissions", 0));
                    args.putString("client_ip", intent.getStringExtra("client_ip"));
                    args.putString("ip_blacklist_state", intent.getStringExtra("ip_blacklist_state"));
                    args.putLong("create_time", intent.getLongExtra("create_time", 0));
                    args.putInt("remarks", intent.getIntExtra("remarks", 0));
                    mainFragment.setArguments(args);
                }
                return mainFragment;
            case 2:
                return new XfpDdmFragment();
            case 3:
                ConfigXfpFragment configFragment = new ConfigXfpFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_offline_login", isOfflineLogin); // 传递登录方式
                configFragment.setArguments(args);
                return configFragment;
            default:
                // getItemCount returns 4, so the pager asks only for positions 0 to 3.
                return new PageXfpMian(); // 默认返回主页面
        }
    }

    @Override
    public int getItemCount() {
        return 4; // 设置页面总数
    }
}
