package com.example.iichib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adapter.SimulatedAdapter;
import loginserver.LoginServer;
import cn.zenmerel.ch347lib.CH347Manager;

/** Takes the app from its start as a phone starts it, with the simulated adapter of stubs/. */
final class AppTestSupport {
    static final String OFFLINE_TOKEN = "www.flashtool.example";

    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plugs in the adapter with stubs/data/flash.bin and the given module image (null: none). */
    static void plugIn(String moduleImage) throws Exception {
        SimulatedAdapter.plugIn(context(), moduleImage == null ? null : new File(moduleImage),
                new File("stubs/data/flash.bin"));
    }

    static void acceptTerms() {
        context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("terms_accepted", true).commit();
    }

    static MainActivity startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, with its clock, until the condition holds or 5 s have passed. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 5000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Offline login with the given token; returns the intent of the screen it starts, or null. */
    static Intent offlineLogin(MainActivity activity, String token) {
        ((CheckBox) activity.findViewById(R.id.offline_checkbox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.token_edit)).setText(token);
        activity.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.findViewById(R.id.login_button).isEnabled());
        return next[0];
    }

    /** Starts the app, logs in offline and opens the given screen as package selection does. */
    static <T extends Activity> T openAfterOfflineLogin(Class<T> screen) {
        acceptTerms();
        Intent login = offlineLogin(startMain(), OFFLINE_TOKEN);
        Intent intent = new Intent(context(), screen).putExtras(login.getExtras());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The login server stand-in on this machine, fed from stubs/loginserver/data. */
    static LoginServer startLoginServer() throws IOException {
        return new LoginServer("127.0.0.1", 0, Path.of("stubs/loginserver/data"));
    }

    /** Stops the stand-in and ends the app's session with it, so the next test starts logged out. */
    static void stopLoginServer(LoginServer server) throws IOException {
        server.close();
        SocketClient.getInstance().disconnect();
    }

    /** Online login at 127.0.0.1:port; returns the intent of the screen it starts, or null. */
    static Intent onlineLogin(MainActivity activity, int port, String password) {
        ((EditText) activity.findViewById(R.id.server_edit)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.port_edit)).setText(String.valueOf(port));
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((EditText) activity.findViewById(R.id.token_edit)).setText(OFFLINE_TOKEN);
        activity.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.findViewById(R.id.login_button).isEnabled());
        return next[0];
    }

    /** Starts the app, logs in online as the stand-in's user and opens the given screen. */
    static <T extends Activity> T openAfterOnlineLogin(Class<T> screen, int port) {
        acceptTerms();
        Intent login = onlineLogin(startMain(), port, "123456");
        Intent intent = new Intent(context(), screen).putExtras(login.getExtras());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Closes what the app left open on the adapter and its USB receiver, so the next test starts afresh. */
    static void closeAdapter() {
        try {
            CH347Manager.getInstance().close(context());
        } catch (IllegalArgumentException receiverOfAnEarlierTest) {
        }
    }
}
