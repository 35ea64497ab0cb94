/*
 * Holds the game state for a 7x8 merge board and the rules that change it. Each cell has an item
 * id in board (0 empty, family * 16 + tier for food, GEN + index for generators) and a lock state,
 * and only cells with lock 0 can be moved from, counted or consumed. Generators spawn low-tier
 * food, equal items merge into the next tier, and orders, recipes and trips turn board items into
 * coins, xp and new items. Timed tasks take the current time as an argument and store an end time,
 * with 0 meaning idle.
 */
package local.mergekitchen;

import java.util.Arrays;
import java.util.Random;

final class Kitchen {
    static final int W = 7;
    static final int H = 8;
    /**
     * Cells are numbered row * W + column; cell 31 is row 4, column 3, the centre of the starting
     * open block and the anchor for placements.
     */
    static final int N = W * H;
    static final int GEN = 200;

    static final String[][] FOOD = {
            {"樱桃", "猕猴桃", "橙子", "葡萄", "草莓", "蜜桃", "菠萝", "西瓜", "蜜瓜", "榴莲"},
            {"冰块", "蓝莓冰棒", "草莓冰棒", "香草甜筒", "双球甜筒", "缤纷圣代"},
            {"生蚝", "鲜虾", "螃蟹", "龙虾", "三文鱼", "海鲜拼盘"},
            {"蜜滴", "蜂蜜罐", "蜂蜜吐司", "蜂蜜松饼", "蜂蜜蛋糕", "庆典蜜糕"},
            {"胡萝卜", "玉米", "西兰花", "茄子", "南瓜", "田园沙拉"},
            {"麦穗", "面团", "馒头", "面条", "饺子", "蒸笼点心"},
            {"香醋瓶", "陈醋坛", "醋壶", "凉拌面"},
            {"桂花月饼", "中秋礼盒"},
            {"樱桃果酱", "香橙果酱", "缤纷果酱礼篮"},
            {"清新果沙拉", "田园果蔬沙拉", "花园沙拉拼盘"},
            {"香煎鲜虾", "海鲜汤", "海鲜盛宴"},
            {"樱桃冰饮", "香橙冰饮", "热带冰沙"}
    };
    static final String[] FAMILY = {
            "水果", "雪糕", "海鲜", "蜂蜜", "蔬菜", "面食", "香醋",
            "月饼", "甜蜜果酱", "健康沙拉", "美味海鲜", "果味冰饮"
    };
    static final String[] GENERATORS = {
            "缤纷果篮", "清凉冰箱", "甜蜜蜂巢", "田园菜篮", "面食工坊"
    };
    static final int[] GATE = {1, 2, 3, 4, 5};
    /**
     * Ingredient ids per recipe, e.g. 65 is family 4 tier 1; a repeated id would need that many
     * copies. Recipe slot s yields family 8 + s.
     */
    static final int[][] RECIPES = {{1, 2}, {2, 65}, {33, 65}, {3, 17}};
    static final int[] RECIPE_GATE = {2, 4, 4, 2};
    static final String[] RECIPE_NAMES = {"甜蜜果酱", "健康沙拉", "美味海鲜", "果味冰饮"};

    int[] board = new int[N];
    // 0 open, 1 wood crate, 2 revealed
    int[] locks = new int[N];
    int[] store = new int[16];
    int coins, xp;
    /**
     * up and cut are charges for tool(); superMode 1 makes generators spawn tier 2.
     */
    int up = 3, cut = 3, superMode;
    /**
     * cook and trip hold end times on the caller's clock, 0 when nothing runs.
     */
    long cook;
    int recipe, cookOutput;
    long trip;
    /**
     * guide becomes at least 1 after producing, at least 2 after merging, and 3 after an order.
     */
    int tripCount, completed, guide;
    int[] orderId = {0, 1, 2};
    int[] orderLevel = {1, 1, 1};
    int serial = 3;
    int cuisineOrdersFrom = 30;
    int[] generatorUses = new int[5];
    boolean sound = true;
    boolean[] seen = new boolean[FOOD.length * 16];
    boolean[] albumClaim = new boolean[seen.length];
    boolean[] milestone = new boolean[100];
    Random random = new Random();

    Kitchen() {
        // Everything starts as a crate except the 3x3 block at rows 3-5, columns 2-4; cells 30 and
        // 32 are marked revealed only after this loop so it cannot reset them.
        Arrays.fill(locks, 1);
        for (int row = 3; row <= 5; row++) {
            for (int column = 2; column <= 4; column++) locks[row * W + column] = 0;
        }
        board[31] = GEN;
        add(30, 1);
        board[32] = 2;
        locks[32] = 2;
        locks[30] = 2;
        seen[2] = true;
        seen[0] = true;
    }

    static int totalFoods() {
        int count = 0;
        for (String[] family : FOOD) count += family.length;
        return count;
    }

    int syncGenerators() {
        int added = 0;
        for (int i = 0; i < GENERATORS.length; i++) if (placeGen(i)) added++;
        return added;
    }

    /**
     * Counts generators the level allows that are not on the board, including ones syncGenerators
     * could not place for lack of space.
     */
    int pendingGenerators() {
        int count = 0;
        for (int i = 0; i < GENERATORS.length; i++) {
            if (level() >= GATE[i] && !hasGen(i)) count++;
        }
        return count;
    }

    int generatorAt(int generator) {
        for (int i = 0; i < N; i++) if (board[i] == GEN + generator) return i;
        return -1;
    }

    /**
     * use is the generator's count so far; generator 1 alternates families 1 and 2 (uses 0, 1, 2
     * give 1, 2, 1), and index 4 alternates 5 and 6.
     */
    int generatedFamily(int generator, int use) {
        if (generator == 0) return 0;
        if (generator == 1) return use % 2 == 0 ? 1 : 2;
        if (generator == 2) return 3;
        if (generator == 3) return 4;
        return use % 2 == 0 ? 5 : 6;
    }

    /**
     * A repeated id must appear that many times on open cells: {1, 1} needs two tier-1 fruits.
     */
    boolean hasItems(int[] items) {
        for (int id : items) {
            int need = 0;
            for (int other : items) if (id == other) need++;
            if (count(id) < need) return false;
        }
        return true;
    }

    /**
     * Expects hasItems to have passed; each entry clears the first open matching cell, and since
     * that cell becomes 0 a duplicate entry clears a different one.
     */
    void consume(int[] items) {
        for (int id : items) {
            for (int i = 0; i < N; i++) {
                if (locks[i] == 0 && board[i] == id) {
                    board[i] = 0;
                    break;
                }
            }
        }
    }

    static int id(int family, int tier) {
        return family * 16 + tier;
    }

    static int family(int id) {
        return id / 16;
    }

    static int tier(int id) {
        return id % 16;
    }

    /**
     * The id < 192 test runs before FOOD[family] is read, keeping the family index inside the
     * table; tier 0 is never food.
     */
    static boolean food(int id) {
        int family = id / 16, tier = id % 16;
        return id > 0 && id < 192 && tier > 0 && tier <= FOOD[family].length;
    }

    static boolean gen(int id) {
        return id >= GEN && id < GEN + GENERATORS.length;
    }

    static String name(int id) {
        if (gen(id)) return GENERATORS[id - GEN];
        return food(id) ? FOOD[family(id)][tier(id) - 1] : "空位";
    }

    int level() {
        // 100 xp per level starting at 1, so 250 xp is level 3.
        return xp / 100 + 1;
    }

    void add(int cell, int id) {
        board[cell] = id;
        if (food(id)) seen[id] = true;
    }

    /**
     * Nearest open empty cell by row plus column distance, or -1; ties keep the lowest index, so
     * from 31 the distance-1 cells 24, 30, 32 and 38 resolve to 24.
     */
    int empty(int start) {
        int best = -1, bestDistance = 999;
        for (int cell = 0; cell < N; cell++) {
            if (locks[cell] != 0 || board[cell] != 0) continue;
            int distance = Math.abs(cell / W - start / W)
                + Math.abs(cell % W - start % W);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = cell;
            }
        }
        return best;
    }

    boolean hasGen(int i) {
        for (int cell = 0; cell < N; cell++) if (board[cell] == GEN + i) return true;
        return false;
    }

    boolean placeGen(int i) {
        if (i < 0 || i >= GENERATORS.length || level() < GATE[i] || hasGen(i)) return false;
        int cell = empty(31);
        if (cell < 0) return false;
        board[cell] = GEN + i;
        return true;
    }

    int produce(int cell) {
        if (cell < 0 || cell >= N || !gen(board[cell]) || locks[cell] != 0) return -1;
        int spawn = empty(cell);
        if (spawn < 0) return -1;
        int i = board[cell] - GEN;
        // The use counter advances only once a spawn cell exists, so a full board does not skip an
        // alternation.
        int family = generatedFamily(i, generatorUses[i]++);
        add(spawn, id(family, superMode == 1 ? 2 : 1));
        guide = Math.max(1, guide);
        return spawn;
    }

    // 0 rejected, 1 moved, 2 merged, 3 merged into a revealed cell
    int move(int from, int to) {
        if (from < 0 || to < 0 || from >= N || to >= N || from == to
                || board[from] == 0 || locks[from] != 0 || locks[to] == 1) return 0;
        // A revealed cell (lock 2) cannot take a plain move; it only accepts a merge with the same
        // id.
        if (board[to] == 0 && locks[to] == 0) {
            board[to] = board[from];
            board[from] = 0;
            return 1;
        }
        int id = board[from];
        // Merging needs the same food id below its family's top tier; two id 3 fruits become id 4,
        // and merging onto a revealed cell opens it for 12 xp instead of 3.
        if (!food(id) || board[to] != id || tier(id) >= FOOD[family(id)].length) return 0;
        board[from] = 0;
        boolean discovered = locks[to] == 2;
        locks[to] = 0;
        add(to, id + 1);
        xp += discovered ? 12 : 3;
        reveal(to);
        guide = Math.max(2, guide);
        return discovered ? 3 : 2;
    }

    void reveal(int cell) {
        int[] near = {cell - 1, cell + 1, cell - W, cell + W};
        for (int target : near) {
            if (target < 0 || target >= N) continue;
            // Drops left and right neighbours that wrap to another row: from cell 14 (row 2,
            // column 0), 13 is row 1, column 6 and is skipped.
            if (target / W != cell / W && target % W != cell % W) continue;
            if (locks[target] == 1) {
                locks[target] = 2;
                // Each crate next to a merge turns into a revealed fruit of tier 1-3; revealing 24
                // from 31 gives 55 % 3 + 1 = 2.
                board[target] = (target + cell) % 3 + 1;
            }
        }
    }

    boolean openWood(int cell) {
        if (cell < 0 || cell >= N || locks[cell] != 1 || coins < 15) return false;
        coins -= 15;
        locks[cell] = 2;
        board[cell] = cell % 3 + 1;
        return true;
    }

    int count(int id) {
        int result = 0;
        for (int cell = 0; cell < N; cell++) {
            // Revealed items are not counted, so they cannot fill orders or recipes until merged
            // open.
            if (locks[cell] == 0 && board[cell] == id) result++;
        }
        return result;
    }

    int[] families(int level) {
        if (level < 2) return new int[]{0};
        if (level < 3) return new int[]{0, 1, 2};
        if (level < 4) return new int[]{0, 1, 2, 3};
        if (level < 5) return new int[]{0, 1, 2, 3, 4};
        return new int[]{0, 1, 2, 3, 4, 5, 6};
    }

    int[] needs(int slot) {
        int serial = orderId[slot], level = orderLevel[slot];
        if (serial == 0) return new int[]{2};
        if (serial == 1) return new int[]{3};
        if (serial == 2) return new int[]{1, 2};
        int[] families = families(level);
        // Cuisine orders come only on multiples of four, so they pick their family by serial / 4.
        int pick = serial;
        if (serial >= cuisineOrdersFrom && level >= 6 && serial % 4 == 0) {
            families = new int[]{8, 9, 10, 11};
            pick = serial / 4;
        }
        int family = families[pick % families.length];
        // Example, serial 7 at level 4: five families give family 7 % 5 = 2 and tier 1 + (7 / 5) %
        // min(6, 4) = 2, so one id 34.
        int tier = 1 + (serial / families.length) % Math.min(FOOD[family].length, level / 2 + 2);
        // Serials divisible by 3 add a tier-1 item of the next family; a cuisine order at serial
        // 36, level 6, asks for ids 145 and 161.
        if (serial % 3 == 0) {
            return new int[]{
                    id(family, tier),
                    id(families[(pick + 1) % families.length], 1)
            };
        }
        return new int[]{id(family, tier)};
    }

    boolean ready(int slot) {
        for (int need : needs(slot)) {
            int needCount = 0;
            for (int other : needs(slot)) if (other == need) needCount++;
            if (count(need) < needCount) return false;
        }
        return true;
    }

    int reward(int slot) {
        int result = 20;
        // 20 coins plus 10 per tier of each item: {145, 161} pays 40.
        for (int need : needs(slot)) result += tier(need) * 10;
        return result;
    }

    boolean submit(int slot, int orderSerial) {
        // orderSerial must equal the slot's current serial, so a request for an order that was already
        // replaced is rejected.
        if (slot < 0 || slot >= orderId.length || orderId[slot] != orderSerial || !ready(slot)) return false;
        int value = reward(slot);
        for (int need : needs(slot)) {
            for (int cell = 0; cell < N; cell++) {
                if (locks[cell] == 0 && board[cell] == need) {
                    board[cell] = 0;
                    break;
                }
            }
        }
        coins += value;
        xp += 35;
        completed++;
        guide = 3;
        // Replaced only after the removal loop, because needs(slot) there reads the old serial;
        // swapping first would remove the new order's items.
        orderId[slot] = serial++;
        orderLevel[slot] = level();
        // Every fifth completed order adds one charge to each tool.
        if (completed % 5 == 0) {
            up++;
            cut++;
        }
        return true;
    }

    boolean stash(int cell) {
        if (cell < 0 || cell >= N || locks[cell] != 0 || !food(board[cell])) return false;
        // Fills the first free slot; a full store returns false and leaves the board unchanged.
        for (int slot = 0; slot < store.length; slot++) {
            if (store[slot] == 0) {
                store[slot] = board[cell];
                board[cell] = 0;
                return true;
            }
        }
        return false;
    }

    boolean restore(int slot) {
        if (slot < 0 || slot >= store.length || store[slot] == 0) return false;
        int cell = empty(31);
        if (cell < 0) return false;
        add(cell, store[slot]);
        store[slot] = 0;
        return true;
    }

    boolean tool(int cell, boolean upgrade) {
        if (cell < 0 || cell >= N || locks[cell] != 0 || !food(board[cell])) return false;
        int id = board[cell], tier = tier(id);
        if (upgrade) {
            if (up == 0 || tier == FOOD[family(id)].length) return false;
            up--;
            add(cell, id + 1);
            return true;
        }
        // Splitting turns one item into two of the tier below, one in place and one in the nearest
        // free cell: id 4 gives two id 3s, and tier 1 cannot split.
        int space = empty(cell);
        if (cut == 0 || tier == 1 || space < 0) return false;
        cut--;
        add(cell, id - 1);
        add(space, id - 1);
        return true;
    }

    boolean startCook(int slot, long now) {
        // One cook at a time; the ingredients are used up at the start, not when the dish is
        // collected.
        if (slot < 0 || slot >= RECIPES.length || level() < RECIPE_GATE[slot] || cook != 0L
                || !hasItems(RECIPES[slot])) return false;
        consume(RECIPES[slot]);
        recipe = slot;
        cookOutput = id(8 + slot, 1);
        cook = now + 120000L;
        return true;
    }

    boolean startTrip(long now) {
        if (level() < 3 || trip != 0L) return false;
        trip = now + 300000L;
        return true;
    }

    boolean finish(boolean cookTask, boolean instant, long now) {
        long end = cookTask ? cook : trip;
        // instant skips the wait; with no free cell the task stays pending so it can be finished
        // later.
        if (end == 0L || (!instant && now < end)) return false;
        int space = empty(31);
        if (space < 0) return false;
        if (cookTask) {
            add(space, cookOutput);
            cook = 0L;
            cookOutput = 0;
        } else {
            trip = 0L;
            // Every third trip, counted across all trips, yields tier 2 of family 7 instead of
            // tier 1.
            int tier = ++tripCount % 3 == 0 ? 2 : 1;
            add(space, id(7, tier));
            coins += 20;
        }
        xp += 12;
        return true;
    }

    int collectAlbum() {
        int collected = 0;
        // Each seen food pays 5 coins once; albumClaim keeps a later call from paying for it
        // again.
        for (int id = 1; id < seen.length; id++) {
            if (seen[id] && !albumClaim[id] && food(id)) {
                albumClaim[id] = true;
                collected++;
            }
        }
        coins += collected * 5;
        return collected;
    }

    int seenCount() {
        int count = 0;
        for (int id = 1; id < seen.length; id++) if (seen[id] && food(id)) count++;
        return count;
    }

    boolean collectLevel(int target) {
        // Each level from 1 to 99 can be claimed once after it is reached; level 4 pays 40 coins,
        // one upgrade charge and, being even, one split charge.
        if (target < 1 || target >= milestone.length || target > level() || milestone[target]) return false;
        milestone[target] = true;
        coins += target * 10;
        up++;
        if (target % 2 == 0) cut++;
        return true;
    }
}
