package com.example.iichib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Only inflates activity_page_cmis_mian; it keeps no state and sets up no listeners.
 */
public class CmisMainFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 直接复用现有的布局
        return inflater.inflate(R.layout.activity_page_cmis_mian, container, false);
    }
}
