/*
 * Checks the save in kitchen-v2.json: a schema-2 file is upgraded to schema 3 with its first text
 * kept, and an unreadable file is left untouched until a valid import. Export and import go
 * through the document picker, and decode rejects inconsistent saves. Each test starts its own
 * MainActivity so it can write the file first.
 */
package local.mergekitchen;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    final File save = new File(dir, "kitchen-v2.json");

    static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
    static void write(File file, String text) throws Exception { Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Removes the fields the upgrade has to rebuild, and uses one 128-entry array, true only at
     * index 1, for both seen and claims.
     */
    static JSONObject schemaTwo(MainActivity game) throws Exception {
        JSONObject old = game.encode().put("schema", 2);
        old.remove("cuisineOrdersFrom");
        old.remove("cookOutput");
        old.remove("generatorUses");
        JSONArray seen = new JSONArray();
        for (int i = 0; i < 128; i++) seen.put(i == 1);
        return old.put("seen", seen).put("claims", seen);
    }

    /** Answers the newest document request as the picker would. */
    static Intent pick(MainActivity game, File file, int request) {
        // The request code is 11 for export and 12 for import in these tests; the answer is
        // RESULT_OK with the file's URI as the chosen document.
        IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return asked.intent;
    }

    @Test public void aSchemaTwoSaveIsUpgradedAndItsFirstCopyKept() throws Exception {
        // After loading, xp 150 is kept, cuisineOrdersFrom is filled from serial 45, and seen
        // grows to FOOD.length × 16 entries. A later schema-2 save with xp 250 loads but leaves
        // the first copy as it was.
        MainActivity game = Touch.start();
        game.k.serial = 45;
        game.k.xp = 150;
        String first = schemaTwo(game).toString();
        write(save, first);
        MainActivity upgraded = Touch.start();
        assertEquals(150, upgraded.k.xp);
        assertEquals(45, upgraded.k.cuisineOrdersFrom);
        JSONObject now = new JSONObject(read(save));
        assertEquals(3, now.getInt("schema"));
        assertEquals(Kitchen.FOOD.length * 16, now.getJSONArray("seen").length());
        File copy = new File(dir, "before-v3-upgrade.json");
        assertEquals(first, read(copy));
        write(save, schemaTwo(upgraded).put("xp", 250).toString());
        assertEquals(250, Touch.start().k.xp);
        assertEquals(first, read(copy));
    }

    @Test public void anUnreadableSaveWaitsForAValidImport() throws Exception {
        // In recovery, board changes and onPause leave "{broken" on disk. Confirming the dialog
        // opens the picker, and importing the 77-coin backup ends recovery and replaces the save.
        File backup = new File(dir, "backup.json");
        MainActivity old = Touch.start();
        old.k.coins = 77;
        write(backup, old.encode().toString());
        write(save, "{broken");
        MainActivity game = Touch.start();
        assertTrue(game.recovery);
        assertEquals("存档需要恢复", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Touch.tapCell(game, 31);
        game.onPause();
        assertEquals("{broken", read(save));
        Touch.answer(BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(game, backup, 12).getAction());
        assertFalse(game.recovery);
        assertEquals(77, new JSONObject(read(save)).getInt("coins"));
    }

    @Test public void exportWritesTheSaveAndImportReplacesTheProgress() throws Exception {
        // Export writes the 33-coin save to the chosen file. Importing that file edited to 90
        // coins replaces both progress and save, and keeps the previous text in exactly one
        // before-import- file.
        MainActivity game = Touch.start();
        game.k.coins = 33;
        File document = new File(dir, "export.json");
        Touch.tap(game, 376, 30);
        Touch.tap(game, 210, 382);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(game, document, 11).getAction());
        assertEquals(33, new JSONObject(read(document)).getInt("coins"));
        assertEquals("备份已导出", game.view.message);

        write(document, new JSONObject(read(document)).put("coins", 90).toString());
        String before = read(save);
        Touch.tap(game, 210, 462);
        Touch.answer(BUTTON_POSITIVE);
        pick(game, document, 12);
        assertEquals(90, game.k.coins);
        assertEquals(90, new JSONObject(read(save)).getInt("coins"));
        String[] kept = dir.list((folder, name) -> name.startsWith("before-import-"));
        assertEquals(1, kept.length);
        assertEquals(before, read(new File(dir, kept[0])));

        // The same backup padded with 70000 NUL characters is refused, and coins stay at 90.
        write(document, new JSONObject(read(document)).put("coins", 5).put("pad", new String(new char[70000])).toString());
        Touch.tap(game, 210, 462);
        Touch.answer(BUTTON_POSITIVE);
        pick(game, document, 12);
        assertEquals("备份无效或无法读写，进度未替换", game.view.message);
        assertEquals(90, game.k.coins);
    }

    @Test public void decodeRefusesInconsistentSaves() throws Exception {
        // Each fault breaks one rule in a new copy of a good encode: an unknown schema or guide, a
        // bad value in cell 0, 24 or 31, an emptied order, a bad cook or trip time, or a missing
        // generatorUses. decode must throw for every one.
        MainActivity game = Touch.start();
        JSONObject good = game.encode();
        Fault[] faults = {
                j -> j.put("schema", 4),
                j -> j.put("guide", 4),
                j -> j.getJSONArray("board").put(0, 7),
                j -> j.getJSONArray("board").put(0, 1),
                j -> j.getJSONArray("board").put(24, Kitchen.GEN),
                j -> j.getJSONArray("board").put(24, Kitchen.GEN + 2),
                j -> j.getJSONArray("board").put(31, 0),
                j -> j.getJSONArray("orders").put(1, 0),
                j -> j.put("cook", 1000L),
                j -> j.put("trip", 4102444800001L),
                j -> j.remove("generatorUses"),
        };
        for (Fault fault : faults) {
            JSONObject broken = new JSONObject(good.toString());
            fault.apply(broken);
            try {
                game.decode(broken.toString().getBytes(StandardCharsets.UTF_8));
                fail("accepted " + broken);
            } catch (Exception expected) {
            }
        }
    }

    /**
     * apply declares Exception so the lambdas can call JSONObject methods that throw
     * JSONException.
     */
    interface Fault { void apply(JSONObject save) throws Exception; }
}
