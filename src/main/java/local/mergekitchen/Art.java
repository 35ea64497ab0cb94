/*
 * Loads three sprite sheets from the app's assets and a comma-separated table of crop rectangles,
 * then draws a cropped sprite scaled into a square box centred on a point. The constructor fails
 * with a RuntimeException if a sheet cannot be decoded or any crop slot stays empty. food turns a
 * Kitchen item id into a sheet and index and hands it to draw.
 */
package local.mergekitchen;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class Art {
    final Bitmap[] sheets = new Bitmap[3];
    /**
     * Crop slots per sheet, in the same order as sheets: 25 on the kitchen sheet, 36 on the food
     * sheet and 12 on the cuisine sheet; every slot must be filled by sprite-bounds.txt.
     */
    final Rect[][] crops = {
            new Rect[25],
            new Rect[36],
            new Rect[12]
    };
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by every draw call, so no rectangle is allocated per sprite.
     */
    final RectF dst = new RectF();

    Art(AssetManager assets) {
        String[] sheetNames = {"kitchen-atlas.png", "food-atlas.png", "cuisine-atlas.png"};
        try {
            for (int i = 0; i < sheets.length; i++) {
                try (InputStream in = assets.open(sheetNames[i])) {
                    sheets[i] = BitmapFactory.decodeStream(in);
                    if (sheets[i] == null) throw new IOException("Invalid art");
                }
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    assets.open("sprite-bounds.txt"), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(",");
                    int sheet = Integer.parseInt(fields[0]);
                    int index = Integer.parseInt(fields[1]);
                    // Each line reads sheet,index,left,top,right,bottom; a later line for the same
                    // slot replaces the earlier one.
                    crops[sheet][index] = new Rect(
                            Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                            Integer.parseInt(fields[4]), Integer.parseInt(fields[5]));
                }
            }
            for (Rect[] sheet : crops) for (Rect crop : sheet) {
                if (crop == null) throw new IOException("Missing sprite bounds");
            }
        } catch (IOException cause) {
            throw new RuntimeException("Missing game art", cause);
        }
    }

    void draw(Canvas canvas, int sheet, int index, float x, float y, float size) {
        Rect crop = crops[sheet][index];
        // The longer crop side is fitted to 90% of size, keeping the aspect ratio: a 100x50 crop
        // at size 80 gives scale 0.72 and a 72x36 box.
        float scale = size * 0.90f / Math.max(crop.width(), crop.height());
        float width = crop.width() * scale;
        float height = crop.height() * scale;
        dst.set(x - width / 2f, y - height / 2f,
                x + width / 2f, y + height / 2f);
        canvas.drawBitmap(sheets[sheet], crop, dst, p);
    }

    void tile(Canvas canvas, boolean foodSheet, int index, float x, float y, float size) {
        draw(canvas, foodSheet ? 1 : 0, index, x, y, size);
    }

    void food(Canvas canvas, int id, float x, float y, float size) {
        if (Kitchen.gen(id)) {
            // generator sprites follow the ten fruit sprites on the kitchen sheet
            draw(canvas, 0, 10 + id - Kitchen.GEN, x, y, size);
            return;
        }
        int family = Kitchen.family(id);
        int tier = Kitchen.tier(id);
        if (family == 0) {
            // Fruit tiers 1-10 fill kitchen indices 0-9.
            draw(canvas, 0, tier - 1, x, y, size);
        } else if (family >= 8) {
            // Cuisine families 8-11 take three slots each, so family 10 tier 2 is index 7.
            draw(canvas, 2, (family - 8) * 3 + tier - 1, x, y, size);
        } else {
            // Families 1-5 take six slots each (0-29), family 6 starts at 30 and family 7 at 34,
            // so family 6 tier 4 lands on 33.
            int source = family <= 5 ? (family - 1) * 6
                    : family == 6 ? 30 : 34;
            draw(canvas, 1, source + tier - 1, x, y, size);
        }
    }
}
