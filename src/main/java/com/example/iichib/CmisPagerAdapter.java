package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * CMIS页面适配器: 0 详细信息, 1 PageCmisMian (标签 "f1"), 2 DDM, 3 功能设置
 */
public class CmisPagerAdapter extends FragmentStateAdapter {

    private final boolean isOfflineLogin;
    private final Intent intent;

    public CmisPagerAdapter(FragmentActivity fragmentActivity, boolean isOfflineLogin, Intent intent) {
        super(fragmentActivity);
        this.isOfflineLogin = isOfflineLogin;
        this.intent = intent;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new CmisDetailFragment();
            case 2:
                return new CmisDdmFragment();
            case 3:
                ConfigCmisFragment configFragment = new ConfigCmisFragment();
                Bundle configBundle = new Bundle();
                configBundle.putBoolean("is_offline_login", isOfflineLogin);
                configFragment.setArguments(configBundle);
                return configFragment;
            default:
                PageCmisMian mainFragment = new PageCmisMian();
                if (intent != null) {
                    // 传递用户信息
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
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
