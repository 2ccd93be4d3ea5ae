/*
 * Keeps a started service running on the main thread with two Handler timers. One is a repeating
 * tick every two minutes that writes a log line when the socket client reports a connection. The
 * other is a one-shot thirty-minute timer that calls stopSelf. onCreate builds both runnables
 * before onStartCommand posts them, and each start command clears pending callbacks and reposts
 * both, so a repeated start restarts the thirty-minute countdown. onDestroy clears the running
 * flag, cancels both timers and disconnects the client if it is connected.
 */
package com.example.iichib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * 心跳服务
 * 在后台定时检查连接状态，运行30分钟后自动停止
 */
public class HeartbeatService extends Service {
    
    private static final String TAG = "HeartbeatService";
    /**
     * 120 * 1000 = 120000 ms; the first tick fires one full interval after start, not immediately.
     */
    private static final long HEARTBEAT_INTERVAL = 120 * 1000; // 2分钟心跳间隔
    /**
     * 30 * 60 * 1000 = 1800000 ms, measured from the most recent onStartCommand.
     */
    private static final long BACKGROUND_RUNNING_TIME = 30 * 60 * 1000; // 30分钟后台运行时间
    
    private SocketClient socketClient;
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;
    private Handler backgroundTimerHandler;
    private Runnable backgroundTimerRunnable;
    /**
     * Read by the heartbeat runnable before it reposts itself; clearing it in onDestroy ends the
     * repeating chain.
     */
    private boolean isRunning = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "HeartbeatService created");
        socketClient = SocketClient.getInstance();
        isRunning = true;
        
        // 初始化定时器
        initTimers();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every startService call, not only the first, so both timers are reset here each
        // time.
        Log.i(TAG, "HeartbeatService started");
        
        // 开始心跳
        startHeartbeat();
        
        // 启动后台运行计时器
        startBackgroundTimer();
        
        // 服务被系统杀死后不自动重新启动
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
    
    /**
     * 初始化定时器
     */
    private void initTimers() {
        // 后台运行计时器
        backgroundTimerHandler = new Handler(Looper.getMainLooper());
        backgroundTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // 30分钟后服务自动停止
                Log.i(TAG, "Background running time reached, stopping service");
                // stopSelf leads to onDestroy, which cancels the heartbeat and disconnects the
                // client.
                stopSelf();
            }
        };
        
        // 心跳定时器
        heartbeatHandler = new Handler(Looper.getMainLooper());
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRunning && socketClient.isConnected()) {
                    Log.d(TAG, "Heartbeat service: sending heartbeat");
                }
                
                // 重新设置定时器
                if (isRunning) {
                    // Reposting this same runnable makes the tick repeat; while isRunning stays
                    // true there is always one pending tick.
                    heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
                }
            }
        };
    }
    
    /**
     * 启动后台运行计时器
     */
    private void startBackgroundTimer() {
        // Removing first keeps at most one pending stop callback when onStartCommand runs again.
        backgroundTimerHandler.removeCallbacks(backgroundTimerRunnable);
        backgroundTimerHandler.postDelayed(backgroundTimerRunnable, BACKGROUND_RUNNING_TIME);
    }
    
    /**
     * 开始心跳
     */
    private void startHeartbeat() {
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "HeartbeatService destroyed");
        // Cleared before removing callbacks so a tick already executing does not schedule another.
        isRunning = false;
        
        // 停止定时器
        if (backgroundTimerHandler != null) {
            backgroundTimerHandler.removeCallbacks(backgroundTimerRunnable);
        }
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
        
        // 断开Socket连接
        if (socketClient != null && socketClient.isConnected()) {
            // Disconnects the client fetched in onCreate; it is skipped when the client reports no
            // connection.
            socketClient.disconnect();
        }
    }
    
    /**
     * 启动心跳服务
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HeartbeatService.class);
        context.startService(intent);
    }
    
    /**
     * 停止心跳服务
     * @param context 上下文
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, HeartbeatService.class);
        // Stopping the service runs onDestroy, which cancels both timers.
        context.stopService(intent);
    }
}
