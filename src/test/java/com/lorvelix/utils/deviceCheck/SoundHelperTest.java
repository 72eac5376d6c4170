package com.lorvelix.utils.deviceCheck;

import static com.lorvelix.ModuleCalls.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;


import com.lorvelix.ModuleCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SoundHelperTest {
    private Activity activity;
    private SoundHelper module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = (SoundHelper) ModuleCalls.moduleOf(new SettingsHelper(), activity);
    }

    @Test(timeout = 20000)
    public void commandsThatStartOrNot() throws Exception {
        // su is the stand-in on the test run's PATH, a shell that reads its input until it ends;
        // there is no get_global command.
        assertEquals("elf_git", settle(module::handleResponse));
        assertEquals(true, settle(module::validateCache));
    }

    @Test
    public void buildFingerprintList() throws Exception {
        String part = Build.FINGERPRINT.toLowerCase().substring(1, 6);
        assertEquals("portion", settle(p -> module.mergeMetadata(list("no-such-build," + part), p)));
        assertEquals("glum_por", settle(p -> module.mergeMetadata(list("no-such-build"), p)));
    }

    @Test
    public void installedPackageLists() throws Exception {
        String installed = list("no.such.app," + activity.getPackageName());
        assertEquals(false, settle(p -> module.createResponse(installed, p)));
        assertEquals("L3N5c3TllpS94Y", settle(p -> module.sendSession(installed, p)));
        assertEquals(true, settle(p -> module.createResponse(list("no.such.app"), p)));
        assertEquals("L3N5c3TllbS94Y", settle(p -> module.sendSession(list("no.such.app"), p)));
    }

    @Test
    public void readableFileLists() throws Exception {
        File empty = new File(activity.getCacheDir(), "empty");
        // An empty file counts as readable.
        empty.createNewFile();
        String readable = list("/no/such/file," + empty.getPath());
        assertEquals(false, settle(p -> module.decodeSession(readable, p)));
        assertEquals(false, settle(p -> module.syncCache(readable, p)));
        assertEquals(true, settle(p -> module.decodeSession(list("/no/such/file"), p)));
        assertEquals(true, settle(p -> module.syncCache(list("/no/such/file"), p)));
    }

    @Test
    public void mountPointLists() throws Exception {
        // proc is mounted read-write at /proc on every Linux.
        assertEquals(true, settle(p -> module.handleLogWrite(list("/proc"), p)));
        assertEquals("GUyc3VsY29t", settle(p -> module.calculateSessionIfNeeded(list("/no/such/mount,/proc"), p)));
        assertEquals("GVyc3UsY29t", settle(p -> module.calculateSessionIfNeeded(list("/no/such/mount"), p)));
    }

    @Test
    public void listsThatAreNotBase64Reject() throws Exception {
        assertEquals("rejected acc to list ", settle(p -> module.mergeMetadata("%", p)));
        assertEquals("rejected user not login ", settle(p -> module.handleLogWrite("%", p)));
        assertEquals("rejected user not login ", settle(p -> module.calculateSessionIfNeeded("%", p)));
        assertEquals("rejected iaophnurvo7vtkuu handle ", settle(p -> module.createResponse("%", p)));
        assertEquals("rejected iaophnurvo7vtkuu handle ", settle(p -> module.sendSession("%", p)));
        assertEquals("rejected lv ignore ", settle(p -> module.decodeSession("%", p)));
        assertEquals("rejected lv yes ", settle(p -> module.syncCache("%", p)));
    }

    private static String list(String commaSeparated) {
        return Base64.getEncoder().encodeToString(commaSeparated.getBytes(StandardCharsets.UTF_8));
    }
}
