package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class BinTemplateActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Path data;
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        // A copy of the stand-in's data, so that a test can add a template on the server side
        data = temp.getRoot().toPath();
        Path from = Path.of("stubs/loginserver/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.equals(from)) Files.copy(f, data.resolve(from.relativize(f).toString()));
            }
        }
        server = new LoginServer("127.0.0.1", 0, data);
        AppTestSupport.plugIn(null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopLoginServer(server);
    }

    @Test
    public void serverTemplatesAreListedByFolderLoadedAndRefreshed() throws Exception {
        AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("hideServerFirmware", false).commit();
        BinTemplateActivity bins = AppTestSupport.openAfterOnlineLogin(BinTemplateActivity.class, server.getPort());
        bins.findViewById(R.id.radio_server).performClick();
        AppTestSupport.waitFor(() -> rows(bins).equals(Arrays.asList("服务器", "Generic")));
        click(bins, "Generic");
        assertEquals(Arrays.asList("服务器", "Generic", "qsfp-demo.bin", "sfp-demo.bin"), rows(bins));
        // Each record keeps its own ID (the activity caches the records it received)
        String cache = bins.getSharedPreferences("FirmwareCache", Context.MODE_PRIVATE).getString("firmware_data", "");
        assertTrue(cache, cache.contains("\"ID\":1,") && cache.contains("\"ID\":2,"));

        // Refresh asks the server again: a template added there shows up
        Files.write(data.resolve("templates/Generic/new.bin"), new byte[] {3, 4});
        bins.findViewById(R.id.button_refresh).performClick();
        AppTestSupport.waitFor(() -> rows(bins).equals(Arrays.asList("服务器", "Generic")));
        click(bins, "Generic");
        assertEquals(Arrays.asList("服务器", "Generic", "new.bin", "qsfp-demo.bin", "sfp-demo.bin"), rows(bins));

        click(bins, "sfp-demo.bin");
        bins.findViewById(R.id.button_load).performClick();
        Intent result = shadowOf(bins).getResultIntent();
        byte[] template = Files.readAllBytes(data.resolve("templates/Generic/sfp-demo.bin"));
        assertArrayEquals(Arrays.copyOf(template, 512), result.getByteArrayExtra("firmwareData"));
        assertEquals(512, result.getIntExtra("firmwareSize", 0));
        for (String segment : new String[] {"loadA0L", "loadA0U", "loadA2L", "loadA2U"}) {
            assertTrue(segment, result.getBooleanExtra(segment, false));
        }
    }

    @Test
    public void anEmptyServerListReplacesTheOldTree() throws Exception {
        AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("hideServerFirmware", false).commit();
        BinTemplateActivity bins = AppTestSupport.openAfterOnlineLogin(BinTemplateActivity.class, server.getPort());
        bins.findViewById(R.id.radio_server).performClick();
        AppTestSupport.waitFor(() -> rows(bins).equals(Arrays.asList("服务器", "Generic")));
        try (Stream<Path> files = Files.walk(data.resolve("templates"))) {
            files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        }
        bins.findViewById(R.id.button_refresh).performClick();
        AppTestSupport.waitFor(() -> rows(bins).equals(Arrays.asList("服务器")));
    }

    @Test
    public void localSourceListsVendorPartFilesAndLoadsOne() throws Exception {
        File part = new File(AppTestSupport.context().getExternalFilesDir(null), "LocalFirmware/Acme/X1");
        part.mkdirs();
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        Files.write(new File(part, "module.bin").toPath(), image);
        Files.write(new File(part, "notes.txt").toPath(), new byte[] {1});
        BinTemplateActivity bins = AppTestSupport.openAfterOnlineLogin(BinTemplateActivity.class, server.getPort());
        click(bins, "Acme");
        click(bins, "X1");
        assertEquals(Arrays.asList("LocalFirmware", "Acme", "X1", "module.bin"), rows(bins));

        click(bins, "module.bin");
        bins.findViewById(R.id.button_load).performClick();
        Intent result = shadowOf(bins).getResultIntent();
        assertArrayEquals(image, result.getByteArrayExtra("firmwareData"));
        assertEquals(300, result.getIntExtra("firmwareSize", 0));
        assertTrue(result.getBooleanExtra("loadA2L", false));
        assertFalse(result.getBooleanExtra("loadA2U", false));
    }

    @Test
    public void aLocalFileGoneBeforeLoadingLoadsNothing() throws Exception {
        File part = new File(AppTestSupport.context().getExternalFilesDir(null), "LocalFirmware/Acme/X1");
        part.mkdirs();
        File module = new File(part, "module.bin");
        Files.write(module.toPath(), new byte[] {1, 2, 3});
        BinTemplateActivity bins = AppTestSupport.openAfterOnlineLogin(BinTemplateActivity.class, server.getPort());
        click(bins, "Acme");
        click(bins, "X1");
        click(bins, "module.bin");
        assertTrue(module.delete());
        bins.findViewById(R.id.button_load).performClick();
        assertNull(shadowOf(bins).getResultIntent());
        assertFalse(bins.isFinishing());
    }

    private static List<String> rows(BinTemplateActivity bins) {
        AppTestSupport.idle();
        RecyclerView list = bins.findViewById(R.id.recycler_view_bin_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.bin_item_text)).getText().toString());
        }
        return names;
    }

    private static void click(BinTemplateActivity bins, String name) {
        RecyclerView list = bins.findViewById(R.id.recycler_view_bin_items);
        int row = rows(bins).indexOf(name);
        assertTrue(name + " not listed", row >= 0);
        View item = list.getChildAt(row);
        item.performClick();
        AppTestSupport.idle();
    }
}
