/*
 * Sends debug messages to the Android log under one fixed tag, gated by a process-wide flag that
 * starts enabled.
 */
package log;

import android.util.Log;

public class LogUtil {
    private static boolean enabled = true;



    public static void log(String msg){
        if (!enabled){
            return;
        }

        Log.d("CH347LOG", msg);
    }

    public static void setEnabled(boolean enabled) {
        LogUtil.enabled = enabled;
    }

    /**
     * Discards its message whatever the enabled flag is.
     */
    public static void logStub(String msg){

    }

}
