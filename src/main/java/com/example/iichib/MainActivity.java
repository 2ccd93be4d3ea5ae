/*
 * Drives the app's start screen. It shows a web page, reads a user identity from an SPI flash chip
 * behind a CH347 USB bridge, and logs in either offline or to a socket server before opening
 * PackageSelectionActivity. USB work goes through CH347Manager: a device is enumerated and opened,
 * SPI is set up, a 32-byte block at address 0 is read, XORed with a fixed key and split into a
 * timestamp and a username. Those fill the read-only device ID field and the fields
 * originalTimestamp and deviceIdString. The login handler reads that field back, checks it and,
 * for online login, sends the timestamp, username and password through SocketClient on a worker
 * thread, handing UI updates back with runOnUiThread.
 */
package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.zenmerel.ch347lib.CH347Manager;
import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds the USB state shared by the button handlers, the login callbacks and the CH347 listener.
 * usbDevice and isUsbConnected are set together when a device is opened and cleared together when
 * it is closed.
 */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private Button usbButton;
    private WebView webView;
    private EditText serverEdit;
    private EditText portEdit;
    private EditText deviceIdEdit;
    private EditText passwordEdit;
    private EditText tokenEdit;
    private Button loginButton;
    private Button menuButton;

    private UsbDevice usbDevice;

    /**
     * Chooses what the USB button does (open or close) and whether a login first has to connect
     * and read the device ID.
     */
    private boolean isUsbConnected = false;
    /**
     * 64-bit value decoded from flash bytes 0-7 by parseAndDisplayData; proceedWithLogin sends it
     * as the user ID. It stays 0 until a block has been parsed.
     */
    private long originalTimestamp = 0;
    /**
     * Username taken from flash bytes 8-31. When it is empty, proceedWithLogin derives the
     * username from the text after the last dash of the device ID field instead.
     */
    private String deviceIdString = "";
    // Placeholder for the XOR key used on the flash data
    private byte[] xorEncryptkey = {0x50, 0x4C, 0x41, 0x43, 0x45, 0x48, 0x4F, 0x4C, 0x44};

    private TextView navTitle;
    /**
     * Never reset, so every tap from the fifth one on shows the admin field and the toast again.
     */
    private int titleClickCount = 0;
    /**
     * One preference file holds both the terms-accepted flag and the toastEnabled switch read by
     * isToastEnabled.
     */
    private static final String PREF_NAME = "ConfigPrefs";
    private static final String KEY_TERMS_ACCEPTED = "terms_accepted";
    private static final String TAG = "MainActivity";
    /**
     * Assigned from the startup thread and again in proceedWithLogin, and set to null after a
     * failed login. The login handler checks it for a live heartbeat session before starting a new
     * login.
     */
    private SocketClient socketClient;
    private EditText adminEdit;
    private CheckBox offlineCheckbox;
    /**
     * showLog writes only when both this flag and TestToolsActivity.isLogEnabled are true.
     */
    private boolean logEnabled = true;
    private TextView logTextView;
    private ScrollView logScrollView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // EdgeToEdge lets content draw under the system bars, so the main content is padded by the
        // bar insets to keep controls visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // If the terms were never accepted, the dialog is posted with a one-second delay rather
        // than shown during onCreate.
        checkAndShowTermsDialog();

        drawerLayout = findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.menu_button);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(findViewById(R.id.sidebar));
            }
        });

        // While the sidebar is open the input controls behind it are disabled, and they are
        // enabled again when it closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                disableMainContentControls();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                enableMainContentControls();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and file/content access are turned on for the page loaded later
        // from the startup thread.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser. The override only calls the default.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        usbButton = (Button) findViewById(R.id.usb_button);
        serverEdit = (EditText) findViewById(R.id.server_edit);
        portEdit = (EditText) findViewById(R.id.port_edit);
        deviceIdEdit = (EditText) findViewById(R.id.device_id_edit);
        // The device ID field can't be edited. It is filled only from the flash read or with a
        // failure text, and the login handler validates whatever it holds.
        deviceIdEdit.setEnabled(false);
        deviceIdEdit.setFocusable(false);
        deviceIdEdit.setClickable(false);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        tokenEdit = (EditText) findViewById(R.id.token_edit);
        loginButton = (Button) findViewById(R.id.login_button);

        navTitle = (TextView) findViewById(R.id.nav_title);

        adminEdit = (EditText) findViewById(R.id.admin_edit);

        offlineCheckbox = (CheckBox) findViewById(R.id.offline_checkbox);

        logTextView = findViewById(R.id.log_text_view);
        logScrollView = findViewById(R.id.log_scroll_view);

        // Counts taps on the title. From the fifth tap on, the hidden admin password field is
        // shown.
        navTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleClickCount++;
                if (titleClickCount >= 5) {
                    adminEdit.setVisibility(View.VISIBLE);
                    if (isToastEnabled(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.please_enter_admin_password), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        adminEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the exact text shows the test tools button. Any other text, including
                // editing the match away again, hides it.
                Button testToolsButton = (Button) findViewById(R.id.test_tools_button);
                if (s.toString().equals("administrator")) {
                    testToolsButton.setVisibility(View.VISIBLE);
                    if (isToastEnabled(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.admin_success), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    testToolsButton.setVisibility(View.GONE);
                }
            }
        });

        // When the activity is started by a USB-attach intent, a press of the USB button is
        // simulated after 1000 ms so the device is opened without user action.
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null &&
            intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    usbButton.performClick();
                }
            }, 1000);
        }

        String language = Locale.getDefault().getLanguage();

        // Startup work runs on a separate thread. Loading the WebView is posted back to the UI
        // thread because WebView calls must run there. A default locale language of "zh" picks the
        // Chinese site, and any other language picks the global one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String language = Locale.getDefault().getLanguage();
                        String getUrl;
                        if (language.equals("zh")) {
                            getUrl = "https://www.flashtool.example";
                        } else {
                            getUrl = "https://www.flashtool-global.example";
                        }
                        webView.loadUrl(getUrl);
                    }
                });

                // checkAppVersion starts its own thread, so it doesn't hold up the CH347 setup
                // below.
                checkAppVersion();

                socketClient = SocketClient.getInstance();

                try {
                    // A failed init only produces a toast. The USB listener below is still
                    // registered.
                    CH347Manager.getInstance().init(getApplication());
                } catch (Exception e) {
                    String errorMsg = getString(R.string.ch347manager_init_failed) + e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isToastEnabled(MainActivity.this)) {
                                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                CH347Manager.getInstance().setUsbStateListener(new IUsbStateChange() {
                    @Override
                    public void usbDeviceAttach(UsbDevice usbDevice) {
                        
                    }

                    @Override
                    public void usbDeviceDetach(UsbDevice usbDevice) {
                        // Reacts only when the detached device matches the open one by vendor ID,
                        // product ID and device name. Detaching another device, or any detach
                        // while nothing is open, does nothing.
                        if (MainActivity.this.usbDevice != null &&
                            usbDevice.getVendorId() == MainActivity.this.usbDevice.getVendorId() &&
                            usbDevice.getProductId() == MainActivity.this.usbDevice.getProductId() &&
                            usbDevice.getDeviceName().equals(MainActivity.this.usbDevice.getDeviceName())) {
                            closeDevice();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = getString(R.string.usb_disconnected);
                                    if (isToastEnabled(MainActivity.this)) {
                                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void usbDevicePermission(UsbDevice usbDevice, boolean b) {
                        // Results of permission requests from openUsbAndExecuteOperations and
                        // checkAndConnectUsbDevice arrive here. On a grant the device is opened
                        // and its ID read on the UI thread, because openDevice updates views.
                        if (b) {
                            
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openDevice(usbDevice);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = getString(R.string.usb_permission_denied);
                                    if (isToastEnabled(MainActivity.this)) {
                                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }).start();

        // Toggles on isUsbConnected: opens and reads the device when disconnected, and closes it
        // when connected.
        usbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUsbConnected) {
                    openUsbAndExecuteOperations();
                } else {
                    closeUsbDevice();
                }
            }
        });

        Button helpButton = (Button) findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UsingHelpActivity.class);
                startActivity(intent);
            }
        });

        Button testToolsButton = (Button) findViewById(R.id.test_tools_button);
        testToolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TestToolsActivity.class);
                startActivity(intent);
            }
        });

        // Tries three routes in order: jump straight on if a heartbeat session is already live,
        // offline login when the checkbox is ticked, and otherwise online login through
        // proceedWithLogin.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLog("[登录] 开始登录流程");
                
                // The button is disabled before any check, so repeated taps can't start
                // overlapping attempts. Each route restores its enabled state and label when it
                // finishes.
                loginButton.setEnabled(false);
                loginButton.setText(getString(R.string.login_in_progress));
                showLog("[登录] 登录按钮已禁用，防止重复点击");

                // Needs a client that is both connected and running its heartbeat. The new screen
                // gets zero or empty user fields, and a port that doesn't parse is passed as 0.
                if (socketClient != null && socketClient.isHeartbeatRunning() && socketClient.isConnected()) {
                    showLog("[登录] 已经登录，心跳正在运行，直接跳转");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isToastEnabled(MainActivity.this)) {
                                Toast.makeText(MainActivity.this, "已经登录，直接跳转", Toast.LENGTH_SHORT).show();
                            }
                            showLog("[登录] 跳转到PackageSelectionActivity");
                            Intent intent = new Intent(MainActivity.this, PackageSelectionActivity.class);
                            intent.putExtra("user_id", 0);
                            intent.putExtra("permissions", 0);
                            intent.putExtra("nickname", "在线用户");
                            intent.putExtra("client_ip", "");
                            intent.putExtra("ip_blacklist_state", "");
                            intent.putExtra("server_address", serverEdit.getText().toString().trim());
                            int serverPort = 0;
                            try {
                                serverPort = Integer.parseInt(portEdit.getText().toString().trim());
                            } catch (NumberFormatException e) {
                            }
                            intent.putExtra("server_port", serverPort);
                            startActivity(intent);

                            loginButton.setEnabled(true);
                            loginButton.setText(getString(R.string.login_button));
                            showLog("[登录] 登录按钮已重新启用");
                        }
                    });
                    return;
                }

                showLog("[登录] 未登录状态，继续登录流程");
                // In offline mode no server is contacted. A correct token and a valid device ID
                // read from the flash are enough.
                boolean isOfflineLogin = offlineCheckbox.isChecked();
                
                if (isOfflineLogin) {
                    showLog("[登录] 检测到离线模式勾选");
                    String token = tokenEdit.getText().toString().trim();
                    showLog("[登录] 检查离线模式token: " + token);
                    
                    // The token is compared exactly, after trimming, before any USB work is done.
                    if (!"www.flashtool.example".equals(token)) {
                        showLog("[登录] Token验证失败，必须为www.flashtool.example");
                        if (isToastEnabled(MainActivity.this)) {
                            Toast.makeText(MainActivity.this, "Token must be: www.flashtool.example", Toast.LENGTH_SHORT).show();
                        }
                        loginButton.setEnabled(true);
                        loginButton.setText(getString(R.string.login_button));
                        showLog("[登录] 登录按钮已重新启用");
                        return;
                    }
                    showLog("[登录] Token验证成功");
                    
                    // With no open device, the code connects, reads the ID and checks it inside
                    // the callbacks. The handler returns right away because the result arrives
                    // through those callbacks.
                    if (!isUsbConnected) {
                        showLog("[登录] USB设备未连接，尝试自动连接");
                        if (isToastEnabled(MainActivity.this)) {
                            Toast.makeText(MainActivity.this, getString(R.string.checking_usb_device), Toast.LENGTH_SHORT).show();
                        }
                        showLog("[登录] 开始检查和连接USB设备");
                        MainActivity.checkAndConnectUsbDevice(MainActivity.this, new UsbConnectCallback() {
                            @Override
                            public void onConnectSuccess(UsbDevice device) {
                                showLog("[登录] USB设备连接成功: " + device.getDeviceName());
                                usbDevice = device;
                                isUsbConnected = true;
                                usbButton.setText("USB已连接");
                                usbButton.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.holo_green_light));
                                
                                showLog("[登录] 开始打开设备并获取设备ID");
                                openDeviceWithCallback(device, new DeviceOperationCallback() {
                                    @Override
                                    public void onSuccess(String deviceIdValue) {
                                        showLog("[登录] 设备ID获取成功: " + deviceIdValue);
                                        // The ID must be 10 to 50 characters long, contain a dash
                                        // and hold none of the failure markers. The texts that
                                        // openDeviceWithCallback writes on errors contain one of
                                        // the Chinese failure words and are rejected, and "no
                                        // device" has only 9 characters. A parsed ID such as
                                        // 700101-4640-alice passes.
                                        if (deviceIdValue != null && deviceIdValue.length() >= 10) {
                                            if (!deviceIdValue.contains("fail") && !deviceIdValue.contains("错误") && !deviceIdValue.contains("失败")) {
                                                if (deviceIdValue.contains("-") && deviceIdValue.length() <= 50) {
                                                    showLog("[登录] 设备ID验证成功");
                                                    if (isToastEnabled(MainActivity.this)) {
                                                        Toast.makeText(MainActivity.this, getString(R.string.offline_login), Toast.LENGTH_SHORT).show();
                                                    }
                                                    showLog("[登录] 执行离线登录，跳转到PackageSelectionActivity");
                                                    Intent intent = new Intent(MainActivity.this, PackageSelectionActivity.class);
                                                    intent.putExtra("user_id", 0);
                                                    intent.putExtra("permissions", 0);
                                                    intent.putExtra("nickname", "离线用户");
                                                    intent.putExtra("client_ip", "127.0.0.1");
                                                    intent.putExtra("ip_blacklist_state", "离线模式");
                                                    intent.putExtra("server_address", "离线模式");
                                                    intent.putExtra("server_port", 0);
                                                    intent.putExtra("is_offline_login", true);
                                                    startActivity(intent);
                                                    
                                                    loginButton.setEnabled(true);
                                                    loginButton.setText(getString(R.string.login_button));
                                                    showLog("[登录] 登录按钮已重新启用");
                                                } else {
                                                    showLog("[登录] 设备ID验证失败：格式不符合要求");
                                                    if (isToastEnabled(MainActivity.this)) {
                                                        Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                                    loginButton.setEnabled(true);
                                                    loginButton.setText(getString(R.string.login_button));
                                                    showLog("[登录] 登录按钮已重新启用");
                                                }
                                            } else {
                                                showLog("[登录] 设备ID验证失败：ID包含错误信息");
                                                if (isToastEnabled(MainActivity.this)) {
                                                    Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                                }
                                                loginButton.setEnabled(true);
                                                loginButton.setText(getString(R.string.login_button));
                                                showLog("[登录] 登录按钮已重新启用");
                                            }
                                        } else {
                                            showLog("[登录] 设备ID验证失败：ID为空或过短");
                                            if (isToastEnabled(MainActivity.this)) {
                                                Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                            }
                                            loginButton.setEnabled(true);
                                            loginButton.setText(getString(R.string.login_button));
                                            showLog("[登录] 登录按钮已重新启用");
                                        }
                                    }
                                    
                                    @Override
                                    public void onFailure(String errorMessage) {
                                        showLog("[登录] 设备ID获取失败: " + errorMessage);
                                        if (isToastEnabled(MainActivity.this)) {
                                            Toast.makeText(MainActivity.this, getString(R.string.device_id_read_failed), Toast.LENGTH_SHORT).show();
                                        }
                                        loginButton.setEnabled(true);
                                        loginButton.setText(getString(R.string.login_button));
                                        showLog("[登录] 登录按钮已重新启用");
                                    }
                                });
                            }
                            
                            @Override
                            public void onConnectFailed(String error) {
                                showLog("[登录] USB设备连接失败: " + error);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isToastEnabled(MainActivity.this)) {
                                            Toast.makeText(MainActivity.this, getString(R.string.usb_connection_failed) + error, Toast.LENGTH_SHORT).show();
                                        }
                                        loginButton.setEnabled(true);
                                        loginButton.setText(getString(R.string.login_button));
                                        showLog("[登录] 登录按钮已重新启用");
                                    }
                                });
                            }
                        });
                        return;
                    }
                    showLog("[登录] USB设备已连接，直接检查设备ID");
                    
                    // With the device already open, the current field text is checked without a
                    // fresh flash read, using the same rules as above.
                    String deviceId = deviceIdEdit.getText().toString().trim();
                    showLog("[登录] 检查设备ID: " + deviceId);
                    
                    if (deviceId != null && deviceId.length() >= 10) {
                        if (!deviceId.contains("fail") && !deviceId.contains("错误") && !deviceId.contains("失败")) {
                            if (deviceId.contains("-") && deviceId.length() <= 50) {
                                showLog("[登录] 设备ID验证成功");
                                // The handler already runs on the UI thread, so runOnUiThread runs
                                // this block right away.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isToastEnabled(MainActivity.this)) {
                                            Toast.makeText(MainActivity.this, getString(R.string.offline_login), Toast.LENGTH_SHORT).show();
                                        }
                                        showLog("[登录] 执行离线登录，跳转到PackageSelectionActivity");
                                        Intent intent = new Intent(MainActivity.this, PackageSelectionActivity.class);
                                        intent.putExtra("user_id", 0);
                                        intent.putExtra("permissions", 0);
                                        intent.putExtra("nickname", "离线用户");
                                        intent.putExtra("client_ip", "127.0.0.1");
                                        intent.putExtra("ip_blacklist_state", "离线模式");
                                        intent.putExtra("server_address", "离线模式");
                                        intent.putExtra("server_port", 0);
                                        intent.putExtra("is_offline_login", true);
                                        startActivity(intent);
                                        
                                        loginButton.setEnabled(true);
                                        loginButton.setText(getString(R.string.login_button));
                                        showLog("[登录] 登录按钮已重新启用");
                                    }
                                });
                            } else {
                                showLog("[登录] 设备ID验证失败：格式不符合要求");
                                if (isToastEnabled(MainActivity.this)) {
                                    Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                }
                                loginButton.setEnabled(true);
                                loginButton.setText(getString(R.string.login_button));
                                showLog("[登录] 登录按钮已重新启用");
                            }
                        } else {
                            showLog("[登录] 设备ID验证失败：ID包含错误信息");
                            if (isToastEnabled(MainActivity.this)) {
                                Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                            }
                            loginButton.setEnabled(true);
                            loginButton.setText(getString(R.string.login_button));
                            showLog("[登录] 登录按钮已重新启用");
                        }
                    } else {
                        showLog("[登录] 设备ID验证失败：ID为空或过短");
                        if (isToastEnabled(MainActivity.this)) {
                            Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                        }
                        loginButton.setEnabled(true);
                        loginButton.setText(getString(R.string.login_button));
                        showLog("[登录] 登录按钮已重新启用");
                    }
                    
                    return;
                }

                // The fields are read once here, so the USB callbacks below use the values present
                // at the time of the tap.
                String serverAddress = serverEdit.getText().toString().trim();
                String portStr = portEdit.getText().toString().trim();
                String deviceId = deviceIdEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                String token = tokenEdit.getText().toString().trim();
                
                showLog("[登录] 获取登录参数 - 服务器: " + serverAddress + ", 端口: " + portStr + ", 设备ID: " + deviceId);
                
                // On this route the empty-field check further down is not reached.
                // proceedWithLogin still rejects a wrong token or a port that doesn't parse.
                if (!isUsbConnected) {
                    showLog("[登录] USB设备未连接，尝试自动连接");
                    if (isToastEnabled(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.checking_usb_device), Toast.LENGTH_SHORT).show();
                    }
                    showLog("[登录] 开始检查和连接USB设备");
                    MainActivity.checkAndConnectUsbDevice(MainActivity.this, new UsbConnectCallback() {
                        @Override
                        public void onConnectSuccess(UsbDevice device) {
                            showLog("[登录] USB设备连接成功: " + device.getDeviceName());
                            usbDevice = device;
                            isUsbConnected = true;
                            usbButton.setText("USB已连接");
                            usbButton.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.holo_green_light));
                            
                            showLog("[登录] 开始打开设备并获取设备ID");
                            openDeviceWithCallback(device, new DeviceOperationCallback() {
                                @Override
                                public void onSuccess(String deviceId) {
                                    showLog("[登录] 设备ID获取成功: " + deviceId);
                                    if (deviceId != null && deviceId.length() >= 10) {
                                        if (!deviceId.contains("fail") && !deviceId.contains("错误") && !deviceId.contains("失败")) {
                                            if (deviceId.contains("-") && deviceId.length() <= 50) {
                                                showLog("[登录] 设备ID验证成功，开始执行登录流程");
                                                proceedWithLogin(serverAddress, portStr, deviceId, password, token);
                                            } else {
                                                showLog("[登录] 设备ID验证失败：格式不符合要求");
                                                if (isToastEnabled(MainActivity.this)) {
                                                    Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                                }
                                                loginButton.setEnabled(true);
                                                loginButton.setText(getString(R.string.login_button));
                                                showLog("[登录] 登录按钮已重新启用");
                                            }
                                        } else {
                                            showLog("[登录] 设备ID验证失败：ID包含错误信息");
                                            if (isToastEnabled(MainActivity.this)) {
                                                Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                            }
                                            loginButton.setEnabled(true);
                                            loginButton.setText(getString(R.string.login_button));
                                            showLog("[登录] 登录按钮已重新启用");
                                        }
                                    } else {
                                        showLog("[登录] 设备ID验证失败：ID为空或过短");
                                        if (isToastEnabled(MainActivity.this)) {
                                            Toast.makeText(MainActivity.this, getString(R.string.device_id_failed), Toast.LENGTH_SHORT).show();
                                        }
                                        loginButton.setEnabled(true);
                                        loginButton.setText(getString(R.string.login_button));
                                        showLog("[登录] 登录按钮已重新启用");
                                    }
                                }
                                
                                @Override
                                public void onFailure(String errorMessage) {
                                    showLog("[登录] 设备ID获取失败: " + errorMessage);
                                    if (isToastEnabled(MainActivity.this)) {
                                        Toast.makeText(MainActivity.this, getString(R.string.device_id_read_failed), Toast.LENGTH_SHORT).show();
                                    }
                                    loginButton.setEnabled(true);
                                    loginButton.setText(getString(R.string.login_button));
                                    showLog("[登录] 登录按钮已重新启用");
                                }
                            });
                        }
                        
                        @Override
                        public void onConnectFailed(String error) {
                            showLog("[登录] USB设备连接失败: " + error);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled(MainActivity.this)) {
                                        Toast.makeText(MainActivity.this, getString(R.string.usb_connection_failed) + error, Toast.LENGTH_SHORT).show();
                                    }
                                    loginButton.setEnabled(true);
                                    loginButton.setText(getString(R.string.login_button));
                                    showLog("[登录] 登录按钮已重新启用");
                                }
                            });
                        }
                    });
                    return;
                }
                showLog("[登录] 检查输入值是否为空");
                // Server, port, device ID, password and token must all be non-empty after
                // trimming.
                if (serverAddress.isEmpty() || portStr.isEmpty() || deviceId.isEmpty() || password.isEmpty() || token.isEmpty()) {
                    showLog("[登录] 输入值检查失败：存在空字段");
                    if (isToastEnabled(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.please_fill_all_fields), Toast.LENGTH_SHORT).show();
                    }
                    loginButton.setEnabled(true);
                    loginButton.setText(getString(R.string.login_button));
                    showLog("[登录] 登录按钮已重新启用");
                    return;
                }

                showLog("[登录] 输入值检查成功，开始执行登录流程");
                proceedWithLogin(serverAddress, portStr, deviceId, password, token);
            }
        });

        // Back first walks back through the WebView's history and only closes the activity when
        // there is none left.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * The device ID field is not touched because it is always disabled. The null checks cover a
     * drawer event arriving before the views are looked up.
     */
    private void disableMainContentControls() {
        if (serverEdit != null) {
            serverEdit.setEnabled(false);
        }
        if (portEdit != null) {
            portEdit.setEnabled(false);
        }
        if (passwordEdit != null) {
            passwordEdit.setEnabled(false);
        }
        if (tokenEdit != null) {
            tokenEdit.setEnabled(false);
        }
        if (loginButton != null) {
            loginButton.setEnabled(false);
        }
        if (offlineCheckbox != null) {
            offlineCheckbox.setEnabled(false);
        }
        if (usbButton != null) {
            usbButton.setEnabled(false);
        }
        if (webView != null) {
            webView.setEnabled(false);
        }
    }
    

    private void enableMainContentControls() {
        if (serverEdit != null) {
            serverEdit.setEnabled(true);
        }
        if (portEdit != null) {
            portEdit.setEnabled(true);
        }
        if (passwordEdit != null) {
            passwordEdit.setEnabled(true);
        }
        if (tokenEdit != null) {
            tokenEdit.setEnabled(true);
        }
        if (loginButton != null) {
            // The button comes back only if its label isn't the in-progress text. Opening and
            // closing the drawer during a running login therefore doesn't allow a second tap.
            loginButton.setEnabled(!getString(R.string.login_in_progress).equals(loginButton.getText().toString()));
        }
        if (offlineCheckbox != null) {
            offlineCheckbox.setEnabled(true);
        }
        if (usbButton != null) {
            usbButton.setEnabled(true);
        }
        if (webView != null) {
            webView.setEnabled(true);
        }
    }

    /**
     * Called on the UI thread after the ID check. The token and port are validated here, and the
     * socket connect and login then run on a new thread, with results handed back through
     * runOnUiThread.
     */
    private void proceedWithLogin(String serverAddress, String portStr, String deviceId, String password, String token) {
        showLog("[登录] 开始执行登录流程");
        
        showLog("[登录] 检查token值: " + token);
        // Checked again here because the online route through the USB connect callback reaches
        // this method without the caller's checks.
        if (!"www.flashtool.example".equals(token)) {
            showLog("[登录] Token验证失败：必须为www.flashtool.example");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isToastEnabled(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "Token值必须为www.flashtool.example", Toast.LENGTH_SHORT).show();
                    }
                    loginButton.setEnabled(true);
                    loginButton.setText(getString(R.string.login_button));
                    showLog("[登录] 登录按钮已重新启用");
                }
            });
            return;
        }
        showLog("[登录] Token验证成功");
        
        showLog("[登录] 解析端口号: " + portStr);
        int port;
        try {
            // An empty or non-numeric string such as "abc" throws and ends the attempt. There is
            // no range check, so "70000" parses.
            port = Integer.parseInt(portStr);
            showLog("[登录] 端口号解析成功: " + port);
        } catch (NumberFormatException e) {
            showLog("[登录] 端口号解析失败: " + e.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = getString(R.string.invalid_port);
                    if (isToastEnabled(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    loginButton.setEnabled(true);
                    loginButton.setText(getString(R.string.login_button));
                    showLog("[登录] 登录按钮已重新启用");
                }
            });
            return;
        }

        String msg = getString(R.string.login_in_progress);
        if (isToastEnabled(MainActivity.this)) {
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
        showLog("[登录] 显示登录中提示");

        showLog("[登录] 在子线程中执行登录操作");
        // Connect and login are done off the UI thread because both wait on the server.
        new Thread(() -> {
            try {
                showLog("[登录] 获取SocketClient实例");
                socketClient = SocketClient.getInstance();
                
                showLog("[登录] 尝试连接服务器: " + serverAddress + ":" + port);
                // A false result ends the attempt with a toast and restores the button. No login
                // is sent.
                boolean connected = socketClient.connect(serverAddress, port);
                if (!connected) {
                    showLog("[登录] 服务器连接失败");
                    runOnUiThread(() -> {
                        String msg2 = getString(R.string.server_connection_failed);
                        if (isToastEnabled(MainActivity.this)) {
                            Toast.makeText(MainActivity.this, msg2, Toast.LENGTH_SHORT).show();
                        }
                        loginButton.setEnabled(true);
                        loginButton.setText(getString(R.string.login_button));
                        showLog("[登录] 登录按钮已重新启用");
                    });
                    return;
                }
                showLog("[登录] 服务器连接成功");

                // Username read from the flash; falls back to the part of deviceId after the last dash
                String usernameWithoutTimestamp = deviceIdString;
                showLog("[登录] 原始设备ID字符串: " + usernameWithoutTimestamp);
                
                // Example: with deviceIdString empty and the ID "700101-4640-alice", the username
                // becomes "alice". For "abc-" the dash is the last character, so the username
                // stays empty. An ID without a dash is used whole.
                if (usernameWithoutTimestamp.isEmpty()) {
                    showLog("[登录] 从deviceId中提取用户名: " + deviceId);
                    if (deviceId.contains("-")) {
                        int lastDashIndex = deviceId.lastIndexOf("-");
                        if (lastDashIndex < deviceId.length() - 1) {
                            usernameWithoutTimestamp = deviceId.substring(lastDashIndex + 1);
                            showLog("[登录] 提取用户名: " + usernameWithoutTimestamp);
                        }
                    } else {
                        usernameWithoutTimestamp = deviceId;
                        showLog("[登录] 使用完整deviceId作为用户名: " + usernameWithoutTimestamp);
                    }
                }

                showLog("[登录] 发送登录请求 - userId: " + originalTimestamp + ", 用户名: " + usernameWithoutTimestamp);
                // originalTimestamp is sent as the user ID, so it is 0 unless a flash block has
                // been parsed in this activity.
                SocketClient.LoginResult loginResult = socketClient.login(originalTimestamp, usernameWithoutTimestamp, password);

                if (loginResult.isSuccess()) {
                    showLog("[登录] 登录成功");
                    UserBean userBean = loginResult.getUserBean();
                    // A successful result without a user bean falls back to permission 0 and an
                    // empty nickname.
                    int permissions = userBean != null ? userBean.permissions : 0;
                    String nickname = userBean != null ? userBean.nickname : "";
                    int loginState = loginResult.getLoginState();
                    String clientIp = loginResult.getClientIpAddress();
                    String ipBlackListState = loginResult.getClientIpBlackListState();
                    
                    showLog("[登录] 获取用户信息 - 权限: " + permissions + ", 昵称: " + nickname + ", 登录状态: " + loginState);
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLog("[登录] 跳转到PackageSelectionActivity页面");
                            Intent intent = new Intent(MainActivity.this, PackageSelectionActivity.class);
                            // Without a user bean, zeros and empty text are sent in place of the
                            // user fields.
                            if (userBean != null) {
                                intent.putExtra("user_id", userBean.ID);
                                intent.putExtra("permissions", permissions);
                                intent.putExtra("nickname", nickname);
                                intent.putExtra("create_time", userBean.createTime);
                                intent.putExtra("remarks", userBean.remarks);
                            } else {
                                intent.putExtra("user_id", 0);
                                intent.putExtra("permissions", 0);
                                intent.putExtra("nickname", "");
                                intent.putExtra("create_time", 0L);
                                intent.putExtra("remarks", 0);
                            }
                            intent.putExtra("client_ip", clientIp);
                            intent.putExtra("ip_blacklist_state", ipBlackListState);
                            intent.putExtra("server_address", serverAddress);
                            intent.putExtra("server_port", port);
                            startActivity(intent);

                            loginButton.setEnabled(true);
                            loginButton.setText(getString(R.string.login_button));
                            showLog("[登录] 登录按钮已重新启用");
                        }
                    });

                    showLog("[登录] 启动心跳服务");
                    // The heartbeat starts after navigation has been posted. A later tap on login
                    // sees the running heartbeat and skips straight to the next screen.
                    HeartbeatService.start(MainActivity.this);
                } else {
                    int loginState = loginResult.getLoginState();
                    showLog("[登录] 登录失败，状态码: " + loginState);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorMsg;
                            // Server login state codes 513 to 520 are turned into fixed messages,
                            // and any other code is shown as its number.
                            switch (loginState) {
                                case 513:
                                    errorMsg = "登录成功";
                                    break;
                                case 514:
                                    errorMsg = "密码错误";
                                    break;
                                case 515:
                                    errorMsg = "用户不存在";
                                    break;
                                case 516:
                                    errorMsg = "未激活";
                                    break;
                                case 517:
                                    errorMsg = "冻结";
                                    break;
                                case 518:
                                    errorMsg = "数据库执行出错";
                                    break;
                                case 519:
                                    errorMsg = "未知错误";
                                    break;
                                case 520:
                                    errorMsg = "服务端离线";
                                    break;
                                default:
                                    errorMsg = "登录失败，状态码: " + loginState;
                                    break;
                            }
                            showLog("[登录] 登录失败原因: " + errorMsg);
                            if (isToastEnabled(MainActivity.this)) {
                                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                            loginButton.setEnabled(true);
                            loginButton.setText(getString(R.string.login_button));
                            showLog("[登录] 登录按钮已重新启用");
                        }
                    });
                    // After a failed login the client is disconnected and dropped, so the next
                    // attempt fetches it again through getInstance. The second posted block resets
                    // the button once more.
                    socketClient.disconnect();
                    socketClient = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginButton.setEnabled(true);
                            loginButton.setText(getString(R.string.login_button));
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception from connect or login ends up here. Its message is added to a
                // localized prefix, and the button is restored.
                final Exception finalException = e;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMsg = getString(R.string.login_exception) + finalException.getMessage();
                        if (isToastEnabled(MainActivity.this)) {
                            Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                        loginButton.setEnabled(true);
                        loginButton.setText(getString(R.string.login_button));
                    }
                });
            }
        }).start();
    }

    /**
     * Exactly one enumerated device is accepted. When the library reports it opened, openDevice
     * opens it again and reads the ID. On NoPermissionException a permission request is made, and
     * a grant later reaches usbDevicePermission in the listener, which calls openDevice.
     */
    private void openUsbAndExecuteOperations() {
        try {
            ArrayList<UsbDevice> deviceList = CH347Manager.getInstance().enumDevice();
            if (deviceList.size() == 0) {
                if (isToastEnabled(this)) {
                    Toast.makeText(this, getString(R.string.device_not_found), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (deviceList.size() != 1) {
                if (isToastEnabled(this)) {
                    Toast.makeText(this, getString(R.string.only_one_device), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            UsbDevice device = deviceList.get(0);
            try {
                if (CH347Manager.getInstance().openDevice(device)) {
                    openDevice(device);
                } else {
                    if (isToastEnabled(this)) {
                        Toast.makeText(this, getString(R.string.device_open_failed), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } catch (NoPermissionException e) {
                e.printStackTrace();

                try {
                    CH347Manager.getInstance().requestPermission(this, device);
                } catch (CH347LibException ex) {
                    ex.printStackTrace();
                    if (isToastEnabled(this)) {
                        Toast.makeText(this, getString(R.string.permission_request_failed) + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.device_enumeration_failed) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets the connected state first, then runs SPI init, flash identification and a 32-byte read.
     * Each failure step writes a failure text into the ID field, and the login checks reject those
     * texts.
     */
    private void openDevice(UsbDevice usbDevice) {
        try {
            CH347Manager.getInstance().openDevice(usbDevice);
            this.usbDevice = usbDevice;
            isUsbConnected = true;

            usbButton.setText(getString(R.string.usb_button_connected));
            usbButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light));

            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.usb_device_opened), Toast.LENGTH_SHORT).show();
            }

            if (initSPI()) {
                if (flashTypeRecognition()) {
                    // The identity block is the first 32 bytes of the flash, starting at address
                    // 0.
                    byte[] readData = flashBlockRead(0, 32);
                    if (readData != null && readData.length >= 32) {
                        byte[] decryptedData = xorDecrypt(readData, xorEncryptkey);

                        parseAndDisplayData(decryptedData);
                    } else {
                        if (isToastEnabled(this)) {
                            Toast.makeText(this, getString(R.string.flash_read_failed), Toast.LENGTH_SHORT).show();
                        }
                        deviceIdEdit.setText("读取数据失败");
                    }
                } else {
                    if (isToastEnabled(this)) {
                        Toast.makeText(this, getString(R.string.flash_model_recognition_failed), Toast.LENGTH_SHORT).show();
                    }
                    deviceIdEdit.setText("ID识别失败");
                }
            } else {
                if (isToastEnabled(this)) {
                    Toast.makeText(this, getString(R.string.spi_init_failed), Toast.LENGTH_SHORT).show();
                }
                deviceIdEdit.setText("ID初始化失败");
            }

        } catch (Exception e) {
            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.open_device_failed) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            deviceIdEdit.setText("打开设备失败");
        }
    }

    /**
     * onSuccess receives the ID text as read back from the ID field after parsing.
     */
    public interface DeviceOperationCallback {
        void onSuccess(String deviceId);
        void onFailure(String message);
    }

    /**
     * Used by checkAndConnectUsbDevice. Both methods are called synchronously on the caller's
     * thread.
     */
    public interface UsbConnectCallback {
        void onConnectSuccess(UsbDevice device);
        void onConnectFailed(String error);
    }
    
    /**
     * Static, so it can be given any Context. The context is cast to Activity for the permission
     * request. When permission is missing, the request is made and failure is reported at once,
     * because the grant arrives later through the CH347 listener.
     */
    public static void checkAndConnectUsbDevice(Context context, UsbConnectCallback callback) {
        try {
            ArrayList<UsbDevice> deviceList = CH347Manager.getInstance().enumDevice();
            if (deviceList.size() == 0) {
                if (isToastEnabled(context)) {
                    Toast.makeText(context, context.getString(R.string.device_not_found), Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.onConnectFailed("未找到FLASHTOOL设备");
                }
                return;
            }

            if (deviceList.size() != 1) {
                if (isToastEnabled(context)) {
                    Toast.makeText(context, context.getString(R.string.only_one_device), Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.onConnectFailed("只支持一个设备");
                }
                return;
            }

            UsbDevice device = deviceList.get(0);
            try {
                // On success only the opened device is passed on. The caller then calls
                // openDeviceWithCallback, which opens it again and reads the ID.
                if (CH347Manager.getInstance().openDevice(device)) {
                    if (isToastEnabled(context)) {
                        Toast.makeText(context, context.getString(R.string.usb_connected), Toast.LENGTH_SHORT).show();
                    }
                    if (callback != null) {
                        callback.onConnectSuccess(device);
                    }
                } else {
                    if (isToastEnabled(context)) {
                        Toast.makeText(context, context.getString(R.string.device_open_failed), Toast.LENGTH_SHORT).show();
                    }
                    if (callback != null) {
                        callback.onConnectFailed("设备打开失败");
                    }
                }
            } catch (NoPermissionException e) {
                e.printStackTrace();

                try {
                    CH347Manager.getInstance().requestPermission((Activity) context, device);
                    if (isToastEnabled(context)) {
                        Toast.makeText(context, context.getString(R.string.please_grant_usb_permission), Toast.LENGTH_SHORT).show();
                    }
                    if (callback != null) {
                        callback.onConnectFailed("需要USB权限");
                    }
                } catch (CH347LibException ex) {
                    ex.printStackTrace();
                    if (isToastEnabled(context)) {
                        Toast.makeText(context, context.getString(R.string.permission_request_failed) + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    if (callback != null) {
                        callback.onConnectFailed("权限请求失败");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isToastEnabled(context)) {
                Toast.makeText(context, context.getString(R.string.device_enumeration_failed) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (callback != null) {
                callback.onConnectFailed("设备枚举失败");
            }
        }
    }

    /**
     * Does the same steps as openDevice, but also reports the outcome. On success the ID is read
     * back from the field after parseAndDisplayData. If parsing failed, its failure text still
     * reaches onSuccess and is then rejected by the caller's checks.
     */
    private void openDeviceWithCallback(UsbDevice usbDevice, DeviceOperationCallback callback) {
        try {
            CH347Manager.getInstance().openDevice(usbDevice);
            this.usbDevice = usbDevice;
            isUsbConnected = true;

            usbButton.setText(getString(R.string.usb_button_connected));
            usbButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light));

            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.usb_device_opened), Toast.LENGTH_SHORT).show();
            }

            if (initSPI()) {
                if (flashTypeRecognition()) {
                    byte[] readData = flashBlockRead(0, 32);
                    if (readData != null && readData.length >= 32) {
                        byte[] decryptedData = xorDecrypt(readData, xorEncryptkey);
                        parseAndDisplayData(decryptedData);
                        
                        // Reading the field picks up whatever parseAndDisplayData wrote, either
                        // the built ID or its own failure text.
                        String deviceIdValue = deviceIdEdit.getText().toString().trim();
                        if (callback != null) {
                            callback.onSuccess(deviceIdValue);
                        }
                    } else {
                        if (isToastEnabled(this)) {
                            Toast.makeText(this, getString(R.string.flash_read_failed), Toast.LENGTH_SHORT).show();
                        }
                        deviceIdEdit.setText("读取数据失败");
                        if (callback != null) {
                            callback.onFailure("读取数据失败");
                        }
                    }
                } else {
                    if (isToastEnabled(this)) {
                        Toast.makeText(this, getString(R.string.flash_model_recognition_failed), Toast.LENGTH_SHORT).show();
                    }
                    deviceIdEdit.setText("ID识别失败");
                    if (callback != null) {
                        callback.onFailure("ID识别失败");
                    }
                }
            } else {
                if (isToastEnabled(this)) {
                    Toast.makeText(this, getString(R.string.spi_init_failed), Toast.LENGTH_SHORT).show();
                }
                deviceIdEdit.setText("ID初始化失败");
                if (callback != null) {
                    callback.onFailure("ID初始化失败");
                }
            }

        } catch (Exception e) {
            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.open_device_failed) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            deviceIdEdit.setText("打开设备失败");
            if (callback != null) {
                callback.onFailure("打开设备失败: " + e.getMessage());
            }
        }
    }

    /**
     * Needs usbDevice to be set already, which is why openDevice assigns the field before calling
     * it. Toasts are posted through runOnUiThread so the method can also be used off the UI
     * thread.
     */
    private boolean initSPI() {
        if (usbDevice == null) {
            if (isToastEnabled(this)) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.device_not_opened), Toast.LENGTH_SHORT).show());
            }
            return false;
        }

        try {
            SPIConfig cfg = new SPIConfig();
            // SPI mode 0 with chip-select polarities 0 and automatic chip-select release off. The
            // clock and byte-order values are the library's codes as given.
            cfg.setiMode((byte) 0);
            cfg.setiClock((byte)1);
            cfg.setiByteOrder((byte)1);
            cfg.setCS1Polarity((byte)0);
            cfg.setCS2Polarity((byte)0);
            cfg.setiIsAutoDeativeCS((short)0);
            cfg.setiActiveDelay((short)0);
            cfg.setiDelayDeactive(0);
            CH347Manager.getInstance().CH347SPI_Init(usbDevice, cfg);

            // The bus frequency is set after the init call, to 1000000.
            CH347Manager.getInstance().CH347SPI_SetFrequency(usbDevice, 1000000);

            if (isToastEnabled(this)) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.spi_init_success), Toast.LENGTH_SHORT).show());
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            if (isToastEnabled(this)) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.spi_init_failed_with_error) + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return false;
        }
    }

    private boolean flashTypeRecognition() {
        try {
            if (usbDevice == null) {
                return false;
            }

            // JEDEC "read ID" command
            byte[] readId = new byte[4];
            readId[0] = (byte)0x9F;
            readId[1] = 0x00;
            readId[2] = 0x00;
            readId[3] = 0x00;

            // The reply is read back out of the same array, so after the transfer bytes 1-3 hold
            // the manufacturer, memory type and capacity bytes that JEDEC defines. The method
            // returns true whenever the transfer doesn't throw.
            CH347Manager.getInstance().CH347SPI_WriteRead(usbDevice, false, 0x80, 4, readId);

            byte manufacturerId = readId[1];
            byte memoryType = readId[2];
            byte capacity = readId[3];

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    private byte[] flashBlockRead(int address, int length) {
        try {
            if (usbDevice == null) {
                return null;
            }

            // Read command followed by a 24-bit address
            int totalLength = length + 4;
            // The buffer is four header bytes plus the data, so reading 32 bytes needs 36. The
            // bytes received while the header is sent are dropped by the copy from index 4.
            byte[] readBuffer = new byte[totalLength];
            readBuffer[0] = 0x03;
            // Big-endian 24-bit address: 0x012345 is sent as 0x01, 0x23, 0x45. Any bits above bit
            // 23 are discarded.
            readBuffer[1] = (byte)((address >> 16) & 0xFF);
            readBuffer[2] = (byte)((address >> 8) & 0xFF);
            readBuffer[3] = (byte)(address & 0xFF);

            CH347Manager.getInstance().CH347SPI_WriteRead(usbDevice, false, 0x80, totalLength, readBuffer);

            byte[] data = new byte[length];
            System.arraycopy(readBuffer, 4, data, 0, length);

            return data;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With a null array or an empty or null key, the input array itself is returned. Since XOR
     * undoes itself, the same routine also encodes. With a 9-byte key, byte 9 uses key[0] and byte
     * 31 uses key[4].
     */
    private byte[] xorDecrypt(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            return data;
        }

        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * Fills originalTimestamp and deviceIdString as side effects, then writes the combined ID into
     * the field. Input shorter than 32 bytes, or an exception, leaves a failure text in the field
     * instead.
     */
    private void parseAndDisplayData(byte[] data) {
        try {
            if (data == null || data.length < 32) {
                deviceIdEdit.setText("数据长度不足");
                return;
            }

            // Bytes 0-7: little-endian timestamp in seconds; bytes 8-31: username
            long timestamp = 0;
            // Builds the value from byte 7 down, so byte 0 ends up as the lowest byte. For
            // example, bytes 10 27 00 00 00 00 00 00 (hex) give 0x2710 = 10000.
            for (int i = 7; i >= 0; i--) {
                timestamp = (timestamp << 8) | (data[i] & 0xFF);
            }
            originalTimestamp = timestamp;

            byte[] usernameBytes = new byte[24];
            System.arraycopy(data, 8, usernameBytes, 0, 24);
            // Uses the platform default charset. trim() also strips trailing NUL padding, because
            // it removes every character up to U+0020.
            String username = new String(usernameBytes).trim();
            deviceIdString = username;

            // Seconds are turned into milliseconds and formatted in the default time zone with
            // pattern yyMMdd-mmss (minutes and seconds). In UTC, 10000 s gives "700101-4640", so
            // the username "alice" makes the ID "700101-4640-alice".
            Date date = new Date(timestamp * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-mmss");
            String timeStr = sdf.format(date);

            String deviceId = timeStr + "-" + username;
            deviceIdEdit.setText(deviceId);

            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.data_parse_success), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            deviceIdEdit.setText("解析数据失败");
        }
    }

    /**
     * Runs when the user closes the device. It does nothing when no device is open. If the library
     * call throws, the state is left unchanged and only a toast is shown.
     */
    private void closeUsbDevice() {
        try {
            if (usbDevice != null) {
                CH347Manager.getInstance().closeDevice(usbDevice);
                usbDevice = null;
                isUsbConnected = false;

                usbButton.setText(getString(R.string.usb_button_disconnected));
                usbButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));

                deviceIdEdit.setText("");

                if (isToastEnabled(this)) {
                    Toast.makeText(this, getString(R.string.usb_device_closed), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            if (isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.close_device_failed) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used for detach and destroy. Unlike closeUsbDevice, it clears usbDevice and isUsbConnected
     * even when the library call throws, and it leaves "no device" in the ID field, which fails
     * the login length check.
     */
    private void closeDevice() {
        try {
            if (usbDevice != null) {
                CH347Manager.getInstance().closeDevice(usbDevice);
                usbDevice = null;
                isUsbConnected = false;

                usbButton.setText(getString(R.string.usb_button_disconnected));
                usbButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));

                deviceIdEdit.setText("no device");
            }
        } catch (Exception e) {
            e.printStackTrace();
            usbDevice = null;
            isUsbConnected = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the login button whenever the screen comes back to the front, for example on
        // return from PackageSelectionActivity.
        if (loginButton != null) {
            loginButton.setEnabled(true);
            loginButton.setText(getString(R.string.login_button));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Releases the USB device, unhooks the listener that refers to this activity, stops the
        // heartbeat, then disconnects and shuts down SocketClient.
        closeDevice();
        CH347Manager.getInstance().setUsbStateListener(null);
        
        HeartbeatService.stop(this);
        
        if (socketClient != null) {
            socketClient.disconnect();
        }
        SocketClient.shutdown();
    }

    private void checkAndShowTermsDialog() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        boolean termsAccepted = prefs.getBoolean(KEY_TERMS_ACCEPTED, false);
        
        // Once accepted, the flag stays stored and the dialog is never shown again.
        if (!termsAccepted) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTermsDialog();
                }
            }, 1000);
        }
    }
    
    private void showTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_terms, null);
        builder.setView(dialogView);
        
        CheckBox termsCheckbox = dialogView.findViewById(R.id.terms_checkbox);
        Button termsButton = dialogView.findViewById(R.id.terms_button);
        
        AlertDialog dialog = builder.create();
        // The dialog can't be cancelled, so it closes only through the accept button with the box
        // ticked.
        dialog.setCancelable(false);
        
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termsButton.setEnabled(isChecked);
            }
        });
        
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again because the button's starting enabled state comes from the layout,
                // not from the checkbox listener.
                if (termsCheckbox.isChecked()) {
                    SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                    prefs.edit().putBoolean(KEY_TERMS_ACCEPTED, true).apply();
                    dialog.dismiss();
                }
            }
        });
        
        dialog.show();
        
        android.view.WindowManager.LayoutParams layoutParams = new android.view.WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        
        // Sized from the screen after show(). For example, a 1080x2400 screen gives a 972x1920
        // dialog.
        layoutParams.width = (int) (screenWidth * 0.9);
        layoutParams.height = (int) (screenHeight * 0.8);
        
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Defaults to false, so every toast guarded by this call stays hidden unless the stored
     * toastEnabled flag is true.
     */
    public static boolean isToastEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs.getBoolean("toastEnabled", false);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            // Counts as connected only over Wi-Fi, cellular or Ethernet. Other transports and a
            // missing active network return false.
            return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        return false;
    }

    private String getVersionCheckUrl() {
        String language = Locale.getDefault().getLanguage();
        // Uses the same language rule as the start page: "zh" gets the Chinese site's file, and
        // anything else gets the global site's file.
        if (language.equals("zh")) {
            return "https://www.flashtool.example/version.json";
        }
        return "https://www.flashtool-global.example/version.json";
    }

    private void checkAppVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bundled version.json asset is used first. The network is asked only when
                    // the asset can't be read (null) and a network is up.
                    String jsonContent = readLocalVersionJson();
                    if (jsonContent != null) {
                        JSONObject versionData = new JSONObject(jsonContent);
                        final String latestVersion = versionData.getString("version");
                        final String downloadUrl = versionData.getString("download_url");
                        final String updateInfo = versionData.getString("update_info");

                        String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                        if (isVersionGreater(latestVersion, currentVersion)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateDialog(latestVersion, downloadUrl, updateInfo);
                                }
                            });
                        }
                    } else if (isNetworkConnected()) {
                        checkAppVersionFromNetwork();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Lines are joined without separators, which is fine for JSON. Any failure, including a
     * missing asset, returns null.
     */
    private String readLocalVersionJson() {
        try {
            java.io.InputStream is = getAssets().open("version.json");
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            is.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void checkAppVersionFromNetwork() {
        HttpURLConnection conn = null;
        try {
            String versionUrl = getVersionCheckUrl();
            URL url = new URL(versionUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Timeouts of 1000 ms each keep the background check short. A response code other than
            // 200 is ignored without notice.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                JSONObject versionData = new JSONObject(sb.toString());
                final String latestVersion = versionData.getString("version");
                final String downloadUrl = versionData.getString("download_url");
                final String updateInfo = versionData.getString("update_info");

                String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                if (isVersionGreater(latestVersion, currentVersion)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(latestVersion, downloadUrl, updateInfo);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Compares dot-separated numeric parts, treating missing parts as 0: "1.2.1" vs "1.2" gives
     * true, "1.2" vs "1.10" gives false (2 < 10), and equal versions give false. A non-numeric
     * part throws NumberFormatException, which the calling thread catches.
     */
    private boolean isVersionGreater(String newVersion, String oldVersion) {
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        int maxLength = Math.max(newParts.length, oldParts.length);

        for (int i = 0; i < maxLength; i++) {
            int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i]) : 0;

            if (newPart > oldPart) {
                return true;
            } else if (newPart < oldPart) {
                return false;
            }
        }
        return false;
    }

    private void showUpdateDialog(String newVersion, String downloadUrl, String updateInfo) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage("当前版本: " + getCurrentVersion() + "\n最新版本: " + newVersion + "\n\n更新内容:\n" + updateInfo)
                .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download link is opened with ACTION_VIEW, so the system picks the
                        // app that handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        startActivity(intent);
                    }
                }).setNegativeButton("稍后再说", null)
                .show();
    }

    private String getCurrentVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Returned when the package info can't be read, so the dialog still shows a version.
            return "1.0";
        }
    }

    private void showLog(String message) {
        // Both switches must be on. Messages can come from any thread because the update is posted
        // to the UI thread.
        if (!logEnabled || !TestToolsActivity.isLogEnabled) {
            return;
        }
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (logTextView != null) {
                    String currentText = logTextView.getText().toString();
                    String newText = currentText + "\n" + message;
                    
                    // Keep only the last 500 lines
                    if (newText.split("\\n").length > 500) {
                        // The split drops trailing empty strings. With 501 lines, the first is
                        // dropped and the remaining 500 are rejoined, each followed by a newline.
                        String[] lines = newText.split("\\n");
                        StringBuilder sb = new StringBuilder();
                        for (int i = lines.length - 500; i < lines.length; i++) {
                            sb.append(lines[i]).append("\n");
                        }
                        newText = sb.toString();
                    }
                    
                    logTextView.setText(newText);
                    
                    if (logScrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out.
                        logScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                logScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
            }
        });
    }

}
