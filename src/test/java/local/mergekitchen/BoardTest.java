/*
 * Plays the merge board with Touch taps and drags, or calls Kitchen methods such as move, needs
 * and tool directly, and checks board (an item id per cell), locks (a lock state per cell), xp,
 * coins and orderId. JUnit builds a new instance for each test, so each test starts from a new
 * kitchen, and values written straight into k last only for that test.
 */
package local.mergekitchen;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    final MainActivity game = Touch.start();
    final Kitchen k = game.k;

    @Test public void generatorsProduceIntoTheNearestFreeCellUntilTheBoardIsFull() {
        // The first tap puts id 1 in cell 24. The generator written into 23 then fills 25 and 37
        // on its two taps, and once 38 and 39 are also taken, a tap only sets the board-full
        // message.
        Touch.tapCell(game, 31);
        assertEquals(1, k.board[24]);
        k.board[23] = Kitchen.GEN + 1;
        Touch.tapCell(game, 23);
        Touch.tapCell(game, 23);
        assertEquals(Kitchen.id(1, 1), k.board[25]);
        assertEquals(Kitchen.id(2, 1), k.board[37]);
        k.board[38] = k.board[39] = 1;
        Touch.tapCell(game, 31);
        assertEquals("棋盘满了，请合成或收纳食材", game.view.message);
    }

    @Test public void dragsMoveMergeAndOpenRevealedItems() {
        // Dropping on cell 30 leaves id 2 there, opens that cell to lock 0, turns cell 29 to lock
        // 2 and brings xp to 12; the later drop on 38 raises xp to 15.
        Touch.tapCell(game, 31);
        Touch.drag(game, 24, 30);
        assertEquals(2, k.board[30]);
        assertEquals(0, k.locks[30]);
        assertEquals(12, k.xp);
        assertEquals(2, k.locks[29]);
        Touch.tapCell(game, 31);
        Touch.tapCell(game, 31);
        Touch.drag(game, 24, 38);
        assertEquals(2, k.board[38]);
        assertEquals(15, k.xp);
        Touch.drag(game, 38, 25);
        assertEquals(2, k.board[25]);
        assertEquals(0, k.board[38]);
        // A drop on the generator cell is refused and the item stays in 25.
        Touch.drag(game, 25, 31);
        assertEquals(2, k.board[25]);
        assertEquals("移到空格，或拖到同款同级食材", game.view.message);
    }

    @Test public void aWoodCrateOpensForFifteenCoins() {
        // On the starting coins the crate in cell 0 stays at lock 1. With 20 coins it opens to
        // lock 2 holding id 1 and leaves 5 coins, so the price is 15.
        Touch.tapCell(game, 0);
        Touch.answer(BUTTON_POSITIVE);
        assertEquals("金币不足", game.view.message);
        assertEquals(1, k.locks[0]);
        k.coins = 20;
        Touch.tapCell(game, 0);
        Touch.answer(BUTTON_POSITIVE);
        assertEquals(2, k.locks[0]);
        assertEquals(1, k.board[0]);
        assertEquals(5, k.coins);
    }

    @Test public void aReadyOrderIsServed() {
        Touch.tap(game, 76, 220);
        assertEquals("把所需食材放在已解锁的棋盘格", game.view.message);
        k.board[24] = 2;
        Touch.tap(game, 76, 220);
        assertEquals(40, k.coins);
        assertEquals(35, k.xp);
        assertEquals(0, k.board[24]);
        assertEquals(3, k.orderId[0]);
    }

    @Test public void generatorsArePlacedOnLevelUpOrFromTheirPage() {
        k.xp = 100;
        Touch.tapCell(game, 31);
        assertEquals(Kitchen.GEN + 1, k.board[38]);
        k.xp = 200;
        for (int cell : new int[]{23, 25, 37, 39}) k.board[cell] = 1;
        Touch.tap(game, 210, 823);
        assertEquals(8, game.view.page);
        Touch.tap(game, 269, 480);
        assertEquals("请腾出棋盘空格，发射器会自动出现", game.view.message);
        k.board[23] = 0;
        Touch.tap(game, 269, 480);
        assertEquals(Kitchen.GEN + 2, k.board[23]);
        Touch.tap(game, 269, 260);
        assertEquals(0, game.view.page);
        assertEquals(31, game.view.selected);
    }

    @Test public void ordersCountDuplicateNeedsAndPayByTier() {
        k.orderId[0] = 6;
        assertArrayEquals(new int[]{1, 1}, k.needs(0));
        k.board[24] = 1;
        assertFalse(k.ready(0));
        k.board[25] = 1;
        assertTrue(k.ready(0));
        assertEquals(40, k.reward(0));
        k.orderId[0] = 40;
        k.orderLevel[0] = 6;
        assertArrayEquals(new int[]{Kitchen.id(10, 2)}, k.needs(0));
    }

    @Test public void mergesStopAtTheTopTierAndRevealStaysInItsRow() {
        // Top-tier id(7, 2) items do not merge, so move returns 0. The id-1 merge into 28 returns
        // 2 and sets cell 21 to lock 2, while 27, the index just before 28, stays at lock 1.
        k.board[24] = k.board[25] = Kitchen.id(7, 2);
        assertEquals(0, k.move(24, 25));
        k.locks[28] = k.locks[29] = 0;
        k.board[28] = k.board[29] = 1;
        assertEquals(2, k.move(29, 28));
        assertEquals(1, k.locks[27]);
        assertEquals(2, k.locks[21]);
    }

    @Test public void aSplitNeedsAFreeCell() {
        for (int cell : new int[]{23, 24, 25, 37, 38}) k.board[cell] = 1;
        k.board[39] = 2;
        assertFalse(k.tool(39, false));
        assertEquals(3, k.cut);
    }
}
