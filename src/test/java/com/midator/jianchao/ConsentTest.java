/*
 * Checks the two ways past the consent dialog that leave the game unstarted: a stored consent
 * string that does not match what the app now expects, and declining.
 */
package com.midator.jianchao;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void consentToAnEarlierPolicyVersionAsksAgain() {
        // commit writes synchronously, so the record is in place before the driver builds the
        // activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("jianchao_privacy", Context.MODE_PRIVATE)
            .edit().putString("accepted", "10712-v2-20260101").commit();
        AppDriver app = new AppDriver();
        assertNotNull(app.dialog());
        // No bridge means the game page was never started behind the dialog.
        assertNull(app.webView());
    }

    @Test
    public void decliningFinishesTheTaskWithoutStartingTheGame() {
        AppDriver app = new AppDriver();
        // Declining finishes the activity; the bridge is never created.
        app.tap("不同意并退出");
        assertTrue(app.activity().isFinishing());
        assertNull(app.webView());
    }
}
