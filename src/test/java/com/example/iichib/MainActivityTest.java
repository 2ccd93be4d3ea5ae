package com.example.iichib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void offlineLoginWithTokenOpensPackageSelection() throws Exception {
        AppTestSupport.plugIn(null);
        AppTestSupport.acceptTerms();
        Intent next = AppTestSupport.offlineLogin(AppTestSupport.startMain(), AppTestSupport.OFFLINE_TOKEN);
        assertNotNull(next);
        assertEquals(PackageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_offline_login", false));
    }
}
