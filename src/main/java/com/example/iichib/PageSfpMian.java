package com.example.iichib;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PageSfpMian extends Fragment {

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] sfpDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载 activity_page_sfp_mian 布局
        return inflater.inflate(R.layout.activity_page_sfp_mian, container, false);
    }

    public byte[] getSfpDataBuffer() {
        return sfpDataBuffer;
    }

    public void refreshData() {
    }

    public void stopAutoOperations() {
    }
}
