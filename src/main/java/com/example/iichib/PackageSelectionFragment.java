/*
 * Builds one package-selection page with buttons that start module-type activities, open the
 * host's drawer, show user info, or finish the host. Each navigation goes through
 * navigateToActivity, which shows a status message in the title view, disables every button and
 * sets isNavigating. It copies the host activity's intent extras into the new intent and, 200 ms
 * later, posts a reset that clears all three. The menu, avatar and back handlers also check
 * isNavigating, so they ignore taps during that window.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PackageSelectionFragment extends Fragment {
    private Button sfpButton, csfpButton, sfpddButton, xfpButton, qsfpButton, cmisButton, menuButton, avatarButton, backButton;
    private android.widget.TextView shortLogTextView;
    /**
     * True from just before startActivity until the delayed reset runs, or until the catch block
     * clears it; every click path returns early while it is set.
     */
    private boolean isNavigating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_package_selection, container, false);
        
        // 初始化按钮
        sfpButton = rootView.findViewById(R.id.sfp_button);
        csfpButton = rootView.findViewById(R.id.csfp_button);
        sfpddButton = rootView.findViewById(R.id.sfpdd_button);
        xfpButton = rootView.findViewById(R.id.xfp_button);
        qsfpButton = rootView.findViewById(R.id.qsfp_button);
        cmisButton = rootView.findViewById(R.id.cmis_button);
        menuButton = rootView.findViewById(R.id.menu_button);
        avatarButton = rootView.findViewById(R.id.avatar_button);
        backButton = rootView.findViewById(R.id.back_button);
        
        // 初始化ShortLog显示框
        shortLogTextView = rootView.findViewById(R.id.nav_title);
        // The nav_title view doubles as the status line for navigation messages, so it starts
        // blank and is blanked again after each navigation.
        shortLogTextView.setText(""); // 初始化为空

        // 设置按钮点击事件
        sfpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToActivity(SfpMainActivity.class, "SFP");
            }
        });

        // XFP按钮
        xfpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToActivity(XfpMainActivity.class, "XFP");
            }
        });

        // QSFP按钮
        qsfpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToActivity(QsfpMainActivity.class, "QSFP");
            }
        });

        // CMIS按钮
        cmisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToActivity(CmisMainActivity.class, "CMIS");
            }
        });

        // Menu按钮 - 唤出侧边栏
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止在跳转时操作
                if (isNavigating) {
                    return;
                }
                
                // 获取DrawerLayout并打开侧边栏
                View rootView = v.getRootView();
                // The fragment holds no reference to the drawer, so it searches from the root of
                // the window's view tree; if no view with that id is found, the tap does nothing.
                androidx.drawerlayout.widget.DrawerLayout drawerLayout = rootView.findViewById(R.id.drawer_layout);
                if (drawerLayout != null) {
                    View sidebar = rootView.findViewById(R.id.sidebar);
                    drawerLayout.openDrawer(sidebar);
                }
            }
        });
        
        // Avatar按钮 - 跳转到UserInfoActivity
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止在跳转时操作
                if (isNavigating) {
                    return;
                }
                
                navigateToActivity(UserInfoActivity.class, "用户信息");
            }
        });
        
        // Back按钮 - 关闭PackageSelectionActivity
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止在跳转时操作
                if (isNavigating) {
                    return;
                }
                
                // Finishes the hosting activity rather than popping this fragment, so the back
                // button closes the whole pager screen.
                getActivity().finish();
            }
        });

        return rootView;
    }

    // 通用的Activity导航方法
    private void navigateToActivity(Class<?> targetActivity, String tabName) {
        if (isNavigating) {
            return;
        }
        
        try {
            // The message, the disabled buttons and the flag are all in place before
            // startActivity, so a second tap arriving before the 200 ms reset is rejected by both
            // the disabled state and the flag check.
            showShortLog(tabName + " 跳转中...");
            disableAllButtons();
            isNavigating = true;
            
            Intent intent = new Intent(getActivity(), targetActivity);
            // The target activity receives the same extras the host activity was started with.
            intent.putExtras(getActivity().getIntent().getExtras());
            startActivity(intent);
            
            // 恢复状态
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread 200 ms after the tap whether or not the new activity
                    // has appeared; for example, a tap on SFP at 0 ms keeps every button disabled
                    // until about 200 ms.
                    enableAllButtons();
                    isNavigating = false;
                    showShortLog("");
                }
            }, 200);
            
        } catch (Exception e) {
            // Any exception while building or starting the intent undoes the disabled state at
            // once and reports the failure in both the title view and a toast.
            enableAllButtons();
            isNavigating = false;
            showShortLog(tabName + " 跳转失败，请重试");
            // getActivity returns null once the fragment is detached, and the toast needs a
            // context, so it is skipped then.
            if (getActivity() != null) {
                android.widget.Toast.makeText(getActivity(), tabName + " 跳转失败，请重试", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void showShortLog(String message) {
        if (shortLogTextView != null) {
            shortLogTextView.setText(message);
        }
    }

    /**
     * Each button is checked for null because findViewById returns null when the layout has no
     * view with that id; enableAllButtons mirrors this list exactly.
     */
    private void disableAllButtons() {
        if (sfpButton != null) sfpButton.setEnabled(false);
        if (csfpButton != null) csfpButton.setEnabled(false);
        if (sfpddButton != null) sfpddButton.setEnabled(false);
        if (xfpButton != null) xfpButton.setEnabled(false);
        if (qsfpButton != null) qsfpButton.setEnabled(false);
        if (cmisButton != null) cmisButton.setEnabled(false);
        if (menuButton != null) menuButton.setEnabled(false);
        if (avatarButton != null) avatarButton.setEnabled(false);
        if (backButton != null) backButton.setEnabled(false);
    }
    
    private void enableAllButtons() {
        if (sfpButton != null) sfpButton.setEnabled(true);
        if (csfpButton != null) csfpButton.setEnabled(true);
        if (sfpddButton != null) sfpddButton.setEnabled(true);
        if (xfpButton != null) xfpButton.setEnabled(true);
        if (qsfpButton != null) qsfpButton.setEnabled(true);
        if (cmisButton != null) cmisButton.setEnabled(true);
        if (menuButton != null) menuButton.setEnabled(true);
        if (avatarButton != null) avatarButton.setEnabled(true);
        if (backButton != null) backButton.setEnabled(true);
    }
}
