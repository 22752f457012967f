/*
 * Checks plugin updating against a version server run on this machine. On the first init there is
 * no installed plugin, so the server's APK is downloaded and copied into the app's files while the
 * init dialog shows progress. A second init against the same version shows no messages.
 * initAgainst records the dialog's messages by watching its TextView, which it reaches through
 * reflection.
 */
package com.u8.sdk;

import static com.garvator.magicbeansdk_plugin.MBSDK.callback;
import static com.u8.sdk.YaodianSDKTest.STAND_IN_APK;
import static com.u8.sdk.YaodianSDKTest.idleUntil;
import static com.u8.sdk.YaodianSDKTest.init;
import static com.u8.sdk.YaodianSDKTest.installedPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvator.magicbeansdk.MBSDK;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import versionserver.PluginVersionServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

    /** Starts the adapter with the version server on this machine; returns each message the init dialog shows. */
    private static List<String> initAgainst(PluginVersionServer server) throws Exception {
        YaodianSDKTest.hostStarts();
        // Set only around init, then cleared so the property does not carry into other tests run
        // in the same JVM.
        System.setProperty("modousdk_host", server.address());
        init("key-1", "1001");
        System.clearProperty("modousdk_host");
        // ydInitView is a static field of the adapter's MBSDK, so it is read with get(null); child
        // 1 of that layout is the message TextView.
        Field view = MBSDK.class.getDeclaredField("ydInitView");
        view.setAccessible(true);
        final List<String> shown = new ArrayList<String>();
        ((TextView) ((ViewGroup) view.get(null)).getChildAt(1)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Records the text each time it changes, so the list keeps the messages in the order
            // they were shown.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher is attached only after init returns, so only text set after that point is
        // recorded; the wait ends once the plugin holds its callback.
        idleUntil(() -> callback != null);
        return shown;
    }

    @Test
    public void newerPluginIsDownloadedAndCopiedThenNoneIsOffered() throws Exception {
        PluginVersionServer server = new PluginVersionServer(new File(STAND_IN_APK), "2.5.0");
        try {
            // Starts with no installed plugin, so the first init has to download one.
            assertFalse(installedPlugin().exists());
            List<String> shown = initAgainst(server);
            assertEquals("更新完成", shown.get(shown.size() - 1));
            assertEquals("更新中：100%", shown.get(shown.size() - 2));
            // Files.mismatch returns -1 only when the two files are byte-for-byte equal.
            assertEquals(-1, Files.mismatch(installedPlugin().toPath(), Paths.get(STAND_IN_APK)));

            // the installed plugin, loaded though it isn't the pinned one, is now as new as the server's: init goes on at once
            assertEquals(List.of(), initAgainst(server));
        } finally {
            server.stop();
        }
    }
}
