/*
 * Taps the panels around the board at design coordinates: warehouse, discard, album, cooking
 * machine, chick trip, tools, super mode, growth rewards, settings and the back key. Each test
 * checks Kitchen fields along with the view's page and message. Locked features are tapped first
 * at the starting xp to see the refusal, then k.xp is raised directly and the feature is tapped
 * again.
 */
package local.mergekitchen;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    final MainActivity game = Touch.start();
    final Kitchen k = game.k;

    @Test public void theWarehouseStoresAndReturnsItems() {
        // (112, 823) stores the selected id-3 item in store slot 0. In the panel, an empty slot
        // only says so, slot (77, 266) puts the item back on cell 24, and a full store refuses.
        k.board[24] = 3;
        Touch.tapCell(game, 24);
        Touch.tap(game, 112, 823);
        assertEquals(3, k.store[0]);
        assertEquals(0, k.board[24]);
        Touch.tap(game, 46, 778);
        Touch.tap(game, 165, 266);
        assertEquals("这是空仓位", game.view.message);
        Touch.tap(game, 77, 266);
        assertEquals(3, k.board[24]);
        Touch.tap(game, 373, 101);
        Arrays.fill(k.store, 1);
        Touch.tapCell(game, 24);
        Touch.tap(game, 112, 823);
        assertEquals("仓库已满", game.view.message);
    }

    @Test public void aDiscardCanBeUndoneForTenSeconds() {
        // (207, 823) discards and (210, 823) undoes. After 11 seconds of looper time the undo has
        // expired, so that button opens page 8 and cell 24 stays empty.
        k.board[24] = 3;
        Touch.tapCell(game, 24);
        Touch.tap(game, 207, 823);
        assertEquals(0, k.board[24]);
        Touch.tap(game, 210, 823);
        assertEquals(3, k.board[24]);
        Touch.tapCell(game, 24);
        Touch.tap(game, 207, 823);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Touch.tap(game, 210, 823);
        assertEquals(0, k.board[24]);
        assertEquals(8, game.view.page);
    }

    @Test public void theAlbumOpensAtTheItemsFamilyAndPaysOnce() {
        // The album opens at the selected item's family 2. The reward for the seen item pays 15
        // coins once, and a second tap pays nothing.
        k.board[24] = Kitchen.id(2, 1);
        k.seen[Kitchen.id(2, 1)] = true;
        Touch.tapCell(game, 24);
        Touch.tap(game, 305, 823);
        assertEquals(1, game.view.page);
        assertEquals(2, game.view.albumFamily);
        Touch.tap(game, 164, 233);
        assertEquals(1, game.view.albumFamily);
        Touch.tap(game, 210, 731);
        assertEquals(15, k.coins);
        Touch.tap(game, 210, 731);
        assertEquals("暂无新发现奖励", game.view.message);
        assertEquals(15, k.coins);
    }

    @Test public void theCookingMachineCooksARecipeAndShowsTheDish() {
        // At 100 xp the recipe at (312, 655) is refused and cook stays 0. The one at (312, 424)
        // starts cooking and uses up the id-1 and id-2 items; the dish id(8, 1) then lands in
        // completedSlot on page 9, and (210, 636) selects it on the board.
        Touch.tap(game, 208, 778);
        assertEquals("2级开放料理机", game.view.message);
        k.xp = 100;
        k.board[24] = 1;
        k.board[25] = 2;
        Touch.tap(game, 208, 778);
        Touch.tap(game, 312, 655);
        assertEquals(0L, k.cook);
        assertTrue(game.view.message.startsWith("需要"));
        Touch.tap(game, 312, 424);
        assertTrue(k.cook > 0);
        assertEquals(0, k.count(1) + k.count(2));
        Touch.tap(game, 210, 511);
        assertEquals(9, game.view.page);
        int slot = game.view.completedSlot;
        assertEquals(Kitchen.id(8, 1), k.board[slot]);
        Touch.tap(game, 210, 636);
        assertEquals(0, game.view.page);
        assertEquals(slot, game.view.selected);
    }

    @Test public void theChickTravelsAndBringsAMooncake() {
        // At 200 xp the first tap starts the trip, and the second collects 20 coins and an id(7,
        // 1) item.
        Touch.tap(game, 289, 778);
        assertEquals("3级开放小鸡旅行", game.view.message);
        k.xp = 200;
        Touch.tap(game, 289, 778);
        Touch.tap(game, 210, 564);
        assertTrue(k.trip > 0);
        Touch.tap(game, 210, 564);
        assertEquals(9, game.view.page);
        assertEquals(20, k.coins);
        assertEquals(Kitchen.id(7, 1), k.board[game.view.completedSlot]);
        Touch.tap(game, 210, 706);
        assertEquals(4, game.view.page);
    }

    @Test public void toolsAreSpentOnTheNextTappedItem() {
        // An armed tool acts on the next tapped cell. Upgrading id 1 leaves up at 2, a split
        // refused on the generator keeps cut at 3, and splitting id 2 gives two id-1 items.
        k.board[24] = 1;
        Touch.tap(game, 372, 778);
        Touch.tap(game, 272, 278);
        Touch.tapCell(game, 24);
        assertEquals(2, k.board[24]);
        assertEquals(2, k.up);
        Touch.tap(game, 372, 778);
        Touch.tap(game, 272, 404);
        Touch.tapCell(game, 31);
        assertEquals("等级不符、道具不足或空位不够", game.view.message);
        assertEquals(3, k.cut);
        Touch.tap(game, 372, 778);
        Touch.tap(game, 272, 404);
        Touch.tapCell(game, 24);
        assertEquals(2, k.count(1));
    }

    @Test public void theSuperButtonOpensAtLevelSixAndProducesTierTwo() {
        // At 500 xp superMode becomes 1, and a generator tap then yields one id-2 item.
        Touch.tap(game, 372, 778);
        Touch.tap(game, 210, 581);
        assertEquals("餐厅6级开放", game.view.message);
        k.xp = 500;
        Touch.tap(game, 210, 581);
        assertEquals(1, k.superMode);
        Touch.tap(game, 373, 101);
        Touch.tapCell(game, 31);
        assertEquals(1, k.count(2));
    }

    @Test public void aReachedGrowthRewardPaysOnce() {
        Touch.tap(game, 348, 98);
        Touch.tap(game, 256, 276);
        assertEquals(10, k.coins);
        Touch.tap(game, 256, 276);
        assertEquals("尚未达到等级，或已经领取", game.view.message);
        assertEquals(10, k.coins);
    }

    @Test public void settingsSwitchSoundShowHelpAndReturn() {
        // After sound is switched off, a second generator tap adds no tone, so the count stays at
        // 1.
        Touch.tapCell(game, 31);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Touch.tap(game, 376, 30);
        Touch.tap(game, 210, 222);
        assertFalse(k.sound);
        Touch.tap(game, 210, 542);
        assertEquals("餐厅手册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Touch.answer(BUTTON_POSITIVE);
        Touch.tap(game, 210, 622);
        assertEquals(0, game.view.page);
        Touch.tapCell(game, 31);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test public void backLeavesAPanelThenAsksToExit() {
        Touch.tap(game, 46, 778);
        back();
        assertEquals(0, game.view.page);
        back();
        Touch.answer(BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    /**
     * Sends a down and then an up event, as a real back press does.
     */
    void back() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
