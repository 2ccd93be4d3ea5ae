package com.example.iichib;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * 封装选择页适配器: 0 设置页, 1 封装选择页
 */
public class PackageSelectionPagerAdapter extends FragmentStateAdapter {

    public PackageSelectionPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return position == 0 ? new ConfigFragment() : new PackageSelectionFragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
