package com.example.iichib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SfpMainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载 activity_page_sfp_mian 布局
        return inflater.inflate(R.layout.activity_page_sfp_mian, container, false);
    }
}
