/*
 * Shows a read-only user profile built only from Intent extras. onCreate inflates the layout,
 * binds seven TextViews, wires the back button to finish the screen, and then fills each view.
 * Missing or empty values fall back to placeholder text, and the numeric permission code is mapped
 * to a level label.
 */
package com.example.iichib;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInfoActivity extends AppCompatActivity {
    /**
     * These views stay null until initViews binds them, so displayUserInfo must run after
     * initViews.
     */
    private TextView tvNickname;
    private TextView tvUserId;
    private TextView tvUserLevel;
    private TextView tvCreateTime;
    private TextView tvClientIp;
    private TextView tvIpBlacklistState;
    private TextView tvRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs, because findViewById searches only the
        // inflated content.
        setContentView(R.layout.activity_user_info);

        // 初始化视图
        initViews();

        // 设置返回按钮
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // 获取并显示用户信息
        displayUserInfo();
    }

    // 初始化视图
    private void initViews() {
        tvNickname = findViewById(R.id.tv_nickname);
        tvUserId = findViewById(R.id.tv_user_id);
        tvUserLevel = findViewById(R.id.tv_user_level);
        tvCreateTime = findViewById(R.id.tv_create_time);
        tvClientIp = findViewById(R.id.tv_client_ip);
        tvIpBlacklistState = findViewById(R.id.tv_ip_blacklist_state);
        tvRemarks = findViewById(R.id.tv_remarks);
    }

    // 显示用户信息
    private void displayUserInfo() {
        // 从Intent中获取用户信息
        int userId = getIntent().getIntExtra("user_id", 0);
        String nickname = getIntent().getStringExtra("nickname");
        // An absent permissions extra reads as 0, so getLevelName then shows the inactive label.
        int permissions = getIntent().getIntExtra("permissions", 0);
        String clientIp = getIntent().getStringExtra("client_ip");
        String ipBlacklistState = getIntent().getStringExtra("ip_blacklist_state");
        long createTime = getIntent().getLongExtra("create_time", 0);
        // Remarks is read as an int and shown as its number, so an absent extra displays "0".
        int remarks = getIntent().getIntExtra("remarks", 0);

        // 设置用户昵称（有值则显示，无则显示"未知用户"）
        if (nickname != null && !nickname.isEmpty()) {
            tvNickname.setText(nickname);
        } else {
            tvNickname.setText("未知用户");
        }

        // 显示用户ID
        tvUserId.setText(String.valueOf(userId));

        // 显示用户等级
        tvUserLevel.setText(getLevelName(permissions));

        // 显示创建时间（处理时间戳格式化）
        if (createTime > 0) {
            // Only positive values are formatted. They are taken as epoch milliseconds and
            // rendered in the device's default time zone. An absent extra gives 0 and shows the
            // unknown text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedTime = sdf.format(new Date(createTime));
            tvCreateTime.setText(formattedTime);
        } else {
            tvCreateTime.setText("未知");
        }

        // 显示客户端IP
        if (clientIp != null && !clientIp.isEmpty()) {
            tvClientIp.setText(clientIp);
        } else {
            tvClientIp.setText("未知");
        }

        // 显示IP黑名单状态
        if (ipBlacklistState != null && !ipBlacklistState.isEmpty()) {
            tvIpBlacklistState.setText(ipBlacklistState);
        } else {
            // A null or empty blacklist state shows the normal-status text rather than the unknown
            // text the other fields use.
            tvIpBlacklistState.setText("正常");
        }

        // 显示备注
        tvRemarks.setText(String.valueOf(remarks));
    }

    // 根据等级值获取等级名称
    private String getLevelName(int levelValue) {
        // For example, 5 gives the administrator label, while 7 or any negative value falls to the
        // default.
        switch (levelValue) {
            case 0: return "未激活";
            case 1: return "1级用户";
            case 2: return "2级用户";
            case 3: return "3级用户";
            case 4: return "4级用户";
            case 5: return "管理员";
            case 6: return "停用";
            default: return "未知等级";
        }
    }
}
