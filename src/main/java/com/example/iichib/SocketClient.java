/*
 * Keeps one TCP connection to a server and exchanges little-endian TLV frames over it: a 2-byte
 * tag, a 2-byte payload length, and a payload that may nest sub-TLVs of the same shape. connect
 * opens the socket and starts a watchdog that ends sessions after thirty minutes. login sends the
 * credentials, reads the reply itself, starts heartbeats on success and only then starts the
 * receive thread. That thread reassembles frames and passes each one to processServerResponse,
 * which routes firmware-list and password-pack replies to parsers that report through callbacks.
 * All writes share sendLock, and repeated heartbeat failures trigger reconnect, which logs in
 * again with the saved credentials.
 */
package com.example.iichib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Socket客户端
 *
 * 线程池管理：
 *    - 提供shutdown()方法，优雅关闭线程池
 */
public class SocketClient {
    private static final String TAG = "SocketClient";
    /**
     * Created lazily by getInstance. All connection, thread and parse state below lives on this
     * one object, so every caller shares one socket and one set of callbacks.
     */
    private static SocketClient instance;

    // 共享线程池
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * Replaced by each connect. The receive, heartbeat and watchdog threads read this field rather
     * than a captured copy, so after a reconnect they act on the new socket.
     */
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Saved by connect so that reconnect can dial the same endpoint. isConnected also reports
     * false while this is null or empty, or while port is not positive.
     */
    private String serverAddress;
    private int port;

    // 连接超时时间（毫秒）
    private static final int CONNECT_TIMEOUT = 5000;

    // 心跳相关字段
    private Thread heartbeatThread;
    /**
     * Loop flag for the heartbeat thread. It is volatile so the loop sees stopHeartbeat clearing
     * it from another thread.
     */
    private volatile boolean isHeartbeatRunning = false;

    // 断线重连相关字段
    private long lastReconnectTime = 0;

    /**
     * Heartbeat spacing in milliseconds. Each success raises the interval by 5000 toward DEFAULT;
     * repeated failures lower it by 5000 toward MIN.
     */
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 30000;
    private static final int MIN_HEARTBEAT_INTERVAL = 10000;
    private static final int HEARTBEAT_TIMEOUT = 10000;
    /**
     * This is an instance field, so an interval the heartbeat thread has already adjusted carries
     * over when startHeartbeat replaces that thread.
     */
    private int currentHeartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    // 连接时长限制（防止长时间无用连接占用资源）
    private static final long MAX_CONNECTION_DURATION = 1800000; // 最大连接时间：30分钟

    /**
     * The heartbeat thread reads this on every failure. Clearing it through setShouldAutoReconnect
     * stops automatic reconnect attempts but leaves heartbeats running.
     */
    private volatile boolean shouldAutoReconnect = true;

    /**
     * Set by connect. Every five seconds the watchdog compares the current time against it and
     * disconnects once more than MAX_CONNECTION_DURATION (1,800,000 ms) has passed.
     */
    private long connectionStartTime = 0;
    // 登录相关字段
    private long userId;
    /**
     * userId, userName and password are stored by login only after its socket check passes;
     * reconnect replays them to log in again.
     */
    private String userName;
    private String password;

    // 接收线程相关字段
    private Thread receiveThread;
    /**
     * Loop flag for the receive thread. stopReceiveThread clears it before the socket is closed,
     * so the thread's IOException handler can tell a deliberate shutdown from a broken connection.
     */
    private volatile boolean isReceiveThreadRunning = false;
    /**
     * Holds bytes that have been read but not yet consumed; compaction keeps the next frame's
     * header at index 0. Its 10240-byte size matches the largest frame the receive loop accepts.
     */
    private byte[] receiveBuffer = new byte[10240]; // 10KB接收缓冲区，可容纳允许的最大数据包
    /**
     * Scratch space used to move the leftover bytes of the next frame back to the start of
     * receiveBuffer after a frame is consumed.
     */
    private byte[] tempBuffer = new byte[10240];     // 10KB临时缓冲区
    /**
     * Number of valid bytes at the start of receiveBuffer, which is also the offset where the next
     * read writes.
     */
    private int receivePosition = 0;                // 当前接收位置

    // 通信线程相关字段（统一管理发送和接收）
    private Thread communicationThread;
    /**
     * Loop flag for the watchdog thread that connect starts. disconnect clears it before anything
     * else.
     */
    private volatile boolean isCommunicationRunning = false;

    // 断线重连相关字段
    private Object reconnectLock = new Object(); // 防止并发重连

    // 密码包相关常量
    public static final int iConstTimerRecivePwdpack = 103;

    // 定时器相关
    private Timer passwordPackTimer;
    /**
     * Set by startPasswordPackTimer. The timer task fails the request once more than
     * PASSWORD_PACK_TIMEOUT ms have passed since this moment.
     */
    private long passwordPackStartTime = 0;
    private static final long PASSWORD_PACK_TIMEOUT = 30000; // 30秒超时

    // 密码包数据
    private ArrayList<String> passwordPackList = new ArrayList<>();
    /**
     * Receives the password list when the finish sub-tag arrives, or an error message on timeout
     * or parse failure. These calls come from the receive thread or the Timer thread, never from
     * the requesting thread.
     */
    private PasswordPackCallback passwordPackCallback;
    private static final long BIN_RECEIVE_TIMEOUT = 60000; // 60秒超时
    /**
     * GetBins clears this list, and each committed firmware record is appended to it. Both changes
     * happen inside synchronized(this).
     */
    private ArrayList<BinBean> binList = new ArrayList<>();
    /**
     * GetBins sets this flag, and it is cleared when a finish or error sub-tag arrives. It is
     * written only under synchronized(this).
     */
    private boolean isBinReceiving = false;
    private long binReceiveStartTime = 0;


    // 固件解析状态独立缓冲区字段
    private int binFieldIndex = 0;
    /**
     * These fields build one firmware record across successive 0x0601 sub-TLVs, which may span
     * several frames, because SocketTLVGetBins keeps no local state between calls. binFieldIndex
     * chooses which field the next sub-TLV fills, and GetBins resets all of them.
     */
    private int binId = 0;
    private long binCreateTime = 0L;
    private long binUserId = 0L;
    private String binName = "";
    private String binFilePath = "";
    private int binDeviceType = 0;
    private int binSize = 0;
    private int binType = 0;
    private int binVersion = 0;
    /**
     * Each record's binary field gets a fresh 512-byte array here, so a committed BinBean keeps
     * its own array after the parser moves on.
     */
    private byte[] binData = new byte[0];
    private int binStatus = 0;
    private long binUpdateTime = 0L;
    private long binDeleteTime = 0L;
    private int binIsDeleted = 0;
    private String binClassifiedName = "";
    /**
     * Decimal text of binDeviceType, set together with it when field 2 is parsed.
     */
    private String binDevice_type = "";

    // 密码包错误信息
    private String passwordPackError = "";

    // 发送数据同步锁，防止TCP数据乱序
    private final Object sendLock = new Object();

    // 缓冲区和各种常量
    private static final int constIFileMaxLen = 1024*1024*4; /**< 最大文件字节数 */
    private static final int iConstReviceBufferSize = 1024*8; /**< 接收缓冲区大小 */
    /**
     * Width of the fixed ID-and-name block in the login request: 8 bytes of user ID followed by up
     * to 24 name bytes. One terminating zero byte follows outside these 32.
     */
    private static final int iConstDeviceIdLen = 32;

	/**
	 * Permission levels as carried in the login reply. parseLoginResponse treats level 0 as not
	 * yet activated and refuses the login.
	 */
	public static final int iConstPermissions_0_NotActive = 0;/**< 用户未激活 */
	public static final int iConstPermissions_1_Level = 1;/**< 用户权限1级 */
	public static final int iConstPermissions_2_Level =	2;/**< 用户权限2级 */
	public static final int iConstPermissions_3_Level = 3;/**< 用户权限3级 */
	public static final int iConstPermissions_4_Level =	4;/**< 用户权限4级 */
	public static final int iConstPermissions_5_Admin =	5;/**< 用户权限管理员 */
	public static final int iConstPermissions_6_Stop = 6;/**< 权限禁止 */

    /**
     * 密码包回调接口
     */
    public interface PasswordPackCallback {
        /**
         * Called on the receive thread with the client's own list, which the next
         * startPasswordPackTimer clears.
         */
        void onPasswordReceived(ArrayList<String> passwordList);
        /**
         * Called with a message when the 30-second timer expires or a password-pack frame fails to
         * parse. It runs on the Timer thread or the receive thread.
         */
        void onPasswordError(String error);
    }

    // TLV标签定义
	private static final short	wConstTLVLogin=0x0100;		 /**<传输Socket连接协议头。*/
	/**
	 * Login request layout: a 0x0100 frame holding a 0x0101 sub-TLV with the ID and name, then a
	 * 0x0102 sub-TLV with the zero-terminated password. login shows the byte counts.
	 */
	private static final short	wConstTLVLoginSubDevId=0x0101;		 /**<传输登录用户ID。*/
	private static final short	wConstTLVLoginSubPass=0x0102; 		 /**<传输登录用户密码。*/
	private static final short	wConstTLVLoginSubUserName=0x0103;		 /**<传输登录用户名字。*/
	/**
	 * The login reply is a 0x0200 frame. Its first sub-TLV value is one of the 0x02xx states
	 * below, read with getIntFromBytes.
	 */
	private static final short	wConstTLVLoginReturn=0x0200;		 /**< 返回用户登录状态，验证码等其他辅助信息  */
	public static final int wConstTLVLoginReturn_Success=0x0201;		 /**<登录成功。*/
	public static final int wConstTLVLoginReturn_PassError=0x0202;		 /**<密码错误。*/
	public static final int wConstTLVLoginReturn_UserNotExist=0x0203; 		 /**<用户不存在*/
	public static final int wConstTLVLoginReturn_NotActive=0x0204;		 /**<用户未激活，需要验证码。*/
	public static final int wConstTLVLoginReturn_Stop=0x0205; /**<用户禁止登录*/
	public static final int wConstTLVLoginReturn_SqlError=0x0206;		 /**<其他错误。*/
	public static final int wConstTLVLoginReturn_Unkonw=0x0207;		 /**<未定义错误。*/
	public static final int wConstTLVLoginReturn_OffLine=0x0208;		 /**<用户被其他设备登录强制下线。*/
	private static final short	wConstTLVRenameConfigs=0x0F00;		 /**< 修改资源数据。*/
	private static final short	wConstTLVReturnRenameConfigs=0x1000;		 /**< 修改资源数据状态。*/
	private static final short	wConstTLVReturnRenameConfigs_OK=0x1001;		 /**< 修改资源数据成功。*/
	private static final short	wConstTLVReturnRenameConfigs_Error=0x1002;		 /**< 修改资源数据错误。*/
	private static final short	wConstTLVReturnRenameConfigs_Exist=0x1003; 		 /**<  修改资源时，资源名已存在*/
	private static final short	wConstTLVReturnRenameConfigs_ErrorSql=0x1004;		 /**< 修改资源数据SQL服务错误。*/
	private static final short wConstTLVAddConfigs=0x0700;		 /**< 增加资源数据。*/
	private static final short wConstTLVReturnAddConfigs=0x0800;		 /**< 增加资源数据状态。*/
	private static final short wConstTLVReturnAddConfigs_OK=0x0801;		 /**< 增加资源数据成功。*/
	private static final short wConstTLVReturnAddConfigs_Error=0x0802;		 /**< 增加资源时出错。*/
	private static final short wConstTLVReturnAddConfigs_Exist=0x0803; 		 /**<  添加资源时，资源名已存在*/
	private static final short wConstTLVReturnAddConfigs_ErrorSql=0x0804;		 /**< 增加资源数据SQL服务错误。*/
	private static final short wConstTLVGetConfigs=0x0300;		 /**< 获取资源数据。*/
	private static final short wConstTLVReturnGetConfigs=0x0400;		 /**< 获取资源数据状态。*/
	private static final short wConstTLVReturnGetConfigs_Running=0x0401;		 /**<获取资源数据运行中。*/
	private static final short wConstTLVReturnGetConfigs_Finish=0x0402;		 /**< 获取资源数据库完成。*/
	private static final short wConstTLVReturnGetConfigs_Error=0x0403;		 /**< 获取资源数据出错。*/
	private static final short wConstTLVReturnGetConfigs_ErrorSql=0x0404;//SQL错误
	private static final short wConstTLVDelConfigs=0x0900;		 /**< 删除数据库*/
	private static final short wConstTLVReturnDelConfigs=0x0A00;		 /**< 删除数据库状态。*/
	private static final short wConstTLVReturnDelConfigs_OK=0x0A01;		 /**< 删除数据库成功。*/
	private static final short wConstTLVReturnDelConfigs_Error=0x0A02;		 /**< 删除数据库时出错。*/
	private static final short wConstTLVReturnDelConfigs_Exist=0x0A03; 		 /**<  删除资源时，资源名不存在*/
	private static final short wConstTLVReturnDelConfigs_ErrorSql=0x0A04;		 /**< SQL数据错误*/
	private static final short wConstTLVUpdateConfigs=0x1100;		 /**< 更新资源数据。*/
	private static final short wConstTLVReturnUpdateConfigs=0x1200;		 /**< 更新资源数据状态。*/
	private static final short wConstTLVReturnUpdateConfigs_OK=0x1201;		 /**< 更新资源数据成功。*/
	private static final short wConstTLVReturnUpdateConfigs_Error=0x1202;		 /**< 更新资源时出错。*/
	private static final short wConstTLVReturnUpdateConfigs_Exist=0x1203; 		 /**<  更新资源时，资源名已存在*/
	private static final short wConstTLVReturnUpdateConfigs_ErrorSql=0x1204;		 /**< 更新资源数据SQL服务错误。*/
	/**
	 * Heartbeat frames carry this tag with a zero-length payload, four bytes in total.
	 */
	private static final short wConstTLVHeartbeat=0x0800;		 /**< 心跳包。*/
	/**
	 * Password-pack request tag. GetPasswordPack sends it with four zero payload bytes. The reply
	 * arrives as a 0x2900 frame whose 0x2901 sub-TLVs carry a length and the text, and whose
	 * 0x2902 sub-TLV marks completion.
	 */
	private static final short wConstTLVCallGetPasswordTxts=0x2800;		 /**<  获取密码包*/
	private static final short wConstTLVReturnPwdpack=0x2900;		 /**<  返回密码包状态*/
	private static final short wConstTLVReturnPwdpack_Running=0x2901;		 /**<  返回密码包运行中*/
	private static final short wConstTLVReturnPwdpack_Finish=0x2902;		 /**<  返回密码包完成*/
	private static final short wConstTLVReturnPwdpack_Error=0x2903;	 /**<  返回密码包错误*/
	private static final short wConstTLVAddBins=0x1300;		 /**<  添加固件数据包*/
	private static final short wConstTLVReturnAddBin=0x1400;		 /**<  返回添加固件状态*/
	private static final short wConstTLVReturnAddBin_OK=0x1401;		 /**<  返回添加固件成功*/
	private static final short wConstTLVReturnAddBin_Error=0x1402;		 /**<  返回添加固件失败*/
	private static final short wConstTLVReturnAddBin_Exist=0x1403;	 /**<  添加固件时，资源名已存在*/
	private static final short wConstTLVReturnAddBin_ErrorSql=0x1404;	 /**<  添加固件时，SQL服务错误*/
	private static final short wConstTLVDelBins=0x1500;		 /**<  删除固件*/
	private static final short wConstTLVReturnDelBins=0x1600;		 /**<  返回删除固件状态*/
	private static final short wConstTLVReturnDelBins_OK=0x1601;		 /**<  返回删除固件成功*/
	private static final short wConstTLVReturnDelBins_Error=0x1602;		 /**<  返回删除固件失败*/
	private static final short wConstTLVReturnDelBins_Exist=0x1603;	 /**<  删除固件失败，固件不存在*/
	private static final short wConstTLVReturnDelBins_ErrorSql=0x1604;	 /**<  SQL服务错误*/
	/**
	 * Firmware-list request tag. The reply is a 0x0600 frame whose 0x0601 sub-TLVs each carry one
	 * record field in a fixed order, followed by a 0x0602 finish sub-TLV or a 0x0603/0x0604 error
	 * sub-TLV.
	 */
	private static final short wConstTLVGetBins=0x0500;		 /**<  获取固件*/
	private static final short wConstTLVReturnGetBins=0x0600;		 /**<  返回获取固件状态*/
	private static final short wConstTLVReturnGetBins_Running=0x0601;		 /**< 获取固件数据运行中。*/
	private static final short wConstTLVReturnGetBins_Finish=0x0602;		 /**< 获取固件数据库完成。*/
	private static final short	wConstTLVReturnGetBins_Error=0x0603;		 /**< 获取固件数据出错。*/
	private static final short	wConstTLVReturnGetBins_ErrorSql=0x0604;	 /**< 获取固件SQL服务错误*/
	private static final short	wConstTLVRenameClassFieldNameConfigs=0x0D00;		 /**< 发送修改分类字段名。*/
	private static final short	wConstTLVReturnRenameClassFieldNameConfigs=0x0E00;  /**< 返回修改分类字段名状态。*/
	private static final short	wConstTLVReturnRenameClassFieldNameConfigs_OK=0x0E01;		 /**< 修改分类字段名成功。*/
	private static final short	wConstTLVReturnRenameClassFieldNameConfigs_Error=0x0E02;		 /**< 修改分类字段名失败。*/
	private static final short	wConstTLVReturnRenameClassFieldNameConfigs_Exist=0x0E03;  /**< 修改分类字段名称，新名字已存在。*/
	private static final short	wConstTLVReturnRenameClassFieldNameConfigs_ErrorSql=0x0E04;  /**<修改分类字段名称SQL服务错误。*/
	private static final short	wConstTLVDelClassFieldNameConfigs=0x0B00;		 /**< 删除分类字段名。*/
	private static final short	wConstTLVReturnDelClassFieldNameConfigs=0x0C00;  /**< 返回删除分类字段名数据包状态。*/
	private static final short	wConstTLVReturnDelClassFieldNameConfigs_OK=0x0C01;		 /**< 删除分类字段名数据包成功。*/
	private static final short	wConstTLVReturnDelClassFieldNameConfigs_Error=0x0C02;		 /**< 删除分类字段名数据包失败。*/
	private static final short	wConstTLVReturnDelClassFieldNameConfigs_Exist=0x0C03;  /**< 删除分类字段名称，新名字不存在。*/
	private static final short	wConstTLVReturnDelClassFieldNameConfigs_ErrorSql=0x0C04;  /**<删除分类字段名称SQL服务错误。*/
	private static final short	wConstTLVRenameClassFieldNameBins=0x1900;		 /**< 发送修改分类字段名。*/
	private static final short	wConstTLVReturnRenameClassFieldNameBins=0x1A00;  /**< 返回修改分类字段名状态。*/
	private static final short	wConstTLVReturnRenameClassFieldNameBins_OK=0x1A01;		 /**< 修改分类字段名成功。*/
	private static final short	wConstTLVReturnRenameClassFieldNameBins_Error=0x1A02;		 /**< 修改分类字段名失败。*/
	private static final short	wConstTLVDelClassFieldNameBins=0x1700;		 /**< 删除分类字段名。*/
	private static final short	wConstTLVReturnDelClassFieldNameBins=0x1800;  /**< 返回删除分类字段名数据包状态。*/
	private static final short	wConstTLVReturnDelClassFieldNameBins_OK=0x1801;		 /**< 删除分类字段名数据包成功。*/
	private static final short	wConstTLVReturnDelClassFieldNameBins_Error=0x1802;		 /**< 删除分类字段名数据包失败。*/
	private static final short	wConstTLVReturnDelClassFieldNameBins_Exist=0x1803;  /**< 删除分类字段名称，新名字不存在。*/
	private static final short	wConstTLVReturnDelClassFieldNameBins_ErrorSql=0x1804;  /**<删除分类字段名称SQL服务错误。*/

    /**
     * Private, so getInstance is the only way to obtain a client.
     */
    private SocketClient() {
        // 私有构造函数
    }

    /**
     * 获取SocketClient单例实例
     * 用于与服务器建立连接、发送数据、接收回调等
     * 使用单例模式管理SocketClient实例，确保全局唯一连接，避免资源浪费
     */
    public static synchronized SocketClient getInstance() {
        // getInstance is synchronized, so two threads calling at the same moment cannot both see
        // null and build two clients.
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    /**
     * 连接到服务器
     * @param serverAddress 服务器地址
     * @param port 端口号
     * @return 连接是否成功
     */
    public boolean connect(String serverAddress, int port) {
        // Tears down any previous session, opens a new socket with a 5000 ms connect timeout,
        // caches its streams and starts the watchdog thread. It does not start the receive thread
        // or heartbeats; login starts those. Returns false on an unknown host or any IOException,
        // and the finally block disconnects whenever the client is not connected afterwards, so no
        // half-opened socket is left behind.
        AppUtils.logInfo(TAG, "Connecting to server: " + serverAddress + ":" + port);

        // 确保之前的连接已完全断开
        disconnect();

        try {
            // 保存连接信息用于重连
            this.serverAddress = serverAddress;
            // Stored before the socket opens, so even a failed attempt leaves behind the address
            // and port that reconnect will use.
            this.port = port;

            socket = new Socket();
            // Blocks for at most CONNECT_TIMEOUT (5000 ms). A timeout raises
            // SocketTimeoutException, an IOException, which lands in the second catch.
            socket.connect(new InetSocketAddress(serverAddress, port), CONNECT_TIMEOUT);

            // 强化Socket设置
            socket.setTcpNoDelay(true);                    // 禁用Nagle算法，减少延迟
            // Zero means reads block without limit. login raises the timeout to 5000 ms for its
            // reply, and the receive thread sets 2000 ms before each read.
            socket.setSoTimeout(0);                    // 读取不超时
            socket.setSendBufferSize(8192);                // 设置发送缓冲区大小

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // 记录连接建立时间，用于控制最大连接时长
            connectionStartTime = System.currentTimeMillis();

            AppUtils.logInfo(TAG, "Connected to server: " + serverAddress + ":" + port);

            // 验证Socket设置
            AppUtils.logInfo(TAG, "Socket options: TcpNoDelay=" + socket.getTcpNoDelay() + ", SoTimeout=" + socket.getSoTimeout());
            AppUtils.logInfo(TAG, "Socket buffer settings: SendBufferSize=" + socket.getSendBufferSize() + ", ReceiveBufferSize=" + socket.getReceiveBufferSize());
            // The watchdog only tracks connection time and stops the heartbeat and receive threads
            // when it exits. Incoming data is read only after login starts the receive thread.
            startCommunicationThread();  // 启动通信线程管理接收和发送
            return true;
        } catch (UnknownHostException e) {
            AppUtils.logError(TAG, "Unknown host: " + serverAddress, e);
            return false;
        } catch (IOException e) {
            AppUtils.logError(TAG, "Connection failed to " + serverAddress + ":" + port, e);
            return false;
        } finally {
            // Runs after success as well. Because isConnected checks the socket and both streams,
            // a failure after the socket opened, such as while getting a stream, triggers a full
            // cleanup.
            if (!isConnected()) {
                disconnect();
            }
        }
    }

    /**
     * 启动通信线程
     * 通信线程负责管理连接状态和最大连接时长
     */
    private void startCommunicationThread() {
        // 如果通信线程已经在运行，不需要重复启动
        if (isCommunicationRunning && communicationThread != null && communicationThread.isAlive()) {
            return;
        }

        // 创建并启动通信线程
        isCommunicationRunning = true;
        // A live watchdog is left as it is. Otherwise a new one polls every five seconds: it
        // records changes in connection state and, while the client stays connected, disconnects
        // once the session passes 30 minutes. When its loop ends, through that limit or an
        // interrupt from stopCommunicationThread, it stops the heartbeat and receive threads.
        communicationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Seeds the comparison so that the first pass checks the duration only if the
                // state has not changed since the thread started.
                boolean lastConnectionState = isConnected();

                while (isCommunicationRunning) {
                    try {
                        // 1. 检查连接状态
                        boolean currentConnectionState = isConnected();

                        // 2. 连接状态变化时更新记录，否则检查连接时长
                        if (currentConnectionState != lastConnectionState) {
                            // 记录新的连接状态
                            lastConnectionState = currentConnectionState;
                        } else if (currentConnectionState) { // 连接正常，检查连接时长
                            long currentTime = System.currentTimeMillis();
                            // Example: connected at time t and checked at t + 1,800,005 ms gives
                            // 1,800,005 > 1,800,000, so the session is closed on that pass. With
                            // five-second polling, the close can come up to about five seconds
                            // after the limit.
                            long connectionDuration = currentTime - connectionStartTime;

                            // 如果连接时长超过最大限制，自动断开
                            if (connectionDuration > MAX_CONNECTION_DURATION) {
                                AppUtils.logInfo(TAG, "Connection duration exceeded 30 minutes, disconnecting");
                                // 断开连接
                                disconnect();
                                // 跳出循环
                                break;
                            }
                        }

                        // 3. 每5秒检查一次连接状态，避免频繁检查
                        Thread.sleep(5000);

                    } catch (InterruptedException e) {
                        // stopCommunicationThread interrupts the sleep. Leaving the loop then runs
                        // the heartbeat and receive shutdown below.
                        break;
                    } catch (Exception e){
                        // Any other exception goes straight to the next pass of the loop.
                        continue;
                    }
                }

                // 停止心跳和接收线程
                stopHeartbeat();
                // Each stop clears its flag, interrupts its thread and waits up to one second for
                // it.
                stopReceiveThread();
            }
        });

        // 设置为普通优先级
        communicationThread.setPriority(Thread.NORM_PRIORITY);

        // 启动通信线程
        communicationThread.start();
    }

    /**
     * 启动接收监听线程
     * 支持断线重连机制，确保接收线程在重连后能正常工作
     */
    private void startReceiveThread() {
        // 如果线程已经在运行，不需要重复启动
        if (isReceiveThreadRunning && receiveThread != null && receiveThread.isAlive()) {
            // A second call while the thread is alive is ignored, so a login after reconnecting
            // does not start a second reader on the same buffer.
            return;
        }

        // 设置接收线程运行标志
        isReceiveThreadRunning = true;

        // 创建接收线程
        receiveThread = new Thread(new Runnable() {
            // Each read appends to receiveBuffer. Complete frames are then cut from its front one
            // at a time and passed to processServerResponse, while a partial frame stays until
            // more bytes arrive. While the client is not connected, the loop sleeps a second at a
            // time instead of reading.
            @Override
            public void run() {
                // 初始化接收位置
                receivePosition = 0;

                // 接收缓冲区已经在字段中定义和初始化，这里不需要重新创建

                // 接收线程的内部循环，读取超时或出错后继续接收，不退出
                // 优势：避免重复创建和销毁线程的开销，提高大数据接收效率
                while (isReceiveThreadRunning) {
                    // 检查连接状态
                    if (!isConnected()) {
                        try {
                            // 连接断开，暂停接收1秒后继续检查
                                Thread.sleep(1000);
                                continue;
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }

                    // The 2000 ms timeout turns a silent connection into a SocketTimeoutException
                    // every two seconds, which lets the loop recheck isReceiveThreadRunning and
                    // the connection.
                    try {
                        // 设置超时时间为2秒，避免大数据接收时的超时问题
                        socket.setSoTimeout(2000);

                        // 计算剩余空间，避免缓冲区溢出
                        int remainingSpace = receiveBuffer.length - receivePosition;
                        // remainingSpace is normally positive, because any frame over 10240 bytes
                        // clears the buffer. The full-buffer branch restarts at index 0 and
                        // discards what was held.
                        int readSize = remainingSpace > 0 ? remainingSpace : receiveBuffer.length;

                        // 缓冲区已满时从头开始接收
                        if (remainingSpace <= 0) {
                            receivePosition = 0;
                        }

                        // 接收数据到缓冲区
                        int bytesRead = inputStream.read(receiveBuffer, receivePosition, readSize);

                        if (bytesRead > 0) {
                            // 记录接收到的数据信息
                            String receivedHex = bytesToHex(receiveBuffer, receivePosition, bytesRead);
                            String dataInfo = bytesRead == 1 ? "Single byte: 0x" + Integer.toHexString(receiveBuffer[receivePosition] & 0xFF) : bytesRead + " bytes";

                            // 打印接收到的原始数据到日志
                            sendLogCallback("收到服务器数据: " + bytesRead + "" + receivedHex + "\n" + dataInfo);
                            // 更新接收位置
                            receivePosition += bytesRead;

                            // 处理缓冲区中的完整TLV数据包
                            while (receivePosition >= 4) { // 至少需要4字节的标签和长度信息
                                // 解析TLV标签和长度 - 直接使用缓冲区数据
                                byte tag1 = receiveBuffer[0];
                                byte tag2 = receiveBuffer[1];
                                // The length is little-endian in bytes 2 and 3. Example: the
                                // header 00 06 10 00 gives tag 0x0600 and dataLength 0x0010 = 16,
                                // so packetLength is 20 and the frame is complete once
                                // receivePosition reaches 20.
                                int dataLength = (receiveBuffer[2] & 0xFF) | ((receiveBuffer[3] & 0xFF) << 8);
                                int packetLength = dataLength + 4; // 总包长度 = 数据长度 + 4字节头部

                                // 验证数据包长度的有效性，只有4字节头部的数据包(如心跳)也是完整的包
                                if (packetLength > 10240) {
                                    // 数据包长度过大，清空缓冲区并继续
                                    receivePosition = 0;
                                    // A declared length above 10236 cannot fit in receiveBuffer,
                                    // so everything held is dropped and framing restarts with the
                                    // next read.
                                    break;
                                }

                                // 检查是否有完整的数据包
                                if (receivePosition >= packetLength) {
                                    // 创建完整的数据包
                                    byte[] completePacket = new byte[packetLength];
                                    // This copy is handed off so that the buffer can be compacted.
                                    // processServerResponse copies it again before parsing.
                                    System.arraycopy(receiveBuffer, 0, completePacket, 0, packetLength);

                                    // 统一使用processServerResponse处理所有接收数据，根据TLV标签解析
                                    processServerResponse(completePacket, packetLength);

                                    // 从缓冲区移除已处理的数据
                                    if (receivePosition > packetLength) {
                                        // 保留未处理的数据到临时缓冲区
                                        int remaining = receivePosition - packetLength;
                                        // Leftover bytes go through tempBuffer back to index 0, so
                                        // the next header sits at receiveBuffer[0]. Example: with
                                        // 30 bytes held and a 20-byte frame consumed, the
                                        // remaining 10 bytes move to indexes 0 to 9 and the inner
                                        // loop tries to parse them.
                                        System.arraycopy(receiveBuffer, packetLength, tempBuffer, 0, remaining);
                                        System.arraycopy(tempBuffer, 0, receiveBuffer, 0, remaining);
                                        receivePosition = remaining;
                                    } else {
                                        // 所有数据都已处理完毕，清空缓冲区
                                        receivePosition = 0;
                                        // Exactly one frame was held and consumed, so nothing
                                        // remains and the loop waits for the next read.
                                        break;
                                    }
                                } else {
                                    // 数据不完整，等待更多数据
                                    break;
                                }
                            }
                        } else if (bytesRead == -1) {
                            // 服务器已关闭连接：关闭socket使isConnected()返回false，心跳据此重连，退出线程
                            socket.close();
                            // End of stream. Closing the socket makes isConnected false, so
                            // heartbeat sends fail and, with auto-reconnect on, the heartbeat
                            // thread reconnects. The new login then starts a fresh receive thread,
                            // because this one has exited.
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        // 读取超时时继续接收
                        continue;
                    } catch (IOException e) {
                        // 连接出错(如被对端重置)：关闭socket，之后每秒检查一次连接而不再空转，心跳据此重连。
                        // disconnect()关闭socket引起的异常不算：那时本线程已停止，socket可能已被新连接替换
                        if (isReceiveThreadRunning) {
                            // The socket is closed only while this thread is still meant to run.
                            // After that, isConnected is false and the loop falls into its
                            // one-second wait instead of failing on every read.
                            try {
                                socket.close();
                            } catch (IOException closeError) {
                                // 忽略关闭时的异常
                            }
                        }
                    } catch (Exception e) {
                        // 处理异常时继续接收
                        continue;
                    }
                }
            }
        });

        // 启动接收线程
        receiveThread.start();
    }

    /**
     * 停止接收监听线程
     * 通常在服务器断开连接或上层处理完成后调用
     */
    private void stopReceiveThread() {
        // Clearing the flag before the interrupt lets the loop exit at its next check. join waits
        // at most 1000 ms, because a blocked socket read returns only on its 2-second timeout or
        // when disconnect closes the socket.
        isReceiveThreadRunning = false;
        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                receiveThread.join(1000);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }
        }
    }

    /**
     * 停止通信线程
     * 用于清理资源和关闭连接
     */
    private void stopCommunicationThread() {
        // The watchdog sleeps in five-second steps, so the interrupt, not the flag alone, makes it
        // stop promptly. join waits at most 2000 ms.
        isCommunicationRunning = false;
        if (communicationThread != null) {
            communicationThread.interrupt();
            try {
                communicationThread.join(2000);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }
        }
    }

    /**
     * 设置密码包回调
     */
    public void setPasswordPackCallback(PasswordPackCallback callback) {
        this.passwordPackCallback = callback;
    }

    /**
     * 固件数据回调接口
     */
    public interface BinCallback {
        /**
         * onBinReceived fires once per committed record and onBinFinish after the finish sub-tag;
         * both run on the receive thread. onBinError reports request failures on the caller's
         * thread and parse or server errors on the receive thread.
         */
        void onBinReceived(BinBean bin);
        void onBinFinish();
        void onBinError(String error);
    }
    private BinCallback binCallback;

    /**
     * 日志回调接口
     */
    public interface LogCallback {
        /**
         * Receives progress and raw-frame messages, mostly from the receive thread.
         * sendLogCallback swallows any exception this throws.
         */
        void onLogReceived(String logMessage);
    }
    private LogCallback logCallback;

    /**
     * 设置二进制文件回调
     */
    public void setBinCallback(BinCallback callback) {
        this.binCallback = callback;
    }

    /**
     * 设置日志回调
     */
    public void setLogCallback(LogCallback callback) {
        this.logCallback = callback;
    }

    /**
     * 断开与服务器的连接
     */
    public void disconnect() {
        // Order matters here. The watchdog is stopped first so it cannot start a second teardown.
        // The receive thread's flag is cleared before the socket is closed, so its IOException
        // handler leaves the socket alone.
        try {
            // 停止通信线程
            stopCommunicationThread();

            // 停止并清理所有线程和定时器
            stopHeartbeat();
            stopReceiveThread();
            // This also ends any pending password-pack wait, so no timeout error is reported for a
            // request made on the old connection.
            stopPasswordPackTimer();

            // 关闭所有资源
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // 忽略关闭时的异常
        }
    }

    /**
     * 设置是否启用自动重连功能
     * 此方法用于手动控制断线重连机制，当用户手动断开连接时，可以禁用自动重连
     * @param shouldReconnect 是否启用自动重连（true启用，false禁用）
     */
    public void setShouldAutoReconnect(boolean shouldReconnect) {
        // Only the heartbeat thread reads this flag; reconnect can still be called directly.
        this.shouldAutoReconnect = shouldReconnect;
    }

    /**
     * 释放线程池资源
     */
    public static void shutdown() {
        // The pool is static and shared by the whole process, so once this runs it cannot be
        // restarted. The method waits up to five seconds for running tasks and then interrupts
        // them. If the calling thread is interrupted while waiting, it forces the shutdown and
        // restores the interrupt flag.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 检查是否已连接到服务器
     *  此方法检查TCP连接是否可用，但不保证用户是否已登录
     * @return 是否已连接
     */
    public boolean isConnected() {
        // Synchronized on the client so that the socket and stream fields are read as one set. It
        // returns true only when an address and a positive port were saved, the socket exists and
        // is open in both directions, and both streams were obtained. It does not prove the peer
        // is still reachable, which is why end-of-stream and read errors close the socket.
        synchronized (this) {
            // 检查基本连接参数
            if (serverAddress == null || serverAddress.isEmpty() || port <= 0) {
                return false;
            }

            // 检查Socket对象是否为空
            if (socket == null) {
                return false;
            }

            // 检查Socket是否已打开
            boolean socketOpen = !socket.isClosed();

            // 检查Socket输入流是否可读
            boolean socketInputOpen = !socket.isInputShutdown();

            // 检查Socket输出流是否可写
            boolean socketOutputOpen = !socket.isOutputShutdown();

            // 检查关键流对象
            boolean streamsValid = (outputStream != null) && (inputStream != null);

            // 所有条件都必须满足
            boolean connected = socketOpen && socketInputOpen && socketOutputOpen && streamsValid;

            // 额外检查：尝试获取远程地址
            if (connected) {
                try {
                    socket.getRemoteSocketAddress();
                } catch (Exception e) {
                    return false;
                }
            }

            return connected;
        }
    }

    /**
     * 检查是否已启动心跳检测
     * @return 心跳保活状态
     */
    public boolean isHeartbeatRunning() {
        return isHeartbeatRunning;
    }

    /**
     * 断线重连方法
     * @return 是否重连成功
     */
    public boolean reconnect() {
        // 使用同步锁防止并发重连
        synchronized (reconnectLock) {
            // 检查是否已经连接
            if (isConnected()) {
                // Another thread may have finished reconnecting while this one waited for
                // reconnectLock; in that case nothing is redone.
                return true;
            }

            // 清理现有资源
            disconnect();

            // 重连前等待
            try {
                // Two-second pause between the teardown and the new connect attempt. An interrupt
                // cuts the pause short and the attempt still goes ahead.
                Thread.sleep(2000); // 2秒延迟
            } catch (InterruptedException e) {
                // 忽略中断异常
            }

            // 尝试重新连接
            if (connect(serverAddress, port)) {
                // 连接成功后，重新登录
                LoginResult loginResult = login(userId, userName, password);
                // Relies on the userId, userName and password saved by an earlier login. A
                // successful login also starts the heartbeat inside parseLoginResponse, so the
                // check below usually finds it already running.
                if (loginResult.isSuccess()) {
                    // 初始化保活状态并启动心跳检测
                    if (!isHeartbeatRunning) {
                        startHeartbeat();
                    }

                    return true;
                } else {
                    // 登录失败，断开连接
                    disconnect();
                    // A rejected login leaves no half-open session: disconnect stops the threads
                    // and closes the socket.
                    return false;
                }
            }

            // Reached when connect fails; connect's finally block has already torn down the
            // attempt.
            return false;
        }
    }

    /**
     * 初始化TLV缓冲区（创建但不填充数据）
     * @param tag TLV标签
     * @param vaSize 数值大小（总长度）
     * @return 初始化好的字节数组
     */
    private byte[] createTLVBuffer(short tag, int vaSize) {
        // Allocates the header plus vaSize payload bytes, with the length field left at zero.
        // fillTLVBuffer then appends sub-TLVs and keeps bytes 2-3 equal to the number of payload
        // bytes used so far. vaSize must cover every sub-TLV, headers included, or an append
        // writes past the end of the array.
        byte[] buffer = new byte[vaSize + 4];
        buffer[0] = (byte)(tag & 0xFF);
        // tag >> 8 is an arithmetic shift on a short, but the byte cast keeps only the low eight
        // bits, so the high byte is correct for any tag.
        buffer[1] = (byte)(tag >> 8);
        buffer[2] = 0; // 长度低字节，初始为0
        buffer[3] = 0; // 长度高字节，初始为0
        return buffer;
    }

    /**
     * Appends one sub-TLV at the offset given by the current length field, then grows that field
     * by subSize + 4. Example: with a length of 37 already, appending a 4-byte value writes its
     * header at indexes 41-44 and its data at 45-48, and sets the length to 45.
     */
    private void fillTLVBuffer(byte[] buffer, short subTag, byte[] subData, int subSize) {
        // 从第三和第四个字节读取当前长度
        int current_va_size = (buffer[2] & 0xFF) | ((buffer[3] & 0xFF) << 8);
        // 在当前最大长度后添加子TLV
        buffer[current_va_size + 4] = (byte)(subTag & 0xFF);
        buffer[current_va_size + 5] = (byte)(subTag >> 8);
        buffer[current_va_size + 6] = (byte)(subSize & 0xFF);
        buffer[current_va_size + 7] = (byte)(subSize >> 8);
        System.arraycopy(subData, 0, buffer, current_va_size + 8, subSize);
        // 更新总字节大小（标签2字节 + 长度2字节 + 数据部分）
        int total_size = current_va_size + subSize + 4;
        // 根据当前所有TLV数据的总和更新第三和第四个字节
        buffer[2] = (byte)(total_size & 0xFF);          // 长度低字节
        buffer[3] = (byte)((total_size >> 8) & 0xFF);   // 长度高字节
    }

    /**
     * Sends the login frame and reads the reply on the calling thread with a 5000 ms timeout,
     * before the receive thread exists, so the two cannot race for the reply bytes. Only one read
     * is made, and its bytes are parsed as one frame. Unless an IOException ends the attempt
     * first, the receive thread is started afterwards whatever the outcome; a successful reply
     * also starts heartbeats inside parseLoginResponse. Must follow a successful connect.
     */
    public LoginResult login(long userId, String userName, String password) {
        AppUtils.logInfo(TAG, "Starting login for user: " + userName);

        LoginResult result = new LoginResult();

        try {
            // This uses the socket's own connected flag, not isConnected. A null socket, or one
            // that never connected, returns a failed result without storing the credentials.
            if (socket == null || !socket.isConnected()) {
                AppUtils.logWarning(TAG, "Socket not connected, cannot login");
                result.setSuccess(false);
                return result;
            }

            // 保存登录信息用于断线重连
            this.userId = userId;
            this.userName = userName;
            this.password = password;

            // 构建登录请求
            byte[] userNameBytes = userName.getBytes("ISO-8859-1");
            // ISO-8859-1 maps each char to one byte, so byte counts equal character counts.
            // Characters outside that range become '?' bytes.
            byte[] passwordBytes = password.getBytes("ISO-8859-1");
            int wPassLen = passwordBytes.length + 1; // +1 for null terminator

            // 【关键】先设置长度，再创建buffer
            int totalLength = 42 + passwordBytes.length;  // 设置正确的长度
            // 42 = (4-byte header + 33-byte ID-and-name block) + (4-byte header + 1 terminator
            // byte). Example: a 3-byte password gives totalLength 45 and a 49-byte buffer, and
            // after both appends the length field reads 45.
            byte[] loginRequest = createTLVBuffer(wConstTLVLogin, totalLength);

            // 填充用户ID + 用户名 + 密码
            byte[] userIdAndName = new byte[iConstDeviceIdLen + 1];

            // The user ID is written little-endian into the first 8 bytes: 0x0102 gives 02 01 00
            // 00 00 00 00 00.
            for (int i = 0; i < 8; i++) {
                userIdAndName[i] = (byte)(userId >> (i * 8));
            }

            // At most 24 name bytes fit after the ID; longer names are cut off.
            int nameLen = Math.min(userNameBytes.length, iConstDeviceIdLen - 8);
            System.arraycopy(userNameBytes, 0, userIdAndName, 8, nameLen);

            // 剩余字节清空
            for (int i = 8 + nameLen; i < iConstDeviceIdLen; i++) {
                userIdAndName[i] = 0;
            }
            userIdAndName[iConstDeviceIdLen] = 0; // null terminator

            // The value length is 33: the 32-byte block plus its terminating zero.
            fillTLVBuffer(loginRequest, wConstTLVLoginSubDevId, userIdAndName, iConstDeviceIdLen + 1);

            // 填充密码
            byte[] passwordData = new byte[wPassLen];
            System.arraycopy(passwordBytes, 0, passwordData, 0, passwordBytes.length);
            passwordData[passwordBytes.length] = 0;
            fillTLVBuffer(loginRequest, wConstTLVLoginSubPass, passwordData, wPassLen);

            // 获取实际发送长度
            int actualSendLength = ((loginRequest[2] & 0xFF) | ((loginRequest[3] & 0xFF) << 8)) + 4;
            AppUtils.logInfo(TAG, "Login request details: User ID=" + userId +
                ", User Name=" + userName + ", Real send length=" + actualSendLength);

            // 同步发送登录请求
            synchronized (sendLock) {
                AppUtils.logDebug(TAG, "Sending login request...");
                // When totalLength matches the appended data, actualSendLength equals the buffer
                // size, so the whole frame is written in one call.
                outputStream.write(loginRequest, 0, actualSendLength);
                outputStream.flush();
            }

            // 同步接收登录响应
            byte[] receiveBuffer = new byte[8192];
            // A temporary 5-second limit for the single reply read. Both finally blocks set it
            // back to 0.
            socket.setSoTimeout(5000);

            long startTime = System.currentTimeMillis();

            try {
                // One read may return fewer bytes than the reply holds. Parsing uses whatever
                // arrived, and unread positions in the 8192-byte array are zero, which
                // getTLVSubValue reads as zero-length values.
                int bytesRead = inputStream.read(receiveBuffer);

                long responseTime = System.currentTimeMillis() - startTime;
                AppUtils.logInfo(TAG, "Login response received in " + responseTime + "ms, length=" + bytesRead);

                if (bytesRead > 0) {
                    // 立即解析登录响应，设置result的状态
                    parseLoginResponse(receiveBuffer, result);
                    AppUtils.logInfo(TAG, "Login response parsed. Result: " + (result.isSuccess() ? "Success" : "Failed") + ", State: " + result.getLoginState());
                } else if (bytesRead == -1) {
                    // End of stream before any reply is reported with the forced-offline state
                    // code.
                    AppUtils.logWarning(TAG, "Connection closed by server");
                    result.setSuccess(false);
                    result.setLoginState(wConstTLVLoginReturn_OffLine);
                } else {
                    AppUtils.logWarning(TAG, "No login response received");
                    result.setSuccess(false);
                    result.setLoginState(wConstTLVLoginReturn_Unkonw);
                }
            } catch (SocketTimeoutException e) {
                // No reply arrived within 5000 ms, so the result fails with the unknown state. The
                // receive thread is still started below.
                AppUtils.logError(TAG, "Login response timeout", e);
                result.setSuccess(false);
                result.setLoginState(wConstTLVLoginReturn_Unkonw);
            } finally {
                try {
                    if (socket != null) {
                        socket.setSoTimeout(0);
                    }
                } catch (SocketException e) {
                    AppUtils.logError(TAG, "Error restoring socket timeout", e);
                }
            }

            // The receive thread starts only once login has read its reply, so it cannot take it
            startReceiveThread();
            return result;
        } catch (IOException e) {
            AppUtils.logError(TAG, "Login error", e);
            result.setSuccess(false);
            return result;
        } finally {
            try {
                if (socket != null) {
                    socket.setSoTimeout(0);
                }
            } catch (SocketException e) {
                AppUtils.logError(TAG, "Error setting socket timeout in finally", e);
            }
        }
    }

    /**
     * 解析登录响应
     */
    private void parseLoginResponse(byte[] loginResponse, LoginResult result) {
        // Reads sub-TLV 0 as the state. Only 0x0201 together with a nonzero permission level
        // counts as success, and then sub-TLVs 1 and 5 to 10 fill the user and client-IP details
        // (2 to 4 are skipped). An exception while reading those fields falls back to a default
        // user with permission 1, so a malformed but successful reply still logs in. An exception
        // anywhere else turns the result into a failure with the unknown state.
        try {
            byte[] responseData = getTLVSubValue(loginResponse, 0);
            int responseLength = responseData.length;
            // Example: state bytes 01 02 decode little-endian to 0x0201 = 513, the success code.
            int loginState = getIntFromBytes(responseData);

            result.setLoginState(loginState);

            // 根据协议：成功(0x0201=513)表示允许登录
            if (loginState == wConstTLVLoginReturn_Success) {
                try {
                    UserBean userBean = new UserBean();
                    try {
                        // 从登录响应中解析用户ID
                        byte[] userIDData = getTLVSubValue(loginResponse, 1);
                        int userID = getIntFromBytes(userIDData);
                        userBean.ID = userID;

                        // 解析用户权限
                        byte[] permissionData = getTLVSubValue(loginResponse, 5);
                        int permissions = getIntFromBytes(permissionData);
                        userBean.permissions = permissions;

                        // 解析昵称
                        byte[] nicknameData = getTLVSubValue(loginResponse, 6);
                        String nickname = getStringFromBytes(nicknameData);
                        userBean.nickname = nickname;

                        // 解析创建时间
                        byte[] createTimeData = getTLVSubValue(loginResponse, 7);
                        // getLongFromBytes returns 0 unless this sub-TLV has at least 8 bytes.
                        long createTime = getLongFromBytes(createTimeData);
                        userBean.createTime = createTime;

                        // 解析备注
                        byte[] remarksData = getTLVSubValue(loginResponse, 8);
                        int remarks = getIntFromBytes(remarksData);
                        userBean.remarks = remarks;

                        // 解析客户端IP地址
                        byte[] clientIPData = getTLVSubValue(loginResponse, 9);
                        String clientIP = getStringFromBytes(clientIPData);
                        result.setClientIpAddress(clientIP);

                        // 解析黑名单状态
                        byte[] blackListData = getTLVSubValue(loginResponse, 10);
                        String blackListState = getStringFromBytes(blackListData);
                        result.setClientIpBlackListState(blackListState);

                        result.setUserBean(userBean);
                    } catch (Exception e) {
                        // getTLVSubValue already returns empty arrays on bad bounds, so these
                        // defaults cover the few exceptions left.
                        userBean.ID = 0;
                        userBean.permissions = 1;
                        userBean.nickname = "User";
                        result.setUserBean(userBean);
                    }

                    // 检查用户权限，权限为0表示未激活
                    if (userBean.permissions == 0) {
                        // Permission 0 means not activated: the server's success is overridden and
                        // no heartbeat starts.
                        result.setSuccess(false);
                        result.setLoginState(wConstTLVLoginReturn_NotActive);
                    } else {
                        result.setSuccess(true);
                        // Heartbeats start here, before login has started the receive thread. The
                        // heartbeat thread waits 3 seconds before its first send.
                        startHeartbeat();
                    }
                } catch (Exception e) {
                    result.setSuccess(true);
                    startHeartbeat();
                }
            } else if (loginState == 0) {
                // 未收到有效状态
                result.setSuccess(false);
                // State 0 comes from an empty or missing first sub-TLV, because getIntFromBytes
                // returns 0 for an empty array.
                result.setLoginState(wConstTLVLoginReturn_Unkonw);
            } else if (loginState == wConstTLVLoginReturn_NotActive || loginState == wConstTLVLoginReturn_Stop) {
                // 未激活和禁止登录都表示拒绝登录
                result.setSuccess(false);
            } else {
                // 其他错误状态
                result.setSuccess(false);

                // 区分已知错误状态与未定义状态
                if (loginState == wConstTLVLoginReturn_PassError) {
                } else if (loginState == wConstTLVLoginReturn_UserNotExist) {
                } else if (loginState == wConstTLVLoginReturn_SqlError) {
                } else if (loginState == wConstTLVLoginReturn_Unkonw) {
                } else {
                    String errorInfo = "" + loginState;
                }
            }

        } catch (Exception e) {
            result.setSuccess(false);
            result.setLoginState(wConstTLVLoginReturn_Unkonw);
        }
    }

    // 日志记录通过sendLogCallback方法统一处理

    /**
     * 字节数组转换为十六进制字符串的辅助方法
     */
    private String bytesToHex(byte[] bytes, int length) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        int maxLen = Math.min(length, bytes.length);
        for (int i = 0; i < maxLen; i++) {
            sb.append(String.format("", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 获取指定索引的TLV子项
     * @param tlvData TLV数据
     * @param subIndex 子项索引（从0开始）
     * @return 子项数据
     */
    private byte[] getTLVSub(byte[] tlvData, int subIndex) {
        int currentIndex = 4; // 跳过主TLV头部
        for (int i = 0; i < subIndex; i++) {
            int subDataLength = (tlvData[currentIndex + 2] & 0xFF) | ((tlvData[currentIndex + 3] & 0xFF) << 8);
            currentIndex += subDataLength + 4; // 4字节头部 + 数据长度
        }
        return tlvData; // 简化处理
    }

    /**
     * 获取TLV值（安全获取，带异常处理）- 增强版，带边界检查
     * @param tlvData TLV数据
     * @param subIndex 子项索引
     * @return 值数据，如果出错则返回空数组
     */
    private byte[] getTLVSubValue(byte[] tlvData, int subIndex) {
        // Walks the sub-TLVs from offset 4, skipping subIndex of them, and returns a copy of the
        // selected value. Each step is checked against both the array size and the main length,
        // and any failed check or exception returns an empty array, never null. Example: main
        // length 16 with two 4-byte sub-TLVs at offsets 4 and 12 gives mainLength 20. For subIndex
        // 1 the walk moves to offset 12, passes the check 12 + 8 <= 20, and returns bytes 16 to
        // 19.
        try {
            if (tlvData == null || tlvData.length < 4) {
                return new byte[0];
            }

            // 验证主TLV长度
            int mainTlvLength = (tlvData[2] & 0xFF) | ((tlvData[3] & 0xFF) << 8);
            // A declared length longer than the array rejects the whole frame, so a truncated
            // reply yields empty values rather than partial ones.
            if (mainTlvLength < 0 || mainTlvLength > tlvData.length - 4) {
                return new byte[0];
            }

            int mainLength = 4 + mainTlvLength; // 主TLV头部 + 数据
            int currentIndex = 4; // 跳过主TLV头部

            // 遍历到指定的子项索引
            for (int i = 0; i < subIndex; i++) {
                // 检查当前位置是否有足够的数据来读取子TLV的头部
                if (currentIndex + 3 >= tlvData.length || currentIndex + 3 >= mainLength) {
                    return new byte[0];
                }

                int tagId = (tlvData[currentIndex + 2] & 0xFF) | ((tlvData[currentIndex + 3] & 0xFF) << 8);
                int subDataLength = tagId;

                // 验证子TLV数据长度
                if (subDataLength < 0 || currentIndex + 4 + subDataLength > tlvData.length || currentIndex + 4 + subDataLength > mainLength) {
                    return new byte[0];
                }

                currentIndex += subDataLength + 4; // 跳过当前子项
            }

            // 检查当前位置是否有足够的数据来读取子TLV的头部
            if (currentIndex + 3 >= tlvData.length || currentIndex + 3 >= mainLength) {
                // A header must fit entirely before both limits; otherwise the requested index
                // does not exist.
                return new byte[0];
            }

            int tagId = (tlvData[currentIndex + 2] & 0xFF) | ((tlvData[currentIndex + 3] & 0xFF) << 8);
            int subDataLength = tagId;

            // 验证子TLV数据长度
            if (subDataLength < 0 || currentIndex + 4 + subDataLength > tlvData.length || currentIndex + 4 + subDataLength > mainLength) {
                return new byte[0];
            }

            // 返回当前子项的数据
            byte[] result = new byte[subDataLength];
            // The value is copied, so callers never alias the frame buffer.
            System.arraycopy(tlvData, currentIndex + 4, result, 0, subDataLength);
            return result;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 从字节数组中获取整数值 - 安全版本，带参数验证和异常处理
     * @param bytes 字节数组
     * @return 整数值，空数组返回0
     */
    private int getIntFromBytes(byte[] bytes) {
        // 参数验证
        if (bytes == null) {
            // Reads little-endian from at most the first four bytes. Shorter arrays give smaller
            // values, and bytes beyond four are ignored. Example: {0x34, 0x12} gives 0x1234 =
            // 4660.
            return 0;
        }

        try {
            // 小端序：低位在前
            if (bytes.length == 0) {
                return 0;
            }

            int result = 0;
            // 最多读取4字节
            for (int i = 0; i < bytes.length && i < 4; i++) {
                result |= (bytes[i] & 0xFF) << (i * 8);
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }



    /**
     * 从字节数组中获取长整数值（小端序）
     */
    private long getLongFromBytes(byte[] bytes) {
        // Fewer than 8 bytes gives 0, and a null argument throws. The callers here pass
        // getTLVSubValue results, which are never null.
        if (bytes.length < 8) return 0;

        return ((long)(bytes[0] & 0xFF)) |
               ((long)(bytes[1] & 0xFF) << 8) |
               ((long)(bytes[2] & 0xFF) << 16) |
               ((long)(bytes[3] & 0xFF) << 24) |
               ((long)(bytes[4] & 0xFF) << 32) |
               ((long)(bytes[5] & 0xFF) << 40) |
               ((long)(bytes[6] & 0xFF) << 48) |
               ((long)(bytes[7] & 0xFF) << 56);
    }

    /**
     * 从字节数组中获取字符串（以0字节结尾）
     */
    private String getStringFromBytes(byte[] bytes) {
        // 找到第一个0字节的位置作为字符串结束
        int endIndex = 0;
        // Stops at the first zero byte, or takes the whole array if there is none, so an empty
        // array gives an empty string.
        while (endIndex < bytes.length && bytes[endIndex] != 0) {
            endIndex++;
        }

        // 尝试使用指定编码解析
        try {
            // If this decoding throws, the bytes are decoded with the platform default charset
            // instead.
            return new String(bytes, 0, endIndex, "");
        } catch (Exception e) {
            // 解析失败时回退到默认编码
            return new String(bytes, 0, endIndex);
        }
    }

    /**
     * 发送日志消息到日志回调
     */
    private void sendLogCallback(String logMessage) {
        // Exceptions from the callback are swallowed, so a failing listener cannot break the
        // receive loop.
        if (logCallback != null) {
            try {
                logCallback.onLogReceived(logMessage);
            } catch (Exception e) {
                // 忽略日志回调中的异常
            }
        }
    }

    /**
     * 解析固件数据包TLV
     * @param pbyData 接收到的字节数组
     */
    public void SocketTLVGetBins(byte[] pbyData) {
        // Parses a 0x0600 frame into firmware records using the instance bin fields, so a record
        // may start in one frame and end in another. Each 0x0601 sub-TLV fills the field chosen by
        // binFieldIndex. A record is committed when the next record's ID arrives or when a finish
        // sub-tag arrives, and error sub-tags report onBinError. Any exception that escapes the
        // per-field handling is reported through onBinError with its message.
        try {
            // 发送开始解析的日志
            if (logCallback != null) {
                try {
                    logCallback.onLogReceived("开始解析固件数据，长度: " + pbyData.length);
                } catch (Exception e) {
                    // 忽略日志回调中的异常
                }
            }

            // 基本参数验证
            if (pbyData == null) {
                if (logCallback != null) {
                    try {
                        logCallback.onLogReceived("错误: pbyData is null");
                    } catch (Exception e) {
                        // 忽略日志回调中的异常
                    }
                }
                return;
            }

            if (pbyData.length < 4) {
                if (logCallback != null) {
                    try {
                        logCallback.onLogReceived("" + pbyData.length);
                    } catch (Exception e) {
                        // 忽略日志回调中的异常
                    }
                }
                return;
            }

            // 读取主标题 - 2字节标签和2字节长度
            short mainTag = (short)((pbyData[0] & 0xFF) | ((pbyData[1] & 0xFF) << 8));

            // 发送主标题验证的日志
            if (logCallback != null) {
                try {
                    logCallback.onLogReceived("" + Integer.toHexString(mainTag) + "" + Integer.toHexString(wConstTLVReturnGetBins));
                } catch (Exception e) {
                    // 忽略日志回调中的异常
                }
            }

            // 主标题标签验证 - 必须是0x0600
            if (mainTag != wConstTLVReturnGetBins) {
                // Frames with any other main tag are rejected after logging. processServerResponse
                // calls this only for 0x0600, so this check matters for direct callers.
                if (logCallback != null) {
                    try {
                        logCallback.onLogReceived("错误: 无效的主标题，期望 " + wConstTLVReturnGetBins + ", 实际 " + mainTag);
                    } catch (Exception e) {
                        // 忽略日志回调中的异常
                    }
                }
                return;
            } else {
                if (logCallback != null) {
                    try {
                        logCallback.onLogReceived("主标题验证通过，开始解析子TLV");
                    } catch (Exception e) {
                        // 忽略日志回调中的异常
                    }
                }
            }

            int mainLength = (pbyData[2] & 0xFF) | ((pbyData[3] & 0xFF) << 8);
            int subTLVStart = 4;
            // subTLVEnd bounds the walk by the declared payload length rather than by the array
            // size.
            int subTLVEnd = subTLVStart + mainLength;

            // 开始解析子TLV的日志
            if (logCallback != null) {
                try {
                    logCallback.onLogReceived("开始解析子TLV, 主长度: " + mainLength + "" + subTLVEnd);
                } catch (Exception e) {
                    // 忽略日志回调中的异常
                }
            }

            // 解析所有子TLV（固件数据）
            int i = subTLVStart;
            while (i < subTLVEnd) {
                // Fewer than four bytes before the end cannot hold a sub-TLV header, so such
                // trailing bytes are ignored.
                if (i + 3 >= subTLVEnd) {
                    break;
                }
                short subTag = (short)((pbyData[i] & 0xFF) | ((pbyData[i + 1] & 0xFF) << 8));
                int subLength = (pbyData[i + 2] & 0xFF) | ((pbyData[i + 3] & 0xFF) << 8);

                if (subTag == wConstTLVReturnGetBins_Running) {
                    // 固件字段数据子TLV
                    int dataStart = i + 4;
                    // A value that claims to run past the frame is clipped at subTLVEnd. The
                    // cursor still advances by the declared subLength, which then ends the loop.
                    int dataEnd = dataStart + subLength;
                    if (dataEnd > subTLVEnd) {
                        dataEnd = subTLVEnd;
                    }
                    int dataLen = dataEnd - dataStart;

                    try {
                        // 解析字段数据 - 添加边界检查
                        byte[] dataBytes = new byte[dataLen];
                        System.arraycopy(pbyData, dataStart, dataBytes, 0, dataLen);

                        // 预扫描以0结尾的文本长度
                        int textLen = 0;
                        while (textLen < dataLen && dataBytes[textLen] != 0) {
                            textLen++;
                        }
                        if (textLen > 0) {
                            new String(dataBytes, 0, textLen);
                        }

                        // 根据binFieldIndex解析不同的字段，使用安全的解析方法
                        switch (binFieldIndex) {
                        case 0: // 固件ID - 安全解析
                            // Each numeric field is taken only when its length matches exactly, 4
                            // or 8 bytes read little-endian. Otherwise the field keeps its
                            // previous value, while the index still advances.
                            if (subLength == 4) {
                                binId = (dataBytes[0] & 0xFF) |
                                        ((dataBytes[1] & 0xFF) << 8) |
                                        ((dataBytes[2] & 0xFF) << 16) |
                                        ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        case 1: // 用户ID (8字节) - 安全解析
                            if (subLength == 8) {
                                // Example: the bytes 2A 00 00 00 00 00 00 00 give binUserId 42.
                                // The BinBean later receives this value cast to int.
                                binUserId = (long)(dataBytes[0] & 0xFF) |
                                           ((long)(dataBytes[1] & 0xFF) << 8) |
                                           ((long)(dataBytes[2] & 0xFF) << 16) |
                                           ((long)(dataBytes[3] & 0xFF) << 24) |
                                           ((long)(dataBytes[4] & 0xFF) << 32) |
                                           ((long)(dataBytes[5] & 0xFF) << 40) |
                                           ((long)(dataBytes[6] & 0xFF) << 48) |
                                           ((long)(dataBytes[7] & 0xFF) << 56);
                            }
                            break;
                        case 2: // 设备类型 - 安全解析
                            if (subLength == 4) {
                                binDeviceType = (dataBytes[0] & 0xFF) |
                                               ((dataBytes[1] & 0xFF) << 8) |
                                               ((dataBytes[2] & 0xFF) << 16) |
                                               ((dataBytes[3] & 0xFF) << 24);
                                binDevice_type = String.valueOf(binDeviceType);
                            }
                            break;
                        case 3: // 分类名称 - 安全解析
                            // Text fields stop at the first zero byte and are decoded with the
                            // platform default charset. An empty or all-zero value leaves the
                            // previous text in place.
                            if (subLength > 0) {
                                int nameLen = 0;
                                while (nameLen < dataLen && dataBytes[nameLen] != 0) {
                                    nameLen++;
                                }
                                if (nameLen > 0) {
                                    binClassifiedName = new String(dataBytes, 0, nameLen);
                                    if (logCallback != null) {
                                        try {
                                            logCallback.onLogReceived("解析到分类名称(文件夹名称): '" + binClassifiedName + "'");
                                        } catch (Exception e) {
                                            // 忽略日志回调中的异常
                                        }
                                    }
                                }
                            }
                            break;
                        case 4: // 固件名称 - 安全解析
                            // binName also serves as the commit test: a record whose name field is
                            // empty is dropped at commit.
                            if (subLength > 0) {
                                int nameLen = 0;
                                while (nameLen < dataLen && dataBytes[nameLen] != 0) {
                                    nameLen++;
                                }
                                if (nameLen > 0) {
                                    binName = new String(dataBytes, 0, nameLen);
                                    if (logCallback != null) {
                                        try {
                                            logCallback.onLogReceived("解析到固件名称: '" + binName + "'");
                                        } catch (Exception e) {
                                            // 忽略日志回调中的异常
                                        }
                                    }
                                }
                            }
                            break;
                        case 5: // 编辑权限 - 安全解析
                            if (subLength == 4) {
                                int editPermissions = (dataBytes[0] & 0xFF) |
                                                    ((dataBytes[1] & 0xFF) << 8) |
                                                    ((dataBytes[2] & 0xFF) << 16) |
                                                    ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        case 6: // 执行权限 - 安全解析
                            if (subLength == 4) {
                                int execPermissions = (dataBytes[0] & 0xFF) |
                                                    ((dataBytes[1] & 0xFF) << 8) |
                                                    ((dataBytes[2] & 0xFF) << 16) |
                                                    ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        case 7: // 查看权限 - 安全解析
                            if (subLength == 4) {
                                int viewPermissions = (dataBytes[0] & 0xFF) |
                                                    ((dataBytes[1] & 0xFF) << 8) |
                                                    ((dataBytes[2] & 0xFF) << 16) |
                                                    ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        case 8: // 删除权限 - 安全解析
                            if (subLength == 4) {
                                int deletePermissions = (dataBytes[0] & 0xFF) |
                                                      ((dataBytes[1] & 0xFF) << 8) |
                                                      ((dataBytes[2] & 0xFF) << 16) |
                                                      ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        case 9: // 二进制数据 - 安全解析
                            if (subLength > 0) {
                                // 为binData数组分配内存
                                binData = new byte[512]; // 规定每个固件二进制数据大小为512字节
                                // Each binary field yields a 512-byte binData. Shorter values are
                                // padded with zeros, longer ones are cut at 512, and binSize is
                                // set to 512 regardless of subLength. Example: a 300-byte value
                                // fills indexes 0 to 299, and indexes 300 to 511 stay zero.
                                int copyLen = Math.min(subLength, 512);

                                // 安全地复制数据，避免数组越界
                                System.arraycopy(dataBytes, 0, binData, 0, copyLen);
                                // 如果数据长度小于512字节，剩余部分填充0
                                for (int pos = copyLen; pos < 512; pos++) {
                                    binData[pos] = 0;
                                }
                                binSize = 512; // 规定每个固件大小为512字节
                            }
                            break;
                        case 10: // 固件类型 - 安全解析
                            if (subLength == 4) {
                                binType = (dataBytes[0] & 0xFF) |
                                         ((dataBytes[1] & 0xFF) << 8) |
                                         ((dataBytes[2] & 0xFF) << 16) |
                                         ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        case 11: // 创建时间 - 安全解析
                            if (subLength == 8) {
                                binCreateTime = (long)(dataBytes[0] & 0xFF) |
                                               ((long)(dataBytes[1] & 0xFF) << 8) |
                                               ((long)(dataBytes[2] & 0xFF) << 16) |
                                               ((long)(dataBytes[3] & 0xFF) << 24) |
                                               ((long)(dataBytes[4] & 0xFF) << 32) |
                                               ((long)(dataBytes[5] & 0xFF) << 40) |
                                               ((long)(dataBytes[6] & 0xFF) << 48) |
                                               ((long)(dataBytes[7] & 0xFF) << 56);
                            }
                            break;
                        case 12: // 更新时间 - 安全解析
                            if (subLength == 8) {
                                binUpdateTime = (long)(dataBytes[0] & 0xFF) |
                                               ((long)(dataBytes[1] & 0xFF) << 8) |
                                               ((long)(dataBytes[2] & 0xFF) << 16) |
                                               ((long)(dataBytes[3] & 0xFF) << 24) |
                                               ((long)(dataBytes[4] & 0xFF) << 32) |
                                               ((long)(dataBytes[5] & 0xFF) << 40) |
                                               ((long)(dataBytes[6] & 0xFF) << 48) |
                                               ((long)(dataBytes[7] & 0xFF) << 56);
                            }
                            break;
                        case 13: // iIsCreate - 安全解析
                            if (subLength == 4) {
                                int iIsCreate = (dataBytes[0] & 0xFF) |
                                              ((dataBytes[1] & 0xFF) << 8) |
                                              ((dataBytes[2] & 0xFF) << 16) |
                                              ((dataBytes[3] & 0xFF) << 24);
                            }
                            break;
                        default:
                            // 忽略未知字段，增加索引继续
                            break;
                        }

                        // 字段索引超过最后一个字段时，提交当前固件并重置解析状态
                        if (binFieldIndex >= 14) {
                            // Reached on the 15th field sub-TLV of a record (index 14), which is
                            // the next record's ID. The finished record is committed, the fields
                            // are reset, binId is taken from this sub-TLV, and the index is set to
                            // 0, which the increment below turns into 1. Each record therefore
                            // occupies 14 field sub-TLVs, indexes 0 to 13.
                            if (!binName.isEmpty()) {
                                BinBean bin = new BinBean(
                                    binId,
                                    binCreateTime,
                                    (int)binUserId,
                                    binName,
                                    binFilePath,
                                    binDeviceType,
                                    binSize,
                                    binType,
                                    binVersion,
                                    binData,
                                    binStatus,
                                    binUpdateTime,
                                    binDeleteTime,
                                    binIsDeleted
                                );
                                // The classified name and device type are set through setters
                                // after the constructor call.
                                bin.setClassifiedName(binClassifiedName);
                                bin.setDevice_type(binDevice_type);

                                // binList is appended under the client's monitor, the same lock
                                // GetBins holds while clearing it.
                                synchronized (this) {
                                    binList.add(bin);
                                }

                                if (binCallback != null) {
                                    // onBinReceived runs on the receive thread, and no further
                                    // frames are read while it runs.
                                    binCallback.onBinReceived(bin);
                                }
                            }
                            binId = subLength == 4 ? getIntFromBytes(dataBytes) : 0; // this sub-TLV is the next record's ID field
                            binCreateTime = 0L;
                            binUserId = 0L;
                            binName = "";
                            binFilePath = "";
                            binDeviceType = 0;
                            binSize = 0;
                            binType = 0;
                            binVersion = 0;
                            binData = new byte[0];
                            binStatus = 0;
                            binUpdateTime = 0L;
                            binDeleteTime = 0L;
                            binIsDeleted = 0;
                            binClassifiedName = "";
                            binDevice_type = "";
                            binFieldIndex = 0;
                        }
                    } catch (Exception e) {
                        if (logCallback != null) {
                            try {
                                logCallback.onLogReceived("" + e.getMessage());
                            } catch (Exception ex) {
                                // 忽略日志回调中的异常
                            }
                        }
                    }
                    // The index advances after every field sub-TLV, including one whose value
                    // failed to parse, so later fields keep their positions.
                    binFieldIndex++;

                    // 发送字段索引更新的日志
                    if (logCallback != null) {
                        try {
                            logCallback.onLogReceived("字段索引递增到: " + binFieldIndex);
                        } catch (Exception e) {
                            // 忽略日志回调中的异常
                        }
                    }
                } else if (subTag == wConstTLVReturnGetBins_Finish || subTag == 8 || subTag == 1544) {
                    // 完成标记(0x0602等)
                    if (logCallback != null) {
                        try {
                            logCallback.onLogReceived("收到完成标记(0x" + Integer.toHexString(subTag) + "");
                        } catch (Exception e) {
                            // 忽略日志回调中的异常
                        }
                    }
                    // Any of three sub-tag values counts as the finish marker. It commits the
                    // record still pending in the bin fields, if that record has a name, and then
                    // calls onBinFinish. The bin fields are left as they are; the next GetBins
                    // clears them.
                    synchronized (this) {
                        isBinReceiving = false;
                    }

                    // 如果有已解析的固件单独缓冲区数据，通过回调传递
                    if (!binName.isEmpty()) {
                        // 从独立缓冲区字段构建 BinBean
                        BinBean bin = new BinBean(
                            binId,
                            binCreateTime,
                            (int)binUserId,
                            binName,
                            binFilePath,
                            binDeviceType,
                            binSize,
                            binType,
                            binVersion,
                            binData,
                            binStatus,
                            binUpdateTime,
                            binDeleteTime,
                            binIsDeleted
                        );
                        // 额外设置分类名
                        bin.setClassifiedName(binClassifiedName);
                        // 设置设备类型
                        bin.setDevice_type(binDevice_type);

                        // The same commit as in the field loop: appended under the client's
                        // monitor, then reported through onBinReceived.
                        synchronized (this) {
                            binList.add(bin);
                        }

                        if (binCallback != null) {
                            binCallback.onBinReceived(bin);
                        }
                    } else {
                        if (logCallback != null) {
                            try {
                                logCallback.onLogReceived("服务器返回了完成标记，但没有包含固件数据");
                            } catch (Exception e) {
                                // 忽略日志回调中的异常
                            }
                        }
                    }

                    if (binCallback != null) {
                        binCallback.onBinFinish();
                    }
                } else if (subTag == wConstTLVReturnGetBins_Error || subTag == 9 || subTag == 1545) {
                    // 错误标记(0x0603等)
                    if (logCallback != null) {
                        try {
                            logCallback.onLogReceived("收到错误标记(0x" + Integer.toHexString(subTag) + ")");
                        } catch (Exception e) {
                            // 忽略日志回调中的异常
                        }
                    }
                    // Error and SQL-error sub-tags both end the transfer and report onBinError.
                    // Records already delivered through onBinReceived stay in binList.
                    synchronized (this) {
                        isBinReceiving = false;
                    }
                    if (binCallback != null) {
                        binCallback.onBinError("");
                    }
                } else if (subTag == wConstTLVReturnGetBins_ErrorSql || subTag == 10 || subTag == 1546) {
                    // SQL错误标记(0x0604等)
                    if (logCallback != null) {
                        try {
                            logCallback.onLogReceived("" + Integer.toHexString(subTag) + ")");
                        } catch (Exception e) {
                            // 忽略日志回调中的异常
                        }
                    }
                    synchronized (this) {
                        isBinReceiving = false;
                    }
                    if (binCallback != null) {
                        binCallback.onBinError("");
                    }
                } else {
                    // 未知标签，记录日志
                    if (logCallback != null) {
                        try {
                            logCallback.onLogReceived("" + subTag + "" + Integer.toHexString(subTag) + ")");
                        } catch (Exception e) {
                            // 忽略日志回调中的异常
                        }
                    }
                }

                // 移动到下一个子TLV
                i += subLength + 4;
            }

        } catch (Exception e) {
            // 确保错误信息完整传递
            String errorMessage = e.getMessage() != null ? e.getMessage() : "";

            // 打印详细的错误日志到日志栏
            if (logCallback != null) {
                try {
                    logCallback.onLogReceived("" + errorMessage);
                    logCallback.onLogReceived("" + e.getClass().getName());
                } catch (Exception ex) {
                    // 忽略日志回调中的异常
                }
            }

            // 触发错误回调，使用完整的错误信息
            if (binCallback != null) {
                // This runs on the receive thread. processServerResponse also guards its call to
                // this method, but exceptions are already absorbed here.
                binCallback.onBinError("" + errorMessage);
            }
        }

        // 解析结束（提前返回时不记录）
        if (logCallback != null) {
            try {
                logCallback.onLogReceived("固件数据解析完成");
            } catch (Exception e) {
                // 忽略日志回调中的异常
            }
        }
    }


    /**
     * 解析密码包TLV
     * 长度为4的子TLV携带密码包长度，更长的子TLV携带密码包数据
     * @param pbData 接收到的字节数组
     * @return 包含密码包的数组列表
     */
    public ArrayList<String> SocketTLVReturnGetPwdpack(byte[] pbData) {
        // Returns at most one string per frame. Among the 0x2901 sub-TLVs, a 4-byte value sets the
        // text length and any longer value supplies the text, with later ones overwriting earlier
        // ones. The text is decoded with the platform default charset and cut to that length; for
        // example, a length of 5 and a 12-byte value "abcdefghijkl" yield "abcde". A wrong main
        // tag, a missing piece or an exception gives an empty list.
        ArrayList<String> passwordPacks = new ArrayList<>();

        try {
            // 解析2字节标签
            short mainTag = (short)((pbData[0] & 0xFF) | ((pbData[1] & 0xFF) << 8));

            // 主标题标签验证 - 必须是0x2900
            if (mainTag != wConstTLVReturnPwdpack) {
                return passwordPacks;
            }

            // 获取主标题长度 - 2字节长度
            int mainLength = (pbData[2] & 0xFF) | ((pbData[3] & 0xFF) << 8);
            int subTLVStart = 4;
            // The walk is bounded by the declared payload length, not by the array size.
            int subTLVEnd = subTLVStart + mainLength;

            byte[] currentPasswordData = null;
            int currentPasswordLength = 0;

            // 解析所有子TLV
            for (int i = subTLVStart; i < subTLVEnd; ) {
                // 解析子TLV标签和长度 - 2字节标签和2字节长度
                short subTag = (short)((pbData[i] & 0xFF) | ((pbData[i + 1] & 0xFF) << 8));
                int subLength = (pbData[i + 2] & 0xFF) | ((pbData[i + 3] & 0xFF) << 8);

                if (subTag == wConstTLVReturnPwdpack_Running) {
                    if (subLength == 4) {
                        // 4字节子TLV：密码包长度
                        if (i + 4 + subLength <= subTLVEnd) {
                            // A little-endian 32-bit length. A sub-TLV that would run past the
                            // frame is ignored.
                            currentPasswordLength = (pbData[i + 4] & 0xFF) | ((pbData[i + 5] & 0xFF) << 8) |
                                                  ((pbData[i + 6] & 0xFF) << 16) | ((pbData[i + 7] & 0xFF) << 24);
                        }
                    } else if (subLength > 4) {
                        // 长度大于4，说明包含密码包数据
                        if (i + 4 + subLength <= subTLVEnd) {
                            // 提取密码包数据
                            currentPasswordData = new byte[subLength];
                            System.arraycopy(pbData, i + 4, currentPasswordData, 0, subLength);
                        }
                    }
                }

                // 移动到下一个子TLV
                i += subLength + 4;
            }

            // 按记录的长度截取密码包
            if (currentPasswordData != null && currentPasswordLength > 0) {
                // A length of zero or below, or no text sub-TLV, adds nothing to the list.
                String passwordText = new String(currentPasswordData);
                passwordPacks.add(passwordText.substring(0, Math.min(currentPasswordLength, passwordText.length())));
            }

        } catch (Exception e) {
            // 解析失败时返回已得到的结果
        }

        return passwordPacks;
    }





    /**
     * 启动心跳保活
     */
    public void startHeartbeat() {
        // Synchronized on the client, so concurrent starts cannot leave two heartbeat threads. An
        // existing thread is stopped, with a wait of up to a second, before the new one starts.
        // The new thread is a daemon, so it does not keep the JVM alive.
        synchronized (this) {
            // 如果心跳保活已经在运行，先停止再重新启动
            if (isHeartbeatRunning && heartbeatThread != null) {
                stopHeartbeat();
            }

            // 设置心跳保活运行标志
            isHeartbeatRunning = true;

            // 创建心跳保活线程
            heartbeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 延迟3秒再开始发送心跳包，避免与登录协议冲突
                    try {
                        // An interrupt during this wait is ignored. The loop below still checks
                        // isHeartbeatRunning, which stopHeartbeat clears first.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // 忽略中断异常
                    }

                    // 连续失败次数
                    int consecutiveFailures = 0;

                    while (isHeartbeatRunning) {
                        try {
                            long startTime = System.currentTimeMillis();

                            // 发送心跳包
                            sendHeartbeat();

                            long endTime = System.currentTimeMillis();

                            // 重置失败计数
                            consecutiveFailures = 0;

                            // 动态调整心跳间隔 - 每次成功后逐渐增加间隔，直到达到默认最大值
                            if (currentHeartbeatInterval < DEFAULT_HEARTBEAT_INTERVAL) {
                                // Example: at 20000 ms, each success adds 5000, giving 25000 and
                                // then 30000, where the interval stays.
                                currentHeartbeatInterval = Math.min(currentHeartbeatInterval + 5000, DEFAULT_HEARTBEAT_INTERVAL);
                            }

                            // 等待指定时间后发送下一个心跳包
                            Thread.sleep(currentHeartbeatInterval);

                        } catch (InterruptedException e) {
                            break;
                        } catch (Exception e) {
                            // sendHeartbeat throws when the client is not connected or the write
                            // fails, and each such failure is counted here.
                            consecutiveFailures++;

                            // 连续失败时缩短心跳间隔
                            if (consecutiveFailures >= 2) {
                                // From the second failure in a row, the interval shrinks by 5000
                                // per failure, never below 10000. Example: starting from 30000,
                                // the second and third failures give 25000 and 20000.
                                currentHeartbeatInterval = Math.max(MIN_HEARTBEAT_INTERVAL, currentHeartbeatInterval - 5000);
                            }

                            // 根据shouldAutoReconnect标志决定是否尝试重连
                            if (shouldAutoReconnect && consecutiveFailures >= 3) {
                                // 尝试重连
                                try {
                                    // After three failures in a row with auto-reconnect on, this
                                    // thread reconnects the client itself. Whenever reconnect
                                    // returns, true or false, the count resets, so three more
                                    // failures are needed before the next attempt.
                                    reconnect();
                                    consecutiveFailures = 0; // 重置连续失败计数
                                } catch (Exception reconnectError) {
                                    // 忽略重连异常
                                }
                            }

                            // 等待后再继续
                            try {
                                // After a failure the next try comes within at most 5000 ms,
                                // whatever the current interval.
                                Thread.sleep(Math.min(5000, currentHeartbeatInterval));
                            } catch (InterruptedException sleepEx) {
                                break;
                            }
                        }
                    }
                }
            });

            // 设置为守护线程，这样当应用退出时，心跳保活会自动终止
            heartbeatThread.setDaemon(true);

            // 启动心跳保活
            heartbeatThread.start();
        }
    }

    /**
     * 停止心跳保活
     * 通常在服务器断开连接或上层处理完成后调用
     */
    private void stopHeartbeat() {
        // Called from disconnect, from startHeartbeat and when the watchdog exits. join waits at
        // most 1000 ms.
        isHeartbeatRunning = false;
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            try {
                heartbeatThread.join(1000);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }
        }
    }

    /**
     * 创建一个TLV数据包
     * 实现逻辑：将短类型标签和长度信息添加到数据包中，使用小端序（Little Endian）
     * @param tag 标签值（2字节）
     * @param length 数据长度（2字节）
     * @param value 数据值（可为null）
     * @return 创建的TLV数据包
     */
    private byte[] CreateTLV(short tag, short length, byte[] value) {
        // 分配数据包：4字节头部 + 数据长度
        byte[] packet = new byte[length + 4];

        // 添加标签（2字节）- 小端序存储（低字节在前，高字节在后）
        packet[0] = (byte) (tag & 0xFF);        // 低字节
        // Same little-endian layout as createTLVBuffer, but here the length field comes from the
        // argument. The payload is copied only up to value.length, so a shorter or empty value
        // leaves zero bytes. GetBins, for example, passes an empty array with length 4 and sends 8
        // bytes, four of them zero.
        packet[1] = (byte) ((tag >> 8) & 0xFF); // 高字节

        // 添加长度信息（2字节）- 小端序存储
        packet[2] = (byte) (length & 0xFF);        // 低字节
        packet[3] = (byte) ((length >> 8) & 0xFF); // 高字节

        // 添加值（如果有）- 安全复制
        if (value != null && length > 0) {
            int copyLength = Math.min(length, value.length); // 确保不会越界
            System.arraycopy(value, 0, packet, 4, copyLength);
        }

        return packet;
    }

    /**
     * 将字节数组转换为十六进制字符串（带偏移）
     */
    private String bytesToHex(byte[] bytes, int offset, int length) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        int maxLen = Math.min(offset + length, bytes.length);
        for (int i = offset; i < maxLen; i++) {
            sb.append(String.format("", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 线程安全版本的服务器响应处理方法
     * @param data 接收到的数据
     * @param length 数据长度
     */
    private void processServerResponse(byte[] data, int length) {
        // Copies the frame, logs it, and routes it by its 2-byte tag: 0x0600 goes to
        // SocketTLVGetBins and 0x2900 to the password-pack handling. Frames with any other tag are
        // only logged. The receive thread calls this once per complete frame, and exceptions are
        // caught here.
        final byte[] safeData;

        // 安全地复制数据，避免直接使用可能被修改的原始数组
        try {
            if (data == null || length <= 0) {
                return;
            }

            // The receive thread already passes a fresh array; this copy also trims it to length.
            safeData = new byte[length];
            System.arraycopy(data, 0, safeData, 0, length);
        } catch (Exception e) {
            return;
        }

        // 直接解析TLV结构
        try {
            // 获取TLV标签
            short receivedTag = (short)((safeData[0] & 0xFF) | ((safeData[1] & 0xFF) << 8));

            // 完整数据的16进制
            String fullHex = bytesToHex(safeData, length);

            // 单个字节时显示其16进制值
            String singleByteInfo = "";
            if (length == 1) {
                int byteValue = safeData[0] & 0xFF;
                singleByteInfo = "Single byte: 0x" + Integer.toHexString(byteValue);
            } else {
                singleByteInfo = length + " bytes total";
            }

            // 安全地记录数据接收信息
            String previewHex = bytesToHex(safeData, Math.min(32, length));

            // 显示末尾数据的16进制（如果数据较长）
            if (length > 32) {
                // Frames longer than 32 bytes log only their first and last 32 bytes.
                int lastBytes = Math.min(32, length);
                String lastHex = bytesToHex(safeData, length - lastBytes, lastBytes);
                sendLogCallback("" + Integer.toHexString(receivedTag) +
                    "" + length +
                    "" + singleByteInfo +
                    "" + previewHex +
                    "" + lastHex);
            } else {
                sendLogCallback("" + Integer.toHexString(receivedTag) +
                    "" + length +
                    "" + singleByteInfo +
                    "" + fullHex);
            }

            // 根据标签处理不同类型的响应
            if (receivedTag == wConstTLVReturnGetBins) {
                // 固件数据

                // 发送开始处理固件数据的日志
                if (logCallback != null) {
                    try {
                        logCallback.onLogReceived("开始处理固件响应，长度: " + length);
                        logCallback.onLogReceived("" + bytesToHex(safeData, length));
                    } catch (Exception e) {
                        // 忽略日志回调中的异常
                    }
                }

                // 调用解析方法处理数据
                try {
                    SocketTLVGetBins(safeData);
                } catch (Exception e) {
                    if (logCallback != null) {
                        try {
                            logCallback.onLogReceived("" + e.getMessage());
                        } catch (Exception ex) {
                            // 忽略日志回调中的异常
                        }
                    }
                    if (binCallback != null) {
                        binCallback.onBinError("" + e.getMessage());
                    }
                }

                // 发送完成处理的日志
                if (logCallback != null) {
                    logCallback.onLogReceived("固件响应处理完成");
                }
            } else if (receivedTag == wConstTLVReturnPwdpack) {
                // 密码包数据 - 解析后添加到密码包列表
                try {
                    // Each frame's text is added to passwordPackList. The list is delivered only
                    // when a frame carries the 0x2902 finish sub-tag, which may be this frame or a
                    // later one.
                    ArrayList<String> passwordPacks = SocketTLVReturnGetPwdpack(safeData);
                    if (!passwordPacks.isEmpty()) {
                        processPasswordPackData(passwordPacks);
                        for (int i = 0; i < passwordPacks.size(); i++) {
                        }
                    }

                    // 检查是否包含完成标记
                    boolean hasFinishTag = false;
                    int totalTLVLength = (safeData[2] & 0xFF) | ((safeData[3] & 0xFF) << 8);
                    int i = 4;
                    // A second pass over the same sub-TLVs that looks only for the finish tag. A
                    // header that would cross the declared end stops the scan.
                    while (i < totalTLVLength + 4) {
                        if (i + 3 >= totalTLVLength + 4) {
                            break;
                        }
                        short subTag = (short)((safeData[i] & 0xFF) | ((safeData[i + 1] & 0xFF) << 8));
                        int subLength = (safeData[i + 2] & 0xFF) | ((safeData[i + 3] & 0xFF) << 8);
                        if (subTag == wConstTLVReturnPwdpack_Finish) {
                            hasFinishTag = true;
                            break;
                        }
                        i += subLength + 4;
                    }

                    // 收到完成标记时传递密码包数据
                    if (hasFinishTag) {
                        // finishPasswordPack stops the 30-second timer before delivering, so no
                        // timeout error follows a successful delivery.
                        finishPasswordPack();
                    }
                } catch (Exception e) {
                    // A frame that throws here fails the request and stops the timer.
                    if (passwordPackCallback != null) {
                        passwordPackCallback.onPasswordError("" + e.getMessage());
                    }
                    stopPasswordPackTimer();
                }
            }

        } catch (Exception e) {
            // 忽略处理异常
        }
    }

    /**
     * 发送心跳包
     */
    private void sendHeartbeat() throws IOException {
        // 发送无负载的心跳包；未连接或发送失败时抛出异常，由心跳线程计入连续失败并重连
        // 检查连接状态
        if (!isConnected() || socket == null || socket.isClosed() || socket.isOutputShutdown() || outputStream == null) {
            // Checked before writing, so an offline client counts as a heartbeat failure without
            // touching a null stream.
            throw new IOException("not connected");
        }

        // 心跳包格式：仅包含4字节头部，无负载
        byte[] heartbeatPacket = CreateTLV(wConstTLVHeartbeat, (short)0, null);

        // 获取发送锁，发送心跳包
        synchronized (sendLock) {
            // sendLock keeps this 4-byte frame from interleaving with login or request frames
            // written by other threads.
            outputStream.write(heartbeatPacket);
            outputStream.flush();
        }
    }

    /**
     * 处理心跳包响应
     * 心跳包标签的数据不处理，其他类型的响应交给processServerResponse
     * @param data 接收到的数据
     * @param length 数据长度
     */
    private void processHeartbeatResponse(byte[] data, int length) {
        // Drops frames tagged as heartbeats and forwards every other frame to
        // processServerResponse. Null data or a non-positive length returns at once.
        try {
            // 检查接收到的数据是否有效
            if (data == null || length <= 0) {
                return;
            }

            // 解析接收到的数据标签
            short receivedTag = (short)((data[0] & 0xFF) | ((data[1] & 0xFF) << 8));

            if (receivedTag == wConstTLVHeartbeat) {
                // 心跳包不需要处理
            } else {
                // 处理其他数据
                processServerResponse(data, length);
            }
        } catch (Exception e) {
            // 忽略处理异常
        }
    }

    /**
     * 检查是否可以进行重连
     * @return 是否可以重连
     */
    private boolean canReconnect() {
        // Rate limit: an attempt is allowed when at least 5000 ms have passed since the last
        // allowed one, and the time is recorded only then. Example: last allowed at t, a call at t
        // + 3000 gives false, and a call at t + 5000 gives true and moves the mark.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastReconnect = currentTime - lastReconnectTime;

        if (timeSinceLastReconnect >= 5000) { // 5秒重连间隔
            lastReconnectTime = currentTime;
            return true;
        } else {
            long remainingTime = (5000 - timeSinceLastReconnect) / 1000; // 剩余秒数
            return false;
        }
    }

    /**
     * 检查网络是否可用
     * @return 网络是否可用
     */
    private boolean isNetworkAvailable() {
        // Counts the network as available when serverAddress resolves. An IP literal needs no
        // lookup, and no connection is opened.
        try {
            // 尝试解析服务器地址
            InetAddress.getByName(serverAddress);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts a firmware-list request. It checks the connection, resets binList and every bin field
     * under the client's monitor, then writes an 8-byte 0x0500 frame under sendLock. Returns 8
     * when the write succeeds, or -1 after reporting onBinError on any failure. Records arrive
     * later on the receive thread through BinCallback; this method does not wait for them.
     */
    public int GetBins(int iCallNodeCount) {
        try {
            // 检查连接状态
            if (!isConnected()) {
                if (binCallback != null) {
                    binCallback.onBinError("未连接到服务器");
                }
                return -1;
            }

            // 检查Socket状态
            if (socket == null || socket.isClosed() || socket.isOutputShutdown()) {
                if (binCallback != null) {
                    binCallback.onBinError("");
                }
                return -1;
            }

            // 检查输出流状态
            if (outputStream == null) {
                if (binCallback != null) {
                    binCallback.onBinError("");
                }
                return -1;
            }

            // 初始化固件相关变量
            synchronized (this) {
                // The reset must come before the send, because once the request is out the receive
                // thread may start filling these fields.
                binList.clear();
                isBinReceiving = true;
                binReceiveStartTime = System.currentTimeMillis();

                // 重置固件解析状态变量
                binFieldIndex = 0;
                binId = 0;
                binCreateTime = 0L;
                binUserId = 0L;
                binName = "";
                binFilePath = "";
                binDeviceType = 0;
                binSize = 0;
                binType = 0;
                binVersion = 0;
                binData = new byte[0];
                binStatus = 0;
                binUpdateTime = 0L;
                binDeleteTime = 0L;
                binIsDeleted = 0;
                binClassifiedName = "";
                binDevice_type = "";
            }

            // 创建固件请求数据包：4字节头部 + 4字节数据
            byte[] packet = CreateTLV(wConstTLVGetBins, (short)4, new byte[]{});
            // packetLength is 8: a 4-byte header plus four zero payload bytes.
            int packetLength = packet.length;

            // 发送数据包
            synchronized (sendLock) {
                try {
                    // 发送完整数据包
                    outputStream.write(packet);
                    outputStream.flush();
                } catch (IOException e) {
                    String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                    if (binCallback != null) {
                        binCallback.onBinError("发送数据时发生IO异常: " + errorMsg);
                    }
                    return -1;
                } catch (Exception e) {
                    String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                    if (binCallback != null) {
                        binCallback.onBinError("发送数据时发生异常: " + errorMsg);
                    }
                    return -1;
                }
            }

            // 直接返回实际发送的字节数
            return packetLength;
        } catch (Exception e) {
            String errorMsg = e.getMessage() != null ? e.getMessage() : "";
            if (binCallback != null) {
                binCallback.onBinError("" + errorMsg);
            }
            return -1;
        }
    }

    /**
     * 获取固件数据
     */
    public int GetBins() {
        // Delegates with a count of 1.
        return GetBins(1);
    }

    /**
     * 获取密码包
     * @return 发送的数据长度，失败返回-1
     */
    public int GetPasswordPack(int iCallNodeCount) {
        // 重置错误信息
        passwordPackError = "";

        // Sends a 0x2800 request with four zero payload bytes and arms the 30-second timer. On
        // failure it returns -1 and leaves the reason in passwordPackError for
        // getPasswordPackError. On success it returns 8 after a fixed one-second sleep on the
        // calling thread. The password text arrives later through PasswordPackCallback.
        try {
            // 检查连接状态
            if (!isConnected()) {
                passwordPackError = "未连接到服务器";
                return -1;
            }

            // 检查Socket状态
            if (socket == null || socket.isClosed() || socket.isOutputShutdown()) {
                passwordPackError = "";
                return -1;
            }

            // 检查输出流状态
            if (outputStream == null) {
                passwordPackError = "";
                return -1;
            }

            // 创建密码包请求：发送wConstTLVCallGetPasswordTxts(0x2800)，带4字节数据
            byte[] packet = CreateTLV(wConstTLVCallGetPasswordTxts, (short)4, new byte[]{});
            int packetLength = packet.length;

            // 验证请求包大小是否正确：4字节头部 + 4字节数据 = 8字节
            if (packetLength != 8) {
                // 记录错误信息
                passwordPackError = "" + packetLength + "";
                return -1;
            }

            // 开始定时器接收密码包数据
            // Started before sending: it clears the list that the reply fills
            startPasswordPackTimer();

            // 发送数据包
            synchronized (sendLock) {
                try {
                    // 发送完整数据包
                    outputStream.write(packet);
                    outputStream.flush();
                } catch (IOException e) {
                    String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                    // 记录错误信息
                    passwordPackError = "发送数据时发生IO异常: " + errorMsg;
                    // Stops the timer armed above, so a send failure is not also reported as a
                    // timeout 30 seconds later.
                    stopPasswordPackTimer();
                    return -1;
                } catch (Exception e) {
                    String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                    // 记录错误信息
                    passwordPackError = "发送数据时发生异常: " + errorMsg + " (" + e.getClass().getSimpleName() + ")";
                    stopPasswordPackTimer();
                    return -1;
                }
            }

            // 延迟1秒，避免与其他操作混淆
            try {
                // Blocks the caller for one second, although the reply is handled on the receive
                // thread. An interrupt ends the sleep early and is swallowed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }

            // 直接返回实际发送的字节数
            return packetLength;
        } catch (Exception e) {
            String errorMsg = e.getMessage() != null ? e.getMessage() : "";
            // 记录错误信息
            passwordPackError = "" + errorMsg;
            return -1;
        }
    }

    /**
     * 获取密码包错误信息
     * @return 错误信息
     */
    public String getPasswordPackError() {
        // 如果没有错误信息，返回空字符串
        if (passwordPackError == null || passwordPackError.isEmpty() || passwordPackError.equals("null") || passwordPackError.equals("")) {
            // null, an empty string or the text "null" all count as no error.
            return "";
        }

        // 确保错误信息完整传递，不进行截断
        String msg = passwordPackError;
        // A send exception message gets a network-send prefix; other messages come back as stored.
        if (msg.contains("发送数据时发生异常")) {
            // 保持发送异常信息
            return "网络发送错误: " + msg;
        } else if (msg.contains("")) {
            return "" + msg;
        } else if (msg.contains("")) {
            return "" + msg;
        } else if (msg.contains("未连接到服务器")) {
            // 保持未连接错误信息
            return "" + msg;
        } else if (msg.contains("Socket")) {
            // 保持Socket相关错误信息
            return "" + msg;
        } else if (msg.contains("")) {
            return "" + msg;
        }
        return msg;
    }

    /**
     * 启动密码包接收定时器
     */
    private void startPasswordPackTimer() {
        // Clears the collected passwords, restarts the clock and replaces any earlier timer. The
        // new Timer calls onTimer every 10 ms on its own thread, starting after 10 ms.
        passwordPackList.clear();
        passwordPackStartTime = System.currentTimeMillis();

        // 取消之前的定时器
        if (passwordPackTimer != null) {
            passwordPackTimer.cancel();
            passwordPackTimer = null;
        }

        // 创建新的定时器，每10ms执行一次
        passwordPackTimer = new Timer();
        passwordPackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick only checks for the timeout; the password data itself is collected on
                // the receive thread.
                onTimer(iConstTimerRecivePwdpack);
            }
        }, 10, 10);
    }

    /**
     * 停止密码包接收定时器
     */
    private void stopPasswordPackTimer() {
        // Timer.cancel lets a tick that is already running finish but schedules no more. The field
        // is set to null so the next start creates a new Timer.
        if (passwordPackTimer != null) {
            passwordPackTimer.cancel();
            passwordPackTimer = null;
        }
    }

    /**
     * 定时器回调函数
     * @param timerId 定时器ID
     */
    private void onTimer(int timerId) {
        if (timerId == iConstTimerRecivePwdpack) {
            long currentTime = System.currentTimeMillis();
            // Example: a timer started at t and ticking at t + 30,001 ms exceeds 30,000, so the
            // timer is cancelled and onPasswordError fires.
            if ((currentTime - passwordPackStartTime) > PASSWORD_PACK_TIMEOUT) {
                // 超时处理
                stopPasswordPackTimer();
                if (passwordPackCallback != null) {
                    passwordPackCallback.onPasswordError("密码包获取超时");
                }
            }
        }
    }

    /**
     * 处理密码包数据
     * @param passwordPacks 密码包列表
     */
    private void processPasswordPackData(ArrayList<String> passwordPacks) {
        // Accumulates the texts from every password-pack frame since the timer was started.
        passwordPackList.addAll(passwordPacks);
    }

    /**
     * 处理密码包完成
     */
    private void finishPasswordPack() {
        // Nothing is delivered if no text was collected. The timer is still stopped, so no timeout
        // error is reported either.
        stopPasswordPackTimer();
        if (passwordPackCallback != null && !passwordPackList.isEmpty()) {
            passwordPackCallback.onPasswordReceived(passwordPackList);
        }
    }

    /**
     * Outcome of login: whether it succeeded, the raw 0x02xx state code and, for successful
     * replies, the user and client-IP details read by parseLoginResponse. Fields left unset stay
     * null or 0.
     */
    public static class LoginResult {
        private boolean success;
        /**
         * One of the wConstTLVLoginReturn_* codes. It stays 0 when login returned before reading a
         * reply, for example when no socket was connected.
         */
        private int loginState;
        private UserBean userBean;
        private String clientIpAddress; // 客户端IP地址
        private String clientIpBlackListState; // IP黑名单检查状态

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public int getLoginState() {
            return loginState;
        }

        public void setLoginState(int loginState) {
            this.loginState = loginState;
        }

        public UserBean getUserBean() {
            return userBean;
        }

        public void setUserBean(UserBean userBean) {
            this.userBean = userBean;
        }

        public String getClientIpAddress() {
            return clientIpAddress;
        }

        public void setClientIpAddress(String clientIpAddress) {
            this.clientIpAddress = clientIpAddress;
        }

        public String getClientIpBlackListState() {
            return clientIpBlackListState;
        }

        public void setClientIpBlackListState(String clientIpBlackListState) {
            this.clientIpBlackListState = clientIpBlackListState;
        }
    }
}
