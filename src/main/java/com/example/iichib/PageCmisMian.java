package com.example.iichib;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Only inflates activity_page_cmis_mian; it keeps no state and sets up no listeners.
 */
public class PageCmisMian extends Fragment {

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] cmisDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 直接复用现有的布局
        return inflater.inflate(R.layout.activity_page_cmis_mian, container, false);
    }

    public byte[] getCmisDataBuffer() {
        return cmisDataBuffer;
    }

    public void refreshData() {
    }

    public void stopAutoOperations() {
    }
}
