/*
 * Stand-in for the phone (the host program): starts the app under Robolectric as a launcher
 * starts it, with the simulated CH347 adapter of stubs/adapter plugged in, and prints what the
 * screen then shows: the texts of its visible views, and those of a dialog on top.
 *
 * Run (README): mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *                   -Dapp.module=stubs/data/sfp.bin -Dapp.flash=stubs/data/flash.bin
 * app.module / app.flash: the adapter's module image and SPI flash image (either may be left out).
 */
package host;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.iichib.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import adapter.SimulatedAdapter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String module = System.getProperty("app.module");
        String flash = System.getProperty("app.flash");
        SimulatedAdapter.plugIn(RuntimeEnvironment.getApplication(),
                module == null || module.isEmpty() ? null : new File(module),
                flash == null || flash.isEmpty() ? null : new File(flash));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
