/*
 * Exercises backup, restore, the recovery code, the connection route and app updates through the
 * cloud menu. They run against a NasStandIn server that @Before starts anew for each test,
 * offering a 600 KB zero-filled APK as version code 2 named 1.1. menu reaches the cloud entry and
 * picks a list position. settle waits for the cloud worker and then idles the main looper, so
 * assertions see both the request's result and the UI it posted. Package manager shadows play the
 * device side of the update checks.
 */
package local.mergekitchen;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import nas.NasStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class NasTest {
    final MainActivity game = Touch.start();
    final CloudSupport cloud = game.cloud;
    File apk;
    NasStandIn nas;

    @Before public void serve() throws Exception {
        apk = new File(game.getCacheDir(), "mergekitchen-1.1.apk");
        Files.write(apk.toPath(), new byte[600 * 1024]);
        serve(2);
    }

    void serve(long versionCode) throws Exception {
        // The old server has to stop first because every server listens on the same two addresses.
        if (nas != null) nas.stop();
        nas = new NasStandIn(new File("target/nas-key.p12"), apk, versionCode, "1.1");
    }

    @After public void stop() { nas.stop(); }

    /**
     * The tests use list position 0 for the update check, 1 for the NAS page in a browser, 2 for a
     * manual backup, 3 for the history, 4 and 5 to show or paste the recovery code, 6 for the
     * automatic backup switch, 7 for status and 8 for the route.
     */
    void menu(int item) throws Exception {
        if (game.view.page != 7) Touch.tap(game, 376, 30);
        Touch.tap(game, 210, 302);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    /** Waits for the cloud worker's queued requests, then runs what they posted to the main thread. */
    void settle() throws Exception {
        // The 60-second limit makes a stuck request fail the test with a TimeoutException instead
        // of hanging it.
        cloud.io.submit(() -> {}).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String title() { return shadowOf(dialog()).getTitle().toString(); }
    long revision() { return cloud.prefs.getLong("revision", -1); }
    static final Uri UPDATE = Uri.parse("content://local.mergekitchen.updates/update.apk");

    void paste(String code) throws Exception {
        menu(5);
        ((EditText) shadowOf(dialog()).getView()).setText(code);
        Touch.answer(BUTTON_POSITIVE);
        settle();
    }

    @Test public void changesAreBackedUpAutomaticallyAndByHandUntilAConflict() throws Exception {
        // A board change is backed up automatically within 30 seconds of looper time, giving
        // revision 1, and item 2 gives revision 2. Rewinding the stored revision to 1 makes the
        // upload after onPause disagree with the server's head, which is expected to stop
        // automatic backup with the conflict status.
        Touch.tapCell(game, 31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(1, revision());
        menu(2);
        assertEquals(2, revision());
        assertTrue(game.view.message.startsWith("已备份"));
        cloud.prefs.edit().putLong("revision", 1).commit();
        Touch.tapCell(game, 31);
        game.onPause();
        settle();
        assertFalse(cloud.prefs.getBoolean("automatic", true));
        assertEquals("NAS 进度冲突，自动备份已暂停", cloud.status);
    }

    @Test public void aChosenBackupFromTheHistoryReplacesTheProgress() throws Exception {
        // Restores the first listed backup, the one holding 50 coins, after confirmation; the
        // replaced progress is kept in exactly one before-nas-restore- file.
        game.k.coins = 50;
        menu(2);
        game.k.coins = 0;
        menu(3);
        assertEquals("选择要恢复的进度", title());
        shadowOf(dialog()).clickOnItem(0);
        settle();
        assertEquals("恢复这份 NAS 存档？", title());
        Touch.answer(BUTTON_POSITIVE);
        assertEquals(50, game.k.coins);
        assertEquals(1, game.getFilesDir().list((dir, name) -> name.startsWith("before-nas-restore-")).length);
    }

    @Test public void theRecoveryCodeIsShownCopiedAndAccepted() throws Exception {
        // The code is HH1- plus cloud.key(), shown at the start of the dialog and copied exactly.
        // A too-short code fails the format check, while sixteen spaced "AB CD" groups with
        // surrounding whitespace are expected to pass it and find no backup.
        menu(4);
        String code = "HH1-" + cloud.key();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(code));
        Touch.answer(BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        paste("HH1-12345");
        assertEquals("恢复码格式不正确", game.view.message);
        paste(" HH1-" + "AB CD".repeat(16) + "\n");
        assertEquals("此恢复码还没有 NAS 备份", game.view.message);
    }

    @Test public void automaticBackupCanBeTurnedOffAndItsStatusShown() throws Exception {
        // With automatic backup off, a board change and onPause leave revision 0. Switching it
        // back on with item 6 raises the revision to 1, so the pending change is uploaded then.
        menu(6);
        assertEquals("自动备份已关闭，本地照常保存", game.view.message);
        Touch.tapCell(game, 31);
        game.onPause();
        settle();
        assertEquals(0, revision());
        menu(7);
        assertEquals("备份状态", title());
        menu(6);
        assertEquals(1, revision());
    }

    @Test public void theDirectRouteComesFirstAndTheRelayAfterItFails() throws Exception {
        // Item 8 names the route used: the direct IPv6 one first, and the relay label once
        // nas.direct is stopped. Item 1 opens NasTransport.DIRECT_BASE.
        menu(8);
        assertEquals("实际连接通道", title());
        assertEquals("IPv6 直连 NAS", NasTransport.channel);
        menu(1);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse(NasTransport.DIRECT_BASE), browser.getData());
        nas.direct.stop(0);
        menu(8);
        assertEquals("阿里云备用（IPv6 暂不可达）", NasTransport.channel);
    }

    /** The device's part: the installed app and what the package manager reads from an archive. */
    PackageInfo signed(long code) {
        // The version name is "1." plus code − 1, so code 2 gives 1.1. The one fixed signature
        // makes the installed app and the archives match.
        PackageInfo info = new PackageInfo();
        info.packageName = game.getPackageName();
        info.versionName = "1." + (code - 1);
        info.setLongVersionCode(code);
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(new Signature[]{new Signature("0a0b")});
        return info;
    }

    @Test public void aNewerCheckedUpdateIsOfferedForInstall() throws Exception {
        // The app is version 1 and both update files read as version 2. After the download the
        // ready file must equal the served APK byte for byte, and installing starts an intent for
        // UPDATE with read permission granted.
        shadowOf(game.getPackageManager()).installPackage(signed(1));
        for (String name : new String[]{"update-pending.apk", "update-ready.apk"})
            shadowOf(game.getPackageManager()).setPackageArchiveInfo(new File(game.getFilesDir(), name).getPath(), signed(2));
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        menu(0);
        assertEquals("发现新版 1.1", title());
        Touch.answer(BUTTON_POSITIVE);
        settle();
        assertEquals("更新包已准备好", title());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(game.getFilesDir(), "update-ready.apk").toPath()));
        Touch.answer(BUTTON_POSITIVE);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(UPDATE, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void anUpdateThatIsNotNewerOrNotIntactIsRefused() throws Exception {
        // Changing the served file after latest.json recorded its size and SHA-256 makes the
        // download fail its check, and no update-ready.apk is left behind.
        serve(1);
        menu(0);
        assertEquals("当前已是最新版 1.0", game.view.message);
        serve(2);
        menu(0);
        byte[] changed = Files.readAllBytes(apk.toPath());
        changed[0]++;
        Files.write(apk.toPath(), changed);
        Touch.answer(BUTTON_POSITIVE);
        settle();
        assertEquals("文件校验未完成，请重试；当前版本和进度不受影响", game.view.message);
        assertFalse(new File(game.getFilesDir(), "update-ready.apk").exists());
    }

    @Test public void theProviderServesTheCheckedUpdateReadOnly() throws Exception {
        // The provider answers a query with the display name and size in columns 0 and 1, and
        // refuses write mode with FileNotFoundException.
        Files.copy(apk.toPath(), new File(game.getFilesDir(), "update-ready.apk").toPath());
        ContentResolver resolver = game.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(UPDATE));
        try (Cursor row = resolver.query(UPDATE, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("美味合合-更新.apk", row.getString(0));
            assertEquals(apk.length(), row.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(UPDATE)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        try {
            resolver.openFileDescriptor(UPDATE, "w");
            throw new AssertionError("writable");
        } catch (FileNotFoundException expected) {
        }
    }
}
