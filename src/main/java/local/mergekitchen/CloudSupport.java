/*
 * Backs the game save up to a NAS server, restores chosen backups from it, and downloads and
 * installs app updates. Save changes arrive through changed(), which keeps the newest bytes in
 * pending and posts one delayed upload on the main handler. Every network call runs on the single
 * io thread, and its result is posted back to the main thread. The pending, busy, scheduled and
 * epoch fields are shared across these steps, and a restore bumps epoch so that results from older
 * uploads are ignored. close() must be the last call: it sends a final upload, then stops the
 * executor from taking new work.
 */
package local.mergekitchen;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSupport {
    final MainActivity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One background thread runs all network work, so uploads, history reads and update downloads
     * run strictly one after another in the order they were submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final SharedPreferences prefs;
    /**
     * Guards the io thread's revision write and applyRestore's epoch bump plus key switch, so a
     * finished upload cannot store its revision after a restore has switched accounts.
     */
    final Object stateLock = new Object();
    boolean closed;
    /**
     * True from the moment an upload is dispatched until its result is posted back to the main
     * thread.
     */
    boolean busy;
    boolean scheduled;
    boolean waitingInstall;
    /**
     * Newest rendered save that the server has not yet confirmed; null means there is nothing to
     * upload.
     */
    byte[] pending;
    /**
     * Volatile because the io thread reads it. Uploads capture it at dispatch and drop their
     * results if applyRestore has incremented it since.
     */
    volatile int epoch;
    String status = "尚未备份";
    /**
     * Clears scheduled before uploading, so a change that arrives during the upload can schedule a
     * further run.
     */
    final Runnable auto = () -> { scheduled = false; automaticUpload(); };

    CloudSupport(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("nas-v1", Context.MODE_PRIVATE);
        // On first launch this creates a 32-byte random key, stored as 64 hex characters. That is
        // exactly the form inputKey accepts. commit writes it synchronously, so key() sees it at
        // once.
        if (!prefs.contains("key")) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            prefs.edit().putString("key", hex(bytes)).putLong("revision", 0).commit();
        }
        // A last_backup of 0 means no backup has succeeded yet, and the default status stays.
        long last = prefs.getLong("last_backup", 0);
        if (last > 0) status = "最近备份 " + date(last);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 keeps negative bytes as two digits; for example, byte -1 becomes "ff"
        // instead of a sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    static String date(long time) {
        // Formats month-day and 24-hour time in the device's time zone. A new formatter is built
        // on every call.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    String key() { return prefs.getString("key", ""); }

    /**
     * Always replaces pending with the newest bytes, even when a run is already scheduled, so one
     * delayed upload sends only the latest state. The scheduled flag keeps at most one 30 s
     * callback queued.
     */
    void changed(byte[] rendered) {
        pending = rendered;
        if (!closed && prefs.getBoolean("automatic", true) && !scheduled) {
            scheduled = true;
            main.postDelayed(auto, 30000);
        }
    }

    void automaticUpload() {
        // The setting is read again when the callback fires, because a conflict can switch
        // automatic backup off after the run was scheduled.
        if (prefs.getBoolean("automatic", true)) upload(false);
    }

    void flush() {
        // Cancels the delayed run and uploads at once; close uses this, and so does turning
        // automatic backup back on.
        if (prefs.getBoolean("automatic", true)) {
            main.removeCallbacks(auto);
            scheduled = false;
            upload(false);
        }
    }

    void onResume() {
        // This runs after the user returns from the unknown-sources settings screen. The install
        // is retried only if permission was granted; below API 26 there is no per-app permission
        // to check.
        if (waitingInstall) {
            waitingInstall = false;
            if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) install();
        }
        // Changes that were never sent get a shorter 15 s delay after resuming.
        if (pending != null && !scheduled && prefs.getBoolean("automatic", true)) {
            scheduled = true;
            main.postDelayed(auto, 15000);
        }
    }

    void close() {
        // Order matters here: flush queues the final upload before closed is set, because upload
        // returns early once closed is true. shutdown then lets queued tasks finish but refuses
        // new ones, and posted callbacks check closed before touching the UI.
        flush();
        closed = true;
        main.removeCallbacks(auto);
        io.shutdown();
    }

    void message(String text) {
        // status is updated even when the activity is finishing, so the status line in show
        // reflects the last event.
        status = text;
        if (!closed && !activity.isFinishing()) activity.view.note(text);
    }

    void error(Exception exception) {
        // request turns a server 409 into a Conflict; every other failure is reported as a
        // connection problem.
        message(exception instanceof Conflict ? "NAS 有其他进度，请先查看历史存档" : "暂时无法连接 NAS，本地进度已保留");
    }

    void show() {
        String[] items = {"检查 APP 更新", "打开游戏下载页", "立即备份到 NAS", "查看 / 恢复 NAS 历史存档", "查看本机恢复码", "用恢复码找回存档",
            prefs.getBoolean("automatic", true) ? "自动备份：已开启" : "自动备份：已关闭",
            "备份状态：" + status, "连接通道：" + NasTransport.channel};
        new AlertDialog.Builder(activity).setTitle("NAS 备份与在线更新 · " + versionName()).setItems(items, (dialog, index) -> {
            // Each index matches the position in items. Index 1 opens the browser only after a
            // health check passes, and index 8 shows which channel was used.
            switch (index) {
                case 0 -> checkUpdate();
                case 1 -> connectionCheck(true);
                case 2 -> {
                    // Encodes the current game afresh instead of relying on pending, so a manual
                    // backup works even when nothing has changed.
                    try { pending = activity.encode().toString().getBytes("UTF-8"); upload(true); }
                    catch (Exception ignored) { message("本地存档暂时无法读取"); }
                }
                case 3 -> history(key());
                case 4 -> showKey();
                case 5 -> inputKey();
                case 6 -> {
                    // When disabling, the queued callback is removed. When enabling, flush uploads
                    // anything pending right away.
                    boolean enabled = !prefs.getBoolean("automatic", true);
                    prefs.edit().putBoolean("automatic", enabled).commit();
                    message(enabled ? "自动备份已开启" : "自动备份已关闭，本地照常保存");
                    if (enabled) flush(); else { main.removeCallbacks(auto); scheduled = false; }
                }
                case 7 -> new AlertDialog.Builder(activity).setTitle("备份状态").setMessage(NasTransport.channel + "\n" + status
                        + "\n\n有网时约每 30 秒备份变化的进度，切到后台也会尝试备份。断网不影响游玩，重新打开游戏后重试。"
                        + "\n\n网站：" + NasTransport.DIRECT_BASE).setPositiveButton("知道了", null).show();
                case 8 -> connectionCheck(false);
                default -> {}
            }
        }).setNegativeButton("返回游戏", null).show();
    }

    void showKey() {
        // The shown code is a fixed prefix plus the 64-hex key, and inputKey strips that prefix
        // again.
        String code = "HH1-" + key();
        new AlertDialog.Builder(activity).setTitle("你的存档恢复码").setMessage(code + "\n\n换手机或重新安装后，用此码取回 NAS 存档。请自行保管，不要公开。无需注册账号。")
                .setPositiveButton("复制恢复码", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("美味合合恢复码", code));
                    message("恢复码已复制");
                }).setNegativeButton("关闭", null).show();
    }

    void inputKey() {
        EditText input = new EditText(activity);
        input.setSingleLine(false);
        input.setHint("粘贴 HH1- 开头的恢复码");
        new AlertDialog.Builder(activity).setTitle("找回 NAS 存档").setView(input).setPositiveButton("查找", (dialog, which) -> {
            // Removes the prefix anywhere in the text and all whitespace, including line breaks
            // from a pasted multi-line code, then lowercases. For example, "HH1-AB 12…" becomes
            // "ab12…".
            String value = input.getText().toString().trim().replace("HH1-", "").replaceAll("\\s", "").toLowerCase(Locale.ROOT);
            if (!value.matches("[0-9a-f]{64}")) { message("恢复码格式不正确"); return; }
            // Looking up another code does not change the stored key; only applyRestore does that.
            history(value);
        }).setNegativeButton("取消", null).show();
    }

    void upload(boolean manual) {
        // Nothing is uploaded while the activity's recovery flag is set; applyRestore clears it.
        if (closed || pending == null || activity.recovery) return;
        // An automatic or closing run while busy is queued behind the running upload on the single
        // io thread, which close lets finish, so the newest bytes are still sent.
        if (busy && manual) { message("正在备份，请稍候"); return; }
        // The body, key and epoch are captured on the main thread, so the io task works on a fixed
        // snapshot even if pending changes meanwhile.
        byte[] body = pending;
        String key = key();
        int generation = epoch;
        busy = true;
        io.execute(() -> {
            try {
                // Checked again on the io thread because an earlier queued upload may have hit a
                // conflict and turned automatic backup off. Manual uploads ignore the setting.
                if (!manual && !prefs.getBoolean("automatic", true)) { main.post(() -> busy = false); return; }
                // Sends the stored revision as the base; the server answers 409 when that base is
                // stale, and this surfaces as Conflict.
                JSONObject result = request("PUT", "api/save", key, body, prefs.getLong("revision", 0));
                long revision = result.getLong("revision"), updated = result.getLong("updatedAt");
                // The revision is saved only if no restore happened since dispatch, so a restored
                // head revision is never overwritten by an older upload's result.
                synchronized (stateLock) { if (generation == epoch) prefs.edit().putLong("revision", revision).putLong("last_backup", updated).commit(); }
                // pending is cleared only if it is still the same array, so bytes that arrived
                // during the upload stay queued for the next run.
                main.post(() -> { busy = false; if (generation != epoch || closed) return; if (pending == body) pending = null; status = "已备份 " + date(updated); if (manual) message(status); });
            } catch (Exception e) { main.post(() -> { busy = false; if (generation != epoch || closed) return;
                boolean conflict = e instanceof Conflict;
                // A conflict turns automatic backup off so conflicting PUTs are not repeated every
                // 30 s; the user settles it through history.
                if (conflict) prefs.edit().putBoolean("automatic", false).commit();
                if (manual) error(e); else status = conflict ? "NAS 进度冲突，自动备份已暂停" : "离线或网络暂不可用，本地已保存"; }); }
        });
    }

    /**
     * key is either this device's key or one typed in inputKey. Each backup entry becomes a label,
     * and the chosen entry's revision is passed to fetchRestore.
     */
    void history(String key) {
        message("正在读取 NAS 历史存档…");
        io.execute(() -> {
            try {
                JSONArray backups = request("GET", "api/backups", key, null, 0).getJSONArray("backups");
                main.post(() -> {
                    if (closed) return;
                    if (backups.length() == 0) { message("此恢复码还没有 NAS 备份"); return; }
                    String[] labels = new String[backups.length()];
                    for (int i = 0; i < labels.length; i++) {
                        JSONObject item = backups.optJSONObject(i);
                        // Missing fields fall back to 0 through optLong and optInt.
                        labels[i] = date(item.optLong("updatedAt")) + " · Lv." + item.optInt("level") + " · " + item.optInt("coins") + " 金币";
                    }
                    new AlertDialog.Builder(activity).setTitle("选择要恢复的进度").setItems(labels, (dialog, which) -> fetchRestore(key, backups.optJSONObject(which).optLong("revision")))
                            .setNegativeButton("取消", null).show();
                });
            } catch (Exception e) { main.post(() -> error(e)); }
        });
    }

    /**
     * Fetches the chosen revision and also keeps the server's head revision. Later uploads then
     * build on the head, not on the older revision being restored.
     */
    void fetchRestore(String key, long revision) {
        io.execute(() -> {
            try {
                JSONObject result = request("GET", "api/save?revision=" + revision, key, null, 0);
                byte[] bytes = result.getJSONObject("save").toString().getBytes("UTF-8");
                long head = result.getLong("headRevision");
                main.post(() -> {
                    if (closed) return;
                    try {
                        // The save is decoded before the user confirms, so an incompatible save is
                        // rejected before the file is touched.
                        Kitchen candidate = activity.decode(bytes);
                        new AlertDialog.Builder(activity).setTitle("恢复这份 NAS 存档？").setMessage("等级 " + candidate.level() + "，金币 " + candidate.coins + "。\n手机当前进度会先另存为备份，然后使用所选进度。")
                                .setPositiveButton("恢复", (dialog, which) -> applyRestore(bytes, candidate, key, head))
                                .setNegativeButton("取消", null).show();
                    } catch (Exception decodeError) { message("NAS 存档不兼容，当前进度未更改"); }
                });
            } catch (Exception e) { main.post(() -> error(e)); }
        });
    }

    /**
     * Steps run in this order: copy the current file aside under a timestamped name, replace the
     * save file, cancel and drop queued uploads, bump epoch, store the restored key and head
     * revision, then swap the game state.
     */
    void applyRestore(byte[] bytes, Kitchen candidate, String key, long revision) {
        FileOutputStream output = null;
        try {
            // The copy is made only when a save file exists. If writing the copy throws, output is
            // still null, so the catch reports failure and the save is left unreplaced.
            if (activity.file.getBaseFile().exists()) try (FileOutputStream backup = new FileOutputStream(new File(activity.getFilesDir(),
                    "before-nas-restore-" + System.currentTimeMillis() + ".json"))) { backup.write(activity.file.readFully()); }
            output = activity.file.startWrite();
            output.write(bytes);
            activity.file.finishWrite(output);
            // The new save is committed; later failures must not roll the file back.
            output = null;
            main.removeCallbacks(auto);
            scheduled = false;
            pending = null;
            synchronized (stateLock) {
                // Incrementing epoch under the lock makes any upload still in flight discard its
                // revision write and its status update.
                epoch++;
                // Automatic backup is turned back on because a conflict may have disabled it.
                prefs.edit().putString("key", key).putLong("revision", revision).putBoolean("automatic", true).commit();
            }
            activity.k = candidate;
            activity.recovery = false;
            activity.k.syncGenerators();
            activity.view.effects.clear();
            activity.view.selected = -1;
            activity.view.page = 0;
            activity.save();
            message("NAS 存档已恢复，原进度已另存备份");
        } catch (Exception e) {
            // failWrite runs only when the replacement was started but not finished.
            if (output != null) activity.file.failWrite(output);
            message("存档恢复失败，原进度未替换");
        }
    }

    String versionName() { try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception e) { return ""; } }
    /**
     * On API 28 and above the long version code is used. On failure this returns 0, so any server
     * version then counts as newer.
     */
    long versionCode() { try { PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; } catch (Exception e) { return 0; } }

    void checkUpdate() {
        message("正在检查更新…");
        io.execute(() -> {
            try {
                // The update manifest is fetched without a key.
                JSONObject info = request("GET", "latest.json", null, null, 0);
                main.post(() -> {
                    if (closed) return;
                    try {
                        // Only a strictly higher versionCode is offered as an update.
                        if (info.getLong("versionCode") <= versionCode()) { message("当前已是最新版 " + versionName()); return; }
                        new AlertDialog.Builder(activity).setTitle("发现新版 " + info.getString("versionName")).setMessage(info.optString("notes") + "\n\n下载后由安卓系统确认覆盖安装，现有进度会保留。")
                                .setPositiveButton("下载更新", (dialog, which) -> download(info)).setNegativeButton("稍后", null).show();
                    } catch (Exception e) { message("更新信息无效"); }
                });
            } catch (Exception e) { main.post(() -> message("暂时无法检查更新，可继续离线游戏")); }
        });
    }

    void download(JSONObject info) {
        message("正在分段下载更新包…");
        io.execute(() -> {
            File partial = new File(activity.getFilesDir(), "update-pending.apk");
            String stage = "读取版本信息";
            try {
                String apk = info.getString("apk");
                // The manifest must name a plain file under downloads/ and give a size between 1
                // KiB and 50 MiB before anything is fetched.
                if (!apk.matches("downloads/[A-Za-z0-9._-]+\\.apk")) throw new IOException("bad_path");
                long expectedSize = info.getLong("size");
                if (expectedSize < 1024 || expectedSize > 50L * 1024L * 1024L) throw new IOException("bad_size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                stage = "分段下载";
                long offset = 0;
                try (FileOutputStream output = new FileOutputStream(partial)) {
                    while (offset < expectedSize) {
                        // Fetches in 512 KiB ranges. For example, a size of 1,200,000 gives chunks
                        // of 524288, 524288 and 151424 bytes, and the first request asks for
                        // bytes=0-524287.
                        int want = (int) Math.min(512 * 1024, expectedSize - offset);
                        byte[] chunk = null;
                        Exception last = null;
                        // Each range gets up to 3 attempts, sleeping 500, 1000 and then 1500 ms
                        // after each failure.
                        for (int attempt = 0; attempt < 3 && chunk == null; attempt++) {
                            try {
                                NasTransport.Reply part = NasTransport.exchange("GET", apk, null, null, 0, null,
                                        "bytes=" + offset + "-" + (offset + want - 1), want);
                                String expectedRange = "bytes " + offset + "-" + (offset + want - 1) + "/" + expectedSize;
                                // Each reply must be a 206 whose Content-Range matches the
                                // requested start, end and total size, with exactly want bytes;
                                // anything else counts as a failed attempt.
                                if (part.code != 206 || !expectedRange.equals(part.range) || part.body.length != want) throw new IOException("bad_range");
                                chunk = part.body;
                            } catch (Exception e) { last = e; Thread.sleep(500L * (attempt + 1)); }
                        }
                        // last is set whenever chunk is still null, because at least one attempt
                        // must have failed.
                        if (chunk == null) throw last;
                        output.write(chunk);
                        digest.update(chunk);
                        offset += chunk.length;
                        // Integer percentage of bytes fetched; for example, 524288 of 1,200,000
                        // gives 43.
                        int percent = (int) (offset * 100 / expectedSize);
                        main.post(() -> { if (!closed) message(NasTransport.channel + " · 下载 " + percent + "%"); });
                    }
                    // Flushes the file to disk before it is verified and renamed.
                    output.getFD().sync();
                }
                stage = "文件校验";
                // Both the length and the SHA-256 must match the manifest; equalsIgnoreCase
                // accepts uppercase hex in the manifest.
                if (partial.length() != expectedSize || !hex(digest.digest()).equalsIgnoreCase(info.getString("sha256"))) throw new IOException("hash_mismatch");
                stage = "签名校验";
                verifyPackage(partial, info.getLong("versionCode"));
                File ready = new File(activity.getFilesDir(), "update-ready.apk");
                // The old ready file is deleted first so the rename can take its place. The
                // manifest is stored only after the rename, so install reads the manifest that
                // matches the ready file.
                if (ready.exists() && !ready.delete()) throw new IOException("replace_failed");
                if (!partial.renameTo(ready)) throw new IOException("rename_failed");
                prefs.edit().putString("downloaded_manifest", info.toString()).commit();
                main.post(() -> { if (!closed) new AlertDialog.Builder(activity).setTitle("更新包已准备好").setMessage("已完成文件和签名校验。点击安装，由安卓系统确认更新。")
                        .setPositiveButton("安装更新", (dialog, which) -> install()).setNegativeButton("稍后安装", (dialog, which) -> message("更新包已保存在 APP 内")).show(); });
            } catch (Exception e) {
                Log.w("MergeKitchenUpdate", stage + " failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
                // stage records which step failed, for both the log and the message shown to the
                // user.
                String failedStage = stage;
                main.post(() -> message(failedStage + "未完成，请重试；当前版本和进度不受影响"));
            }
        });
    }

    static List<String> signers(PackageInfo info) throws Exception {
        // API 28 and above reads the content signers; older versions read signatures. Each
        // certificate is hashed with SHA-256, and the list is sorted so that order does not affect
        // the comparison.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? info.signingInfo.getApkContentsSigners() : info.signatures;
        List<String> out = new ArrayList<>();
        for (Signature signature : signatures) out.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        Collections.sort(out);
        return out;
    }

    void verifyPackage(File apk, long expectedCode) throws Exception {
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        // The archive must parse, have this app's package name, and carry exactly the same signer
        // set as the installed app.
        if (archive == null || !activity.getPackageName().equals(archive.packageName) || !signers(current).equals(signers(archive)))
            throw new IOException();
        long code = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
        // The version code must equal the one in the manifest and be higher than the installed
        // one; callers catch the plain IOException.
        if (code != expectedCode || code <= versionCode()) throw new IOException();
    }

    void install() {
        try {
            File apk = new File(activity.getFilesDir(), "update-ready.apk");
            JSONObject info = new JSONObject(prefs.getString("downloaded_manifest", "{}"));
            // The ready file is verified again before every install, since it may have sat in
            // storage since an earlier download.
            verifyPackage(apk, info.getLong("versionCode"));
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity).setTitle("允许安装游戏更新").setMessage("安卓需要你允许“美味合合”安装更新。开启后返回游戏继续安装。")
                        .setPositiveButton("打开系统设置", (dialog, which) -> {
                            // Set before leaving for settings so onResume retries the install
                            // after the user returns.
                            waitingInstall = true;
                            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
                            catch (Exception e) { waitingInstall = false; message("请在系统设置中允许本应用安装更新"); }
                        }).setNegativeButton("取消", null).show();
                return;
            }
            Uri uri = Uri.parse("content://local.mergekitchen.updates/update.apk");
            // The package is passed by content URI with a read grant, and the ClipData carries
            // that grant along with the intent.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("更新包", uri));
            activity.startActivity(intent);
        } catch (Exception e) { message("无法启动安装，请重新检查更新或从下载页安装"); }
    }

    static JSONObject request(String method, String path, String key, byte[] body, long base) throws Exception {
        // A fresh UUID goes with each request that has a body; GET requests send none.
        String idem = body == null ? null : UUID.randomUUID().toString();
        try {
            // Replies are capped at 256 KiB and parsed as UTF-8 JSON.
            NasTransport.Reply reply = NasTransport.exchange(method, path, key, body, base, idem, null, 256 * 1024);
            return new JSONObject(new String(reply.body, "UTF-8"));
        } catch (NasTransport.Rejected rejected) {
            // A 409 becomes Conflict; any other rejection is rethrown unchanged.
            if (rejected.code == 409) throw new Conflict();
            throw rejected;
        }
    }

    void connectionCheck(boolean openBrowser) {
        message("正在检查 IPv6 直连…");
        io.execute(() -> {
            try {
                // retryDirectAt is reset to 0 before the health probe, and the channel shown
                // afterwards is read from NasTransport once the request has finished.
                NasTransport.retryDirectAt = 0;
                request("GET", "health", null, null, 0);
                main.post(() -> {
                    if (closed) return;
                    message(NasTransport.channel);
                    if (openBrowser) try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NasTransport.website()))); }
                    catch (Exception e) { message("请用浏览器打开 " + NasTransport.website()); }
                    else new AlertDialog.Builder(activity).setTitle("实际连接通道").setMessage(NasTransport.channel + "\n\n" + NasTransport.website()
                            + "\n\n优先直连 NAS；仅在 IPv6 不可用时使用阿里云备用。两条线路读写同一份存档。")
                            .setPositiveButton("知道了", null).show();
                });
            } catch (Exception e) { main.post(() -> message("网络暂不可用，本地游戏不受影响")); }
        });
    }

    /**
     * Marks an HTTP 409; upload and error tell it apart from network failures with instanceof.
     */
    static class Conflict extends IOException {}
}
