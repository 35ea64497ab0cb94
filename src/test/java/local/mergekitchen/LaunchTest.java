/*
 * Checks that a first start has the generator in cell 31, orders 0 to 2, nine cells not at lock 1
 * and a lock-1 crate in cell 0. It then checks that one generator tap is saved: a second
 * MainActivity started in the same test reads back the same board and generatorUses count.
 */
package local.mergekitchen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void firstStartShowsFreshKitchenAndLaterStartReadsTheSave() {
        MainActivity game = Touch.start();
        Kitchen k = game.k;
        assertEquals(Kitchen.GEN, k.board[31]);
        assertArrayEquals(new int[]{0, 1, 2}, k.orderId);
        int open = 0;
        for (int cell = 0; cell < Kitchen.N; cell++) if (k.locks[cell] != 1) open++;
        assertEquals(9, open);
        assertEquals(1, k.locks[0]);

        Touch.tapCell(game, 31);
        assertEquals(1, k.generatorUses[0]);
        int[] board = k.board.clone();
        MainActivity later = Touch.start();
        assertArrayEquals(board, later.k.board);
        assertEquals(1, later.k.generatorUses[0]);
    }
}
