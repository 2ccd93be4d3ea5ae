package com.example.iichib;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Only inflates the activity_page_xfp_mian layout; it has no state or listeners.
 */
public class PageXfpMian extends Fragment {

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] xfpDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;

@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_page_xfp_mian, container, false);
}

    public byte[] getXfpDataBuffer() {
        return xfpDataBuffer;
    }

    public void refreshData() {
    }

    public void stopAutoOperations() {
    }
}
