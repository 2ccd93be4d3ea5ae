package com.example.iichib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask替代方案
 * 使用ExecutorService和Handler实现类似AsyncTask的功能
 */
public class AsyncTaskExecutor {
    /**
     * One shared thread, so tasks run one at a time in submission order across the whole app.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    
    /**
     * 执行异步任务
     * @param params 参数
     * @param callback 回调接口
     * @param <Params> 参数类型
     * @param <Result> 结果类型
     */
    public static <Params, Result> void execute(final Params params, final AsyncTaskCallback<Params, Result> callback) {
        EXECUTOR.execute(() -> {
            try {
                // 在后台线程执行
                final Result result = callback.doInBackground(params);
                
                // 在主线程处理结果
                MAIN_HANDLER.post(() -> callback.onPostExecute(result));
            } catch (Exception e) {
                // Any Exception from doInBackground goes to onError on the main thread, and
                // onPostExecute is then not called.
                MAIN_HANDLER.post(() -> callback.onError(e));
            }
        });
    }
    
    /**
     * 关闭执行器
     */
    public static void shutdown() {
        // The executor is static, so once it is shut down, every later execute call from anywhere
        // in the app is rejected.
        EXECUTOR.shutdown();
    }
    
    /**
     * 异步任务回调接口
     * @param <Params> 参数类型
     * @param <Result> 结果类型
     */
    public interface AsyncTaskCallback<Params, Result> {
        /**
         * 在后台线程执行
         * @param params 参数
         * @return 结果
         */
        Result doInBackground(Params params);
        
        /**
         * 在主线程处理结果
         * @param result 结果
         */
        void onPostExecute(Result result);
        
        /**
         * 处理错误
         * @param exception 异常
         */
        void onError(Exception exception);
    }
}
