/*
 * Shows a tree of firmware images from two sources and returns the chosen image's bytes to the
 * calling activity. Local entries come from a three-level folder layout under the app's external
 * files directory. Server entries arrive one at a time through SocketClient callbacks, or come
 * from a 24-hour SharedPreferences cache, and are grouped by ClassifiedName. Both sources are kept
 * as flat BinItem lists linked only by parent references, and updateDisplayBinItems flattens the
 * checked source into displayBinItems, the list the RecyclerView adapter reads. The refresh button
 * stays locked by isRefreshing until a completion path re-enables it, and two edge swipes within
 * three seconds close the page.
 */
package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fields are read and written on the UI thread, with two exceptions: onBinReceived appends to
 * binBeans under a lock on that list, and onBinFinish serializes binBeans on whatever thread
 * SocketClient uses to call it.
 */
public class BinTemplateActivity extends AppCompatActivity {

    /**
     * Set only when a file row is tapped, so it never points at a folder. Rows are highlighted by
     * object identity, so once a rebuild creates new BinItem objects no row matches this one. The
     * old object keeps its parent chain, so it still resolves to a file path.
     */
    private BinItem selectedBinItem;

    private RecyclerView recyclerViewBinItems;
    private BinAdapter binAdapter;
    
    private RadioGroup radioGroupSource;
    private RadioButton radioLocal;
    private RadioButton radioServer;
    private TextView treePlaceholder;
    private EditText logTextView;
    private Button buttonLoad;
    private Button buttonRefresh;
    private Button buttonClose;
    private GestureDetector gestureDetector;
    /**
     * Armed by the first edge swipe and cleared 3000 ms later by a delayed runnable; a second
     * swipe while it is set closes the activity.
     */
    private boolean isEdgeSwipeDetected = false;
    /**
     * Distance in raw pixels from either side of the window within which a drag must start to
     * count as an edge swipe.
     */
    private static final int EDGE_THRESHOLD = 100; // 边缘检测阈值（像素）
    /**
     * Set only by the refresh button. It is cleared by the local branch of that button, by each
     * exit of refreshBinItems except a sent request, and by onBinFinish and onBinError, so a
     * request that is sent but never answered keeps the button disabled.
     */
    private boolean isRefreshing = false; // 刷新状态
    
    private SocketClient socketClient;
    /**
     * Collects the BinBeans delivered between the clear in refreshBinItems and onBinFinish, or is
     * refilled from the cache; updateServerBinItems builds the server tree only from this list.
     */
    private ArrayList<BinBean> binBeans;

    /**
     * Always begins with the "LocalFirmware" root, followed by manufacturer, adapter and file
     * nodes in depth-first order, so each parent comes before its children.
     */
    private List<BinItem> localBinItems; // 本地固件列表
    /**
     * Reset to a single root by initBinItems and refilled by updateServerBinItems, where all
     * category folders are added before any file.
     */
    private List<BinItem> serverBinItems; // 服务器固件列表
    /**
     * Keyed by parent object; BinItem does not override equals or hashCode, so two folders with
     * the same name stay separate keys. Root items have no entry of their own as a child.
     */
    private Map<BinItem, List<BinItem>> childItemsMap;
    /**
     * This same list instance is handed to BinAdapter, so it must only be cleared and refilled,
     * never replaced, or the adapter would keep showing the old list.
     */
    private List<BinItem> displayBinItems; // 当前显示的树形结构固件列表
    
    // 获取Toast配置
    private boolean isToastEnabled() {
        // A missing key counts as enabled, so toasts show until the setting is written as false.
        SharedPreferences prefs = getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("toastEnabled", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bin_template);
        
        // 初始化控件
        radioGroupSource = findViewById(R.id.radio_group_source);
        radioLocal = findViewById(R.id.radio_local);
        radioServer = findViewById(R.id.radio_server);
        recyclerViewBinItems = findViewById(R.id.recycler_view_bin_items);
        treePlaceholder = findViewById(R.id.tree_placeholder);
        logTextView = findViewById(R.id.log_text_view);
        buttonLoad = findViewById(R.id.button_load);
        buttonRefresh = findViewById(R.id.button_refresh);
        buttonClose = findViewById(R.id.button_close);
        
        // 检查是否为离线登录模式
        boolean isOfflineLogin = getIntent().getBooleanExtra("is_offline_login", false);

        
        // 初始化RecyclerView
        recyclerViewBinItems.setLayoutManager(new LinearLayoutManager(this));
        displayBinItems = new ArrayList<>();
        childItemsMap = new HashMap<>();
        // The adapter keeps a reference to displayBinItems rather than a copy, which is why
        // updateDisplayBinItems only mutates it.
        binAdapter = new BinAdapter(displayBinItems);
        recyclerViewBinItems.setAdapter(binAdapter);
        
        // 初始化Socket客户端
        initSocketClient();
        
        // 初始化固件数据
        initBinItems();
        
        // 根据用户配置控制服务器固件选项的可见性
        try {
            SharedPreferences prefs = getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
            // 调试：检查键是否存在
            boolean hasKey = prefs.contains("hideServerFirmware");
            Log.d("BinTemplateActivity", "hideServerFirmware key exists: " + hasKey);
            // 默认值为true，表示默认不显示服务器固件
            boolean hideServerFirmware = prefs.getBoolean("hideServerFirmware", true);
            Log.d("BinTemplateActivity", "Reading hideServerFirmware configuration: " + hideServerFirmware);
            showLog("Reading hideServerFirmware configuration: " + hideServerFirmware);
            
            if (hideServerFirmware) {
                radioServer.setVisibility(View.GONE);
                Log.d("BinTemplateActivity", "Setting radioServer visibility to GONE based on configuration");
                showLog("Setting radioServer visibility to GONE based on configuration");
            } else {
                radioServer.setVisibility(View.VISIBLE);
                Log.d("BinTemplateActivity", "Setting radioServer visibility to VISIBLE based on configuration");
                showLog("Setting radioServer visibility to VISIBLE based on configuration");
            }
            
            // 离线登录模式下，强制隐藏服务器固件选项
            if (isOfflineLogin) {
                radioServer.setVisibility(View.GONE);
                Log.d("BinTemplateActivity", "Offline login detected, forcing radioServer to be hidden");
                showLog("Offline login detected, forcing radioServer to be hidden");
            }
            
            Log.d("BinTemplateActivity", "Server firmware option visibility set according to configuration and login status");
            showLog("Server firmware option visibility set according to configuration and login status");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BinTemplateActivity", "Error checking server firmware visibility configuration: " + e.getMessage());
            showLog("Error checking server firmware visibility configuration: " + e.getMessage());
            // 出错时默认隐藏服务器固件选项
            radioServer.setVisibility(View.GONE);
            Log.e("BinTemplateActivity", "Error occurred, setting radioServer visibility to GONE by default");
            showLog("Error occurred, setting radioServer visibility to GONE by default");
        }
        
        // 显示本地固件
        showLocalBinItems();
        showLog("Page loaded, displaying local firmware...");
        
        // 设置RadioGroup选择监听器
        radioGroupSource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The local tree is re-read from disk each time local is chosen, so files added
                // while the page was open appear.
                if (checkedId == R.id.radio_local) {
                    // 重新加载本地固件，确保显示最新数据
                    reloadLocalBinItems();
                    showLocalBinItems();
                } else if (checkedId == R.id.radio_server) {
                    showServerBinItems();
                    // 主动触发服务器固件获取请求，确保用户看到刷新操作
                    showLog("Switching to server firmware, starting refresh...");
                    refreshBinItems();
                }
            }
        });
        
        // 设置按钮点击事件
        buttonLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSelectedBinItem();
            }
        });
        
        // 设置刷新按钮点击事件（服务器固件：清空缓存并强制从服务器获取）
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap is ignored until the previous refresh reports completion through one of
                // the paths that reset isRefreshing.
                if (isRefreshing) return; // 防止重复点击
                
                isRefreshing = true;
                buttonRefresh.setEnabled(false);
                buttonRefresh.setText("刷新中...");
                
                // The local refresh is synchronous, so the button is re-enabled in the same
                // handler.
                if (radioLocal.isChecked()) {
                    // 本地固件：重新加载本地数据
                    reloadLocalBinItems();
                    showLocalBinItems();
                    showLog("本地固件刷新完成");
                    if (isToastEnabled()) {
                        Toast.makeText(BinTemplateActivity.this, "本地固件刷新完成", Toast.LENGTH_SHORT).show();
                    }
                    isRefreshing = false;
                    buttonRefresh.setEnabled(true);
                    buttonRefresh.setText("刷新");
                } else if (radioServer.isChecked()) {
                    // 服务器固件：清空缓存并强制从服务器获取
                    clearFirmwareCache();
                    showLog("缓存已清空，强制从服务器获取新数据");
                    if (isToastEnabled()) {
                        Toast.makeText(BinTemplateActivity.this, "正在从服务器获取最新固件数据...", Toast.LENGTH_SHORT).show();
                    }
                    // 强制从服务器获取数据（不使用缓存）
                    refreshBinItems();
                }
            }
        });
        
        // 设置关闭按钮事件
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 初始化手势检测器
        initGestureDetector();
        
        // 为 Activity 的根视图设置触摸监听器，以便检测边缘滑动手势
        View rootView = findViewById(android.R.id.content);
        // The content view's touch listener receives only gestures that no child view consumed, so
        // swipes that start on the list or buttons do not reach the detector.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 当界面恢复时，重新加载本地固件（如果当前显示的是本地固件）
        if (radioLocal.isChecked()) {
            reloadLocalBinItems();
            showLocalBinItems();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Detaches both callbacks from the shared SocketClient instance so late server replies no
        // longer call into this finished activity.
        socketClient.setBinCallback(null);
        socketClient.setLogCallback(null);
        super.onDestroy();
    }
    
    // 重新加载本地固件
    private void reloadLocalBinItems() {
        try {
            showLog("重新加载本地固件数据...");
            // The old items are dropped and a new root is created, so any selection made before
            // now no longer matches a displayed row.
            localBinItems.clear();
            BinItem localRoot = new BinItem("LocalFirmware", true, null);
            localBinItems.add(localRoot);
            loadLocalBinFromStorage(localRoot);
            // Rebuilt over both lists, so server entries keep their map entries after a local
            // reload.
            buildChildItemsMap();
            showLog("本地固件数据加载完成");
        } catch (Exception e) {
            e.printStackTrace();
            showLog("重新加载本地固件数据失败: " + e.getMessage());
        }
    }
    
    /**
     * Length of the window, in milliseconds, in which a second edge swipe closes the page.
     */
    private static final long EDGE_SWIPE_TIMEOUT_MS = 3000;
    /**
     * Reset on every ACTION_DOWN, so one drag calls handleEdgeSwipe at most once even though
     * onScroll fires many times during it.
     */
    private boolean edgeSwipeHandledInGesture = false;

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                edgeSwipeHandledInGesture = false;
                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // 边缘检测：检查滑动的起始位置
                if (e1 != null) {
                    // Taken from e1, the down event, so the edge test uses where the drag began,
                    // not where the finger is now.
                    float startX = e1.getX();
                    // 兼容不同API版本获取屏幕宽度
                    int screenWidth;
                    // On API 30 and later the width comes from the current window bounds; older
                    // releases read the default display's pixel width.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        screenWidth = getWindowManager().getCurrentWindowMetrics().getBounds().width();
                    } else {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        screenWidth = displayMetrics.widthPixels;
                    }
                    
                    // 从左边缘向右滑动
                    if (startX < EDGE_THRESHOLD && distanceX < 0) {
                        if (!edgeSwipeHandledInGesture) {
                            edgeSwipeHandledInGesture = true;
                            handleEdgeSwipe();
                        }
                        // Returning true for the rest of the drag keeps consuming scroll events
                        // after the swipe has already been handled.
                        return true;
                    }
                    // 从右边缘向左滑动
                    if (startX > screenWidth - EDGE_THRESHOLD && distanceX > 0) {
                        if (!edgeSwipeHandledInGesture) {
                            edgeSwipeHandledInGesture = true;
                            handleEdgeSwipe();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * The first call arms the exit and only shows a hint; the second call within
     * EDGE_SWIPE_TIMEOUT_MS finishes the activity. For example, swipes at 0 s and 2 s exit, while
     * a swipe at 4 s only re-arms the flag.
     */
    private void handleEdgeSwipe() {
        if (!isEdgeSwipeDetected) {
            if (isToastEnabled()) {
                Toast.makeText(this, getString(R.string.swipe_again_to_exit), Toast.LENGTH_SHORT).show();
            }
            isEdgeSwipeDetected = true;
            
            // 设置超时，重置标志
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isEdgeSwipeDetected = false;
                }
            }, EDGE_SWIPE_TIMEOUT_MS);
        } else {
            // 第二次滑动，退出页面
            finish();
        }
    }
    
    // 检查日志开关
    private boolean isLogEnabled() {
        SharedPreferences prefs = getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        // A missing key counts as disabled, so logs stay off until the setting is written as true.
        return prefs.getBoolean("logEnabled", false);
    }
    
    private void showLog(final String message) {
        // Both the stored setting and TestToolsActivity.isLogEnabled must be true. The text update
        // is posted to the UI thread, so this method may be called from background threads.
        if (isLogEnabled() && TestToolsActivity.isLogEnabled) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (logTextView != null) {
                        String currentText = logTextView.getText().toString();
                        String newText = currentText + "\n" + message;
                        // 限制日志行数，超过200行则删除旧内容
                        String[] lines = newText.split("\\n");
                        if (lines.length > 200) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = lines.length - 200; i < lines.length; i++) {
                                sb.append(lines[i]).append("\n");
                            }
                            newText = sb.toString();
                        }
                        logTextView.setText(newText);
                        // 滚动到底部
                        logTextView.post(new Runnable() {
                            public void run() {
                                logTextView.setSelection(logTextView.getText().length());
                            }
                        });
                    }
                }
            });
        }
    }
    
    private void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
    
    // 保存固件数据到缓存
    private void saveFirmwareCache(List<BinBean> binBeans) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(binBeans);
            SharedPreferences prefs = getSharedPreferences("FirmwareCache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firmware_data", json);
            editor.putLong("last_update_time", System.currentTimeMillis());
            editor.apply();
            showLog("固件数据已缓存");
        } catch (Exception e) {
            showLog("缓存固件数据失败: " + e.getMessage());
        }
    }
    
    // 从缓存加载固件数据
    private List<BinBean> loadFirmwareCache() {
        try {
            SharedPreferences prefs = getSharedPreferences("FirmwareCache", Context.MODE_PRIVATE);
            String json = prefs.getString("firmware_data", null);
            if (json != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<BinBean>>(){}.getType();
                List<BinBean> binBeans = gson.fromJson(json, type);
                // 检查缓存是否过期（24小时）
                long lastUpdateTime = prefs.getLong("last_update_time", 0);
                long currentTime = System.currentTimeMillis();
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int before the comparison
                // with the long difference.
                if (currentTime - lastUpdateTime < 24 * 60 * 60 * 1000) {
                    showLog("使用缓存的固件数据");
                    return binBeans;
                } else {
                    showLog("缓存已过期");
                }
            }
        } catch (Exception e) {
            showLog("读取缓存固件数据失败: " + e.getMessage());
        }
        return null;
    }
    
    // 清空固件缓存
    private void clearFirmwareCache() {
        try {
            SharedPreferences prefs = getSharedPreferences("FirmwareCache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("firmware_data");
            editor.remove("last_update_time");
            editor.apply();
            showLog("固件缓存已清空");
        } catch (Exception e) {
            showLog("清空固件缓存失败: " + e.getMessage());
        }
    }
    
    private void initSocketClient() {
        // 获取Socket客户端实例
        socketClient = SocketClient.getInstance();
        binBeans = new ArrayList<>();
        
        // 设置Bin回调
        socketClient.setBinCallback(new SocketClient.BinCallback() {
            @Override
            public void onBinReceived(final BinBean binBean) {
                if (isLogEnabled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLog("Firmware received: " + binBean.BinName);
                        }
                    });
                }
                // Locked because this append can run off the UI thread while other code reads the
                // same list.
                synchronized (binBeans) {
                    binBeans.add(binBean);
                }
                if (isToastEnabled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BinTemplateActivity.this, getString(R.string.firmware_received, binBean.BinName), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            
            @Override
            public void onBinFinish() {
                // 先更新UI，显示完成提示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isToastEnabled()) {
                            // An empty list still counts as finished; only the message changes and
                            // the tree update below shows the root alone.
                            if (binBeans.isEmpty()) {
                                Toast.makeText(BinTemplateActivity.this, "未获取到固件数据", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BinTemplateActivity.this, getString(R.string.firmware_fetch_completed, binBeans.size()), Toast.LENGTH_SHORT).show();
                            }
                        }
                        isRefreshing = false;
                        buttonRefresh.setEnabled(true);
                        buttonRefresh.setText("刷新");
                    }
                });
                
                // 缓存固件数据
                saveFirmwareCache(binBeans);
                
                // 在UI线程中处理数据更新，避免与界面同时访问列表
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLog("===== Start processing firmware finish event =====");
                        showLog("onBinFinish called");
                        showLog("binBeans list size: " + binBeans.size());
                        
                        // 打印所有binBeans的信息
                        if (isLogEnabled()) {
                            for (int i = 0; i < binBeans.size(); i++) {
                                BinBean bean = binBeans.get(i);
                                showLog("binBeans[" + i + "]: ID=" + bean.ID + ", BinName=" + bean.BinName + ", ClassifiedName=" + bean.ClassifiedName);
                            }
                        }
                        
                        // 更新树形结构为固件列表
                        showLog("Starting to call updateServerBinItems()...");
                        // Runs on the UI thread here, which is what updateServerBinItems expects.
                        updateServerBinItems();
                        showLog("Server firmware list updated");
                        showLog("===== Firmware finish event processing completed =====");
                    }
                });
            }
            
            @Override
            public void onBinError(final String error) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showLog("===== Firmware fetch error =====");
                        showLog("onBinError called: " + error);
                        if (isToastEnabled()) {
                            Toast.makeText(BinTemplateActivity.this, getString(R.string.firmware_fetch_failed, error), Toast.LENGTH_SHORT).show();
                        }
                        showLog("===== Firmware fetch error processing completed =====");
                        // 刷新完成
                        isRefreshing = false;
                        buttonRefresh.setEnabled(true);
                        buttonRefresh.setText("刷新");
                    }
                });
            }
        });

        // 设置日志回调
        socketClient.setLogCallback(new SocketClient.LogCallback() {
            @Override
            public void onLogReceived(final String log) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLog("[服务器响应] " + log);
                    }
                });
            }
        });
    }
    
    /**
     * Creates new list objects, dropping earlier items, so a selection made before this call no
     * longer matches any row. It re-reads local storage and resets the server list to its root.
     * Both onCreate and refreshBinItems call it.
     */
    private void initBinItems() {
        // 初始化本地固件列表
        localBinItems = new ArrayList<>();
        
        // 加载本地固件目录
        BinItem localRoot = new BinItem("LocalFirmware", true, null);
        localBinItems.add(localRoot);
        loadLocalBinFromStorage(localRoot);
        
        // 初始化服务器固件列表
        serverBinItems = new ArrayList<>();
        BinItem serverRoot = new BinItem("ServerFirmware", true, null);
        serverBinItems.add(serverRoot);
        
        // 构建子节点映射
        buildChildItemsMap();
    }
    
    /**
     * Adds nodes to localBinItems (not to root) in depth-first order: each manufacturer folder,
     * then its adapter folders, then each adapter's ".bin" files. Files at any other depth are not
     * listed. A missing LocalFirmware directory leaves the root alone in the list.
     */
    private void loadLocalBinFromStorage(BinItem root) {
        try {
            // 从外部存储的LocalFirmware目录读取固件
            File localFirmwareDir = new File(getExternalFilesDir(null), "LocalFirmware");
            
            if (!localFirmwareDir.exists() || !localFirmwareDir.isDirectory()) {
                showLog("LocalFirmware目录不存在或不是目录");
                return;
            }
            
            // 遍历厂商目录
            File[] manufacturerDirs = localFirmwareDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            
            if (manufacturerDirs != null) {
                for (File manufacturerDir : manufacturerDirs) {
                    BinItem manufacturerItem = new BinItem(manufacturerDir.getName(), true, root);
                    localBinItems.add(manufacturerItem);
                    
                    // 遍历适配器目录
                    File[] adapterDirs = manufacturerDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                    
                    if (adapterDirs != null) {
                        for (File adapterDir : adapterDirs) {
                            BinItem adapterItem = new BinItem(adapterDir.getName(), true, manufacturerItem);
                            localBinItems.add(adapterItem);
                            
                            // 读取固件文件
                            File[] binFiles = adapterDir.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    // The extension test ignores case, so "A.BIN" and "a.bin" are
                                    // both listed.
                                    return pathname.getName().toLowerCase().endsWith(".bin");
                                }
                            });
                            
                            if (binFiles != null) {
                                for (File binFile : binFiles) {
                                    BinItem binItem = new BinItem(binFile.getName(), false, adapterItem);
                                    localBinItems.add(binItem);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showLog("加载LocalFirmware目录失败: " + e.getMessage());
        }
    }
    
    private void loadLocalBinFromAssets(BinItem root) {
        try {
            String[] manufacturerDirs = getAssets().list("LocalBin");
            if (manufacturerDirs != null) {
                for (String manufacturerDir : manufacturerDirs) {
                    BinItem manufacturerItem = new BinItem(manufacturerDir, true, root);
                    localBinItems.add(manufacturerItem);
                    
                    // 遍历适配器目录
                    String[] adapterDirs = getAssets().list("LocalBin/" + manufacturerDir);
                    if (adapterDirs != null) {
                        for (String adapterDir : adapterDirs) {
                            BinItem adapterItem = new BinItem(adapterDir, true, manufacturerItem);
                            localBinItems.add(adapterItem);
                            
                            // 读取固件文件
                            String[] binFiles = getAssets().list("LocalBin/" + manufacturerDir + "/" + adapterDir);
                            if (binFiles != null) {
                                for (String binFile : binFiles) {
                                    if (binFile.toLowerCase().endsWith(".bin") || binFile.toLowerCase().endsWith(".bin")) {
                                        BinItem binItem = new BinItem(binFile, false, adapterItem);
                                        localBinItems.add(binItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showLog("加载assets/LocalBin目录失败: " + e.getMessage());
        }
    }
    
    /**
     * Groups every non-root item of both lists under its parent object, keeping list order within
     * each group; all older groups are dropped first.
     */
    private void buildChildItemsMap() {
        // 构建子节点映射
        childItemsMap.clear();
        for (BinItem item : localBinItems) {
            if (item.getParent() != null) {
                if (!childItemsMap.containsKey(item.getParent())) {
                    childItemsMap.put(item.getParent(), new ArrayList<BinItem>());
                }
                childItemsMap.get(item.getParent()).add(item);
            }
        }
        for (BinItem item : serverBinItems) {
            if (item.getParent() != null) {
                if (!childItemsMap.containsKey(item.getParent())) {
                    childItemsMap.put(item.getParent(), new ArrayList<BinItem>());
                }
                childItemsMap.get(item.getParent()).add(item);
            }
        }
    }
    
    /**
     * This runs on the UI thread, posted from onBinFinish or called after a cache hit. The display
     * change is posted to the UI thread at the end.
     */
    private void updateServerBinItems() {
        showLog("Clearing server firmware list...");
        // 清空服务器固件列表
        serverBinItems.clear();
        
        // 创建服务器固件根节点
        showLog("Creating server firmware root node...");
        BinItem serverRoot = new BinItem("服务器", true, null);
        serverBinItems.add(serverRoot);
        
        showLog("binBeans list size: " + binBeans.size());
        
        // 检查binBeans列表是否为空
        if (binBeans.isEmpty()) {
            showLog("Warning: binBeans list is empty, cannot create tree structure");
            buildChildItemsMap();
            showServerBinItems();
            return;
        }
        
        // 按分类创建文件夹节点
        HashMap<String, BinItem> folderMap = new HashMap<>();
        
        showLog("Analyzing firmware data and creating folder structure...");
        
        // 首先创建所有分类文件夹
        for (BinBean binBean : binBeans) {
            if (isLogEnabled()) {
                showLog("BinBean信息: ID=" + binBean.ID + ", BinName=" + binBean.BinName + ", ClassifiedName=" + binBean.ClassifiedName);
            }
            String classifiedName = binBean.ClassifiedName;
            if (!classifiedName.isEmpty() && !folderMap.containsKey(classifiedName)) {
                BinItem folder = new BinItem(classifiedName, true, serverRoot);
                folderMap.put(classifiedName, folder);
                serverBinItems.add(folder);
                if (isLogEnabled()) {
                    showLog("Creating folder: " + classifiedName);
                }
            } else if (classifiedName.isEmpty() && isLogEnabled()) {
                showLog("Warning: BinBean's ClassifiedName is empty, BinName=" + binBean.BinName);
            }
        }
        
        showLog("Number of folders created: " + folderMap.size());
        showLog("Adding firmware to corresponding folders...");
        
        // 然后将固件添加到相应的文件夹中
        int firmwareCount = 0;
        for (BinBean binBean : binBeans) {
            String binName = binBean.BinName;
            String classifiedName = binBean.ClassifiedName;
            
            BinItem parent = serverRoot;
            // Folder lookup is by exact ClassifiedName text, so names that differ only in case or
            // spacing become separate folders.
            if (!classifiedName.isEmpty() && folderMap.containsKey(classifiedName)) {
                parent = folderMap.get(classifiedName);
            }
            
            BinItem binItem = new BinItem(binName, false, parent);
            // Keeping the bean lets loadSelectedBinItem take BinData and BinSize from it directly,
            // without asking the server again.
            binItem.setBinBean(binBean); // 存储BinBean对象
            serverBinItems.add(binItem);
            firmwareCount++;
            if (isLogEnabled()) {
                showLog("添加固件: " + binName + " 到文件夹: " + parent.getName());
            }
        }
        
        showLog("固件添加完成，共 " + firmwareCount + " 个");
        showLog("serverBinItems列表大小: " + serverBinItems.size());
        
        // 打印所有serverBinItems的信息
        if (isLogEnabled()) {
            for (BinItem item : serverBinItems) {
                showLog("serverBinItems项: 名称=" + item.getName() + ", 是文件夹=" + item.isFolder());
            }
        }
        
        // 更新子节点映射
        buildChildItemsMap();
        
        // 确保在UI线程中更新显示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLog("Updating server firmware display...");
                // 自动切换到服务器固件显示
                showServerBinItems();
                showLog("Server firmware display updated");
            }
        });
    }
    
    private void showLocalBinItems() {
        updateDisplayBinItems(localBinItems);
    }
    
    private void showServerBinItems() {
        updateDisplayBinItems(serverBinItems);
    }
    
    /**
     * Refills displayBinItems by a depth-first walk that starts at each parentless item. Roots are
     * forced open on every call, but other folders keep their own isExpanded, which starts false.
     * For example, a fresh local tree shows the root and its manufacturer folders only.
     */
    private void updateDisplayBinItems(List<BinItem> binItems) {
        displayBinItems.clear();
        
        // 只显示根节点，然后根据展开状态递归添加子节点
        for (BinItem item : binItems) {
            if (item.getParent() == null) {
                displayBinItems.add(item);
                // 默认展开根节点
                item.setExpanded(true);
                // The walk keeps list order, so each parent's children appear in the order they
                // were added to the source list.
                addChildItemsRecursive(binItems, item);
            }
        }
        
        // A full-data notification, so every visible row is rebound, including the selection
        // highlight.
        binAdapter.notifyDataSetChanged();
        
        // 检查是否需要显示占位符
        if (displayBinItems.isEmpty()) {
            recyclerViewBinItems.setVisibility(View.GONE);
            treePlaceholder.setVisibility(View.VISIBLE);
        } else {
            recyclerViewBinItems.setVisibility(View.VISIBLE);
            treePlaceholder.setVisibility(View.GONE);
        }
    }
    
    /**
     * Each level rescans the whole source list and matches parents by identity. Collapsed folders
     * are still listed, but their children are skipped.
     */
    private void addChildItemsRecursive(List<BinItem> binItems, BinItem parent) {
        for (BinItem item : binItems) {
            if (item.getParent() == parent) {
                displayBinItems.add(item);
                // 如果文件夹是展开状态，递归添加其子节点
                if (item.isFolder() && item.isExpanded()) {
                    addChildItemsRecursive(binItems, item);
                }
            }
        }
    }
    
    /**
     * Returns early and keeps the page open when nothing usable is selected or no bytes are found;
     * otherwise it sets RESULT_OK with the bytes and finishes. The source follows the checked
     * radio button, not the list the item came from.
     */
    private void loadSelectedBinItem() {
        showLog("Starting to load selected firmware...");
        if (selectedBinItem == null || selectedBinItem.isFolder()) {
            // 如果没有选中的bin文件，提示用户
            showLog("No firmware selected or selected item is a folder");
            return;
        }
        
        showLog("Selected firmware: " + selectedBinItem.getName());
        // 加载选中的bin文件数据
        byte[] firmwareData = null;
        int firmwareSize = 0;
        
        if (radioLocal.isChecked()) {
            // 从本地加载bin文件
            showLog("Loading firmware from local...");
            // The local path is rebuilt from selectedBinItem's parent chain, and the size is the
            // length of the array read.
            firmwareData = loadLocalBinFile(selectedBinItem.getName());
            if (firmwareData != null) {
                firmwareSize = firmwareData.length;
                showLog("Setting firmware size from local file: " + firmwareSize + "bytes");
            }
        } else if (radioServer.isChecked()) {
            // 从服务器加载bin文件
            showLog("Loading firmware from server...");
            
            // 优先使用已存储的二进制数据
            BinBean binBean = selectedBinItem.getBinBean();
            if (binBean != null) {
                // 直接使用BinBean中的二进制数据
                firmwareData = binBean.BinData;
                // For server items the size comes from BinSize, not from the array length, and the
                // truncation and segment flags below follow that size.
                firmwareSize = binBean.BinSize;
                showLog("Getting firmware data from BinBean, size: " + firmwareSize + "bytes");
            } else {
                // 如果BinBean为空，使用模拟数据
                firmwareData = loadServerBinData(selectedBinItem.getName());
                showLog("Using mock data");
            }
        }
        
        // 确保有数据来加载
        if (firmwareData == null || firmwareData.length == 0) {
            // 没有数据时不返回结果，页面保持打开
            showLog("No data obtained, nothing loaded");
            return;
        }
        
        // 固件大小限制为512字节
        if (firmwareSize > 512) {
            // 截断固件数据到512字节
            firmwareData = Arrays.copyOf(firmwareData, 512);
            showLog("Firmware size exceeds 512 bytes, truncating to 512 bytes");
            firmwareSize = 512;
        }
        
        showLog("Firmware data loaded, size: " + firmwareSize + "bytes");
        
        // 创建返回结果
        Intent resultIntent = new Intent();
        resultIntent.putExtra("firmwareData", firmwareData);
        resultIntent.putExtra("firmwareSize", firmwareSize);
        
        // 设置载入哪些段位，根据固件大小决定
        if (firmwareSize > 0) {
            resultIntent.putExtra("loadA0L", true);
            showLog("Setting load A0L segment");
        }
        if (firmwareSize > 128) {
            resultIntent.putExtra("loadA0U", true);
            showLog("Setting load A0U segment");
        }
        if (firmwareSize > 256) {
            resultIntent.putExtra("loadA2L", true);
            showLog("Setting load A2L segment");
        }
        if (firmwareSize > 384) {
            resultIntent.putExtra("loadA2U", true);
            showLog("Setting load A2U segment");
        }
        
        showLog("Setting return result, closing activity...");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
    
    /**
     * Every failure path returns null. The path comes from selectedBinItem's parent chain, and the
     * file length is cast to int when sizing the buffer.
     */
    private byte[] loadLocalBinFile(String fileName) {
        // 从本地目录加载bin文件
        try {
            // 从外部存储读取固件文件
            String filePath = getLocalFirmwareFilePath(selectedBinItem);
            if (filePath != null) {
                java.io.File file = new java.io.File(filePath);
                showLog("Trying to load firmware file: " + filePath);
                showLog("File exists: " + file.exists());
                showLog("Is file: " + file.isFile());
                
                if (file.exists() && file.isFile()) {
                    byte[] data = new byte[(int) file.length()];
                    java.io.FileInputStream fis = new java.io.FileInputStream(file);
                    int bytesRead = fis.read(data);
                    fis.close();
                    showLog("Loaded firmware file from: " + filePath);
                    showLog("File size: " + file.length() + "bytes");
                    showLog("Bytes read: " + bytesRead + "bytes");
                    return data;
                } else {
                    showLog("Firmware file not found or not a file: " + filePath);
                }
            } else {
                showLog("Failed to get firmware file path");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showLog("Failed to load local firmware file: " + e.getMessage());
        }
        showLog("Load failed");
        return null;
    }
    
    private String getAssetFilePath(BinItem item) {
        // 构建文件路径
        if (item == null || item.isFolder()) {
            showLog("Invalid BinItem: null or folder");
            return null;
        }
        
        // 构建完整路径
        StringBuilder pathBuilder = new StringBuilder("LocalBin");
        List<String> pathParts = new ArrayList<>();
        
        // 从当前item开始，向上遍历到根节点
        showLog("开始构建文件路径，当前BinItem: " + item.getName());
        while (item != null && !item.getName().equals("LocalBin")) {
            showLog("添加路径段: " + item.getName());
            pathParts.add(0, item.getName());
            item = item.getParent();
            if (item != null) {
                showLog("下一个父节点: " + item.getName());
            }
        }
        
        if (item != null && item.getName().equals("LocalBin")) {
            showLog("Found LocalBin root directory, starting to build full path");
            // 构建完整路径
            for (String part : pathParts) {
                pathBuilder.append("/").append(part);
            }
            String filePath = pathBuilder.toString();
            showLog("Built full file path: " + filePath);
            return filePath;
        }
        showLog("LocalBin root directory not found");
        return null;
    }
    
    /**
     * Walks up from the file, putting each name in front of the list, until it reaches the first
     * ancestor named "LocalFirmware", then joins the names under the external files directory. For
     * example, a.bin under Ad1 under M1 gives <external>/LocalFirmware/M1/Ad1/a.bin.
     */
    private String getLocalFirmwareFilePath(BinItem item) {
        // 构建文件路径，从外部存储读取
        if (item == null || item.isFolder()) {
            showLog("Invalid BinItem: null or folder");
            return null;
        }
        
        // 构建完整路径
        StringBuilder pathBuilder = new StringBuilder();
        java.io.File externalFilesDir = getExternalFilesDir(null);
        showLog("External files dir: " + (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : "null"));
        
        // Without an external files directory no path can be built, so the caller gets null and
        // logs a load failure.
        if (externalFilesDir != null) {
            pathBuilder.append(externalFilesDir.getAbsolutePath());
            pathBuilder.append(java.io.File.separator);
            pathBuilder.append("LocalFirmware");
        } else {
            showLog("External files dir is null");
            return null;
        }
        
        List<String> pathParts = new ArrayList<>();
        
        // 从当前item开始，向上遍历到根节点
        showLog("开始构建LocalFirmware文件路径，当前BinItem: " + item.getName());
        while (item != null && !item.getName().equals("LocalFirmware")) {
            showLog("添加路径段: " + item.getName());
            pathParts.add(0, item.getName());
            item = item.getParent();
            if (item != null) {
                showLog("下一个父节点: " + item.getName());
            } else {
                showLog("Current parent is null");
            }
        }
        
        // An item with no "LocalFirmware" ancestor, such as a server entry, ends with item null
        // and returns null.
        if (item != null && item.getName().equals("LocalFirmware")) {
            showLog("Found LocalFirmware root directory, starting to build full path");
            // 构建完整路径
            for (String part : pathParts) {
                pathBuilder.append(java.io.File.separator).append(part);
            }
            String filePath = pathBuilder.toString();
            showLog("Built full LocalFirmware file path: " + filePath);
            return filePath;
        }
        showLog("LocalFirmware root directory not found, current: " + (item != null ? item.getName() : "null"));
        return null;
    }
    
    /**
     * Returns the bytes from simulateFirmwareData after encoding them with MyBase64.myEncode and
     * decoding the text again with MyBase64.myDncode.
     */
    private byte[] loadServerBinData(String fileName) {
        // 模拟从服务器加载bin数据
        // 这里仅作为示例，返回模拟数据作为后备
        byte[] mockData = simulateFirmwareData();
        
        // 将模拟数据用Base64编码然后解码，模拟从服务器获取数据的过程
        String encodedData = MyBase64.myEncode(mockData, mockData.length);
        return MyBase64.myDncode(encodedData);
    }
    
    /**
     * nextInt(512) gives 0 to 511, so adding 1 makes the size 1 to 512 bytes, which never exceeds
     * the truncation limit in loadSelectedBinItem.
     */
    private byte[] simulateFirmwareData() {
        // 返回随机大小的模拟固件数据（最多512字节）
        Random random = new Random();
        int size = random.nextInt(512) + 1; // 1-512字节
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }
    
    private void refreshBinItems() {
        // Reloads local storage and resets the server list to its root before either branch runs,
        // so the server tree shows only the root until beans arrive.
        initBinItems();
        
        if (radioServer.isChecked()) {
            // 优先使用未过期的缓存数据
            List<BinBean> cachedBinBeans = loadFirmwareCache();
            // On a cache hit the tree is rebuilt and the button re-enabled at once, and no request
            // is sent.
            if (cachedBinBeans != null) {
                binBeans.clear();
                binBeans.addAll(cachedBinBeans);
                updateServerBinItems();
                showLog("使用缓存数据，未向服务器请求");
                if (isToastEnabled()) {
                    Toast.makeText(this, "使用缓存的固件数据", Toast.LENGTH_SHORT).show();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isRefreshing = false;
                        buttonRefresh.setEnabled(true);
                        buttonRefresh.setText("刷新");
                    }
                });
                return;
            }
            
            // 无缓存时向服务器请求固件列表
            binBeans.clear();
            showLog("Starting to fetch server firmware...");
            // GetBins is called off the UI thread; only the result handling is posted back to it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showLog("Checking server connection status...");
                    final int result = socketClient.GetBins();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A positive result leaves the button disabled, because the refresh
                            // completes later in onBinFinish or onBinError.
                            if (result > 0) {
                                showLog("Firmware fetch request sent successfully");
                                if (isToastEnabled()) {
                                    Toast.makeText(BinTemplateActivity.this, getString(R.string.start_fetching_firmware), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            showLog("Failed to send firmware fetch request");
                            if (isToastEnabled()) {
                                Toast.makeText(BinTemplateActivity.this, getString(R.string.firmware_fetch_request_failed), Toast.LENGTH_SHORT).show();
                            }
                            isRefreshing = false;
                            buttonRefresh.setEnabled(true);
                            buttonRefresh.setText("刷新");
                        }
                    });
                }
            }).start();
            return;
        }
        
        // Reached when server is not checked; the local list already reloaded by initBinItems is
        // shown.
        showLog("Displaying local firmware");
        showLocalBinItems();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isRefreshing = false;
                buttonRefresh.setEnabled(true);
                buttonRefresh.setText("刷新");
            }
        });
    }
    
    // 固件树形结构项
    private static class BinItem {
        private String name;
        private boolean isFolder;
        private BinItem parent;
        private boolean isExpanded;
        private BinBean binBean; // 存储BinBean对象，包含二进制数据
        
        public BinItem(String name, boolean isFolder, BinItem parent) {
            this.name = name;
            this.isFolder = isFolder;
            this.parent = parent;
            this.isExpanded = false;
        }
        
        public String getName() {
            return name;
        }
        
        public boolean isFolder() {
            return isFolder;
        }
        
        public BinItem getParent() {
            return parent;
        }
        
        public void setParent(BinItem parent) {
            this.parent = parent;
        }
        
        public boolean isExpanded() {
            return isExpanded;
        }
        
        public void setExpanded(boolean expanded) {
            isExpanded = expanded;
        }
        
        public BinBean getBinBean() {
            return binBean;
        }
        
        public void setBinBean(BinBean binBean) {
            this.binBean = binBean;
        }
    }
    
    // RecyclerView适配器
    private class BinAdapter extends RecyclerView.Adapter<BinAdapter.BinViewHolder> {
        private List<BinItem> binItems;
        
        public BinAdapter(List<BinItem> binItems) {
            this.binItems = binItems;
        }
        
        @Override
        public BinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bin, parent, false);
            return new BinViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(BinViewHolder holder, int position) {
            BinItem item = binItems.get(position);
            holder.bind(item);
        }
        
        @Override
        public int getItemCount() {
            return binItems.size();
        }
        
        class BinViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView itemText;
            private ImageView itemIcon;
            private BinItem binItem;
            private LinearLayout itemContainer;
            private View indentView;
            
            public BinViewHolder(View itemView) {
                super(itemView);
                try {
                    itemContainer = itemView.findViewById(R.id.bin_item_container);
                    indentView = itemView.findViewById(R.id.bin_item_indent);
                    itemText = itemView.findViewById(R.id.bin_item_text);
                    itemIcon = itemView.findViewById(R.id.bin_item_icon);
                } catch (Exception e) {
                    // 如果找不到ID，使用默认的方式
                    itemContainer = null;
                    itemText = new TextView(itemView.getContext());
                    itemText.setText("控件加载失败");
                }
                // The whole row is clickable, and the click goes to this holder's onClick.
                itemView.setOnClickListener(this);
            }
            
            /**
             * Left padding grows 40 pixels per level. For example, a local file at level 3 gets 8
             * + 3 * 40 = 128 pixels. Folders show a down arrow when open and an up arrow when
             * closed.
             */
            public void bind(BinItem item) {
                binItem = item;
                if (itemText != null) {
                    itemText.setText(item.getName());
                    
                    // 设置缩进
                    int indentLevel = getIndentLevel(item);
                    if (itemText != null) {
                        itemText.setPadding(8 + indentLevel * 40, 8, 8, 8);
                    }
                    
                    // 设置背景颜色
                    if (itemContainer != null) {
                        int backgroundColor = getBackgroundColorByLevel(indentLevel);
                        itemContainer.setBackgroundResource(backgroundColor);
                    }
                    
                    // 设置图标
                    if (itemIcon != null) {
                        if (item.isFolder()) {
                            boolean isExpanded = item.isExpanded();
                            if (isExpanded) {
                                itemIcon.setImageResource(android.R.drawable.arrow_down_float);
                            } else {
                                itemIcon.setImageResource(android.R.drawable.arrow_up_float);
                            }
                            itemIcon.setVisibility(View.VISIBLE);
                        } else {
                            itemIcon.setImageResource(android.R.drawable.ic_menu_info_details);
                            itemIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    // 设置选中效果
                    if (itemContainer != null) {
                        if (item == selectedBinItem) {
                            itemContainer.setBackgroundResource(android.R.color.holo_green_light);
                        } else {
                            // 恢复层级背景颜色
                            int backgroundColor = getBackgroundColorByLevel(indentLevel);
                            itemContainer.setBackgroundResource(backgroundColor);
                        }
                    }
                }
            }
            
            @Override
            public void onClick(View v) {
                // Folder taps flip isExpanded and rebuild the display. Roots are forced open again
                // by updateDisplayBinItems, so tapping a root does not hide its children.
                if (binItem.isFolder()) {
                    // 展开/收起文件夹
                    binItem.setExpanded(!binItem.isExpanded());
                    // 更新树形结构显示
                    if (radioLocal.isChecked()) {
                        updateDisplayBinItems(localBinItems);
                    } else if (radioServer.isChecked()) {
                        updateDisplayBinItems(serverBinItems);
                    }
                } else {
                    // 选择文件
                    selectedBinItem = binItem;
                    // 更新UI
                    notifyDataSetChanged();
                }
            }
            
            /**
             * Counts ancestors: a root is 0, a manufacturer or server category 1, an adapter 2,
             * and a local file 3.
             */
            private int getIndentLevel(BinItem item) {
                int level = 0;
                BinItem parent = item.getParent();
                while (parent != null) {
                    level++;
                    parent = parent.getParent();
                }
                return level;
            }
            
            /**
             * Returns colour resource ids for setBackgroundResource; level 3 and deeper reuse the
             * level 1 colour.
             */
            private int getBackgroundColorByLevel(int level) {
                // 根据层级返回不同的背景颜色
                switch (level) {
                    case 0:
                        return android.R.color.holo_blue_dark;
                    case 1:
                        return android.R.color.holo_blue_light;
                    case 2:
                        return android.R.color.holo_blue_bright;
                    default:
                        return android.R.color.holo_blue_light;
                }
            }
        }
    }
}
