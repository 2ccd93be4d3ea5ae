package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The hex/ASCII editors of module memory: the detail screens and the first page of each home screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailEditorsTest {

    private static final List<Class<? extends AppCompatActivity>> DETAIL_SCREENS = Arrays.asList(
            SfpDetailActivity.class, QsfpDetailActivity.class, XfpDetailActivity.class, CmisDetailActivity.class);
    private static final List<Class<? extends FragmentActivity>> HOME_SCREENS = Arrays.asList(
            SfpMainActivity.class, QsfpMainActivity.class, XfpMainActivity.class, CmisMainActivity.class);

    private FragmentActivity home;

    @Test
    public void asciiModeSavesAndAppliesEveryByteAsItWas() throws Exception {
        for (Class<? extends AppCompatActivity> screen : DETAIL_SCREENS) {
            AppCompatActivity detail = detail(screen, allBytes());
            detail.findViewById(R.id.radio_ascii).performClick();
            detail.findViewById(R.id.save_bin_button).performClick();
            assertArrayEquals(screen.getSimpleName(), allBytes(),
                    Files.readAllBytes(new File(detail.getExternalFilesDir(null), "LocalFirmware/S1.bin").toPath()));
            detail.findViewById(R.id.apply_button).performClick();
            assertArrayEquals(screen.getSimpleName(), allBytes(), resultData(detail));
        }
    }

    @Test
    public void aFileLoadedInAsciiModeIsAppliedAsItWas() throws Exception {
        File file = File.createTempFile("module", ".bin");
        Files.write(file.toPath(), allBytes());
        for (Class<? extends AppCompatActivity> screen : DETAIL_SCREENS) {
            byte[] letters = new byte[512];
            Arrays.fill(letters, (byte) 'A');
            AppCompatActivity detail = detail(screen, letters);
            detail.findViewById(R.id.radio_ascii).performClick();
            load(detail, Uri.fromFile(file));
            detail.findViewById(R.id.apply_button).performClick();
            assertArrayEquals(screen.getSimpleName(), allBytes(), resultData(detail));
        }
    }

    @Test
    public void aLoadedFileOutlivesModeSwitches() throws Exception {
        File file = File.createTempFile("module", ".bin");
        Files.write(file.toPath(), allBytes());
        for (Class<? extends AppCompatActivity> screen : DETAIL_SCREENS) {
            AppCompatActivity detail = detail(screen, new byte[512]);
            load(detail, Uri.fromFile(file));
            detail.findViewById(R.id.radio_ascii).performClick();
            detail.findViewById(R.id.radio_hex).performClick();
            detail.findViewById(R.id.apply_button).performClick();
            assertArrayEquals(screen.getSimpleName(), allBytes(), resultData(detail));
        }
    }

    @Test
    public void aFileThatArrivesInPiecesIsLoadedWhole() throws Exception {
        File file = File.createTempFile("module", ".bin");
        Files.write(file.toPath(), allBytes());
        Uri uri = Uri.parse("content://documents/module.bin");
        for (Class<? extends AppCompatActivity> screen : DETAIL_SCREENS) {
            AppCompatActivity detail = detail(screen, new byte[512]);
            shadowOf(detail.getContentResolver()).registerInputStream(uri, new FileInputStream(file) {
                @Override
                public int read(byte[] b) throws IOException {
                    return read(b, 0, b.length);
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 100));
                }
            });
            load(detail, uri);
            detail.findViewById(R.id.apply_button).performClick();
            assertArrayEquals(screen.getSimpleName(), allBytes(), resultData(detail));
        }
    }

    @Test
    public void hexDigitsAreTypedInOrder() throws Exception {
        for (Class<? extends FragmentActivity> screen : HOME_SCREENS) {
            EditText a0l = editorPage(screen).findViewById(R.id.dialog_hex_a0l_edit);
            a0l.setText("");
            for (char digit : "1234".toCharArray()) {
                a0l.getText().insert(a0l.getSelectionStart(), String.valueOf(digit));
            }
            assertEquals(screen.getSimpleName(), "12 34", a0l.getText().toString());
        }
    }

    @Test
    public void asciiModeAppliesEveryByteAsItWasOnTheHomePages() throws Exception {
        for (Class<? extends FragmentActivity> screen : HOME_SCREENS) {
            View page = editorPage(screen);
            System.arraycopy(allBytes(), 0, moduleBuffer(), 0, 512);
            page.findViewById(R.id.radio_ascii).performClick();
            fragment("f0").getClass().getMethod("refreshData").invoke(fragment("f0"));
            page.findViewById(R.id.apply_button).performClick();
            AppTestSupport.idle();
            assertArrayEquals(screen.getSimpleName(), allBytes(), moduleBuffer());
        }
    }

    @Test
    public void aDotTypedAsHexIsAppliedFromAsciiMode() throws Exception {
        for (Class<? extends FragmentActivity> screen : Arrays.asList(CmisMainActivity.class, QsfpMainActivity.class)) {
            View page = editorPage(screen);
            Arrays.fill(moduleBuffer(), (byte) 0);
            fragment("f0").getClass().getMethod("refreshData").invoke(fragment("f0"));
            EditText a0l = page.findViewById(R.id.dialog_hex_a0l_edit);
            a0l.setText("2E" + a0l.getText().toString().substring(2));
            page.findViewById(R.id.radio_ascii).performClick();
            page.findViewById(R.id.apply_button).performClick();
            AppTestSupport.idle();
            assertEquals(screen.getSimpleName(), 0x2E, moduleBuffer()[0]);
            assertEquals(screen.getSimpleName(), 0, moduleBuffer()[1]);
        }
    }

    private static byte[] allBytes() {
        byte[] bytes = new byte[512];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    private static <T extends AppCompatActivity> T detail(Class<T> screen, byte[] data) {
        Intent intent = new Intent(AppTestSupport.context(), screen).putExtra("extra_data", data).putExtra("serial", "S1");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void load(Activity detail, Uri uri) {
        detail.findViewById(R.id.load_bin_button).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static byte[] resultData(Activity detail) {
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        return shadowOf(detail).getResultIntent().getByteArrayExtra("result_data");
    }

    private View editorPage(Class<? extends FragmentActivity> screen) throws Exception {
        AppTestSupport.plugIn(null);
        home = AppTestSupport.openAfterOfflineLogin(screen);
        AppTestSupport.idle();
        ((ViewPager2) screen.getMethod("getViewPager").invoke(home)).setCurrentItem(0, false);
        AppTestSupport.idle();
        return fragment("f0").getView();
    }

    private Fragment fragment(String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private byte[] moduleBuffer() throws Exception {
        Fragment page = fragment("f1");
        for (String getter : new String[]{"getSfpDataBuffer", "getQsfpDataBuffer", "getXfpDataBuffer", "getCmisDataBuffer"}) {
            try {
                return (byte[]) page.getClass().getMethod(getter).invoke(page);
            } catch (NoSuchMethodException e) {
                // the next page kind
            }
        }
        throw new AssertionError("no module buffer on " + page.getClass().getSimpleName());
    }
}
