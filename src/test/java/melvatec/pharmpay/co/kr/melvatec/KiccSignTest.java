/*
 * Checks the signature image helpers in KiccSaveBmp and the KiccSignView drawing surface. A 128x64
 * pattern that is asymmetric on both axes is written as a 1-bit BMP file and as a 1024-byte raw
 * buffer, then read back pixel by pixel so any row order or bit order flip shows. The view test
 * feeds synthetic touch events and measures the bounds of the first path drawn onto a shadow
 * canvas. The reset count is a static setting, so the @After method restores it to 3 for later
 * tests.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import kr.co.zendero.KiccSaveBmp.KiccSaveBmp;
import kr.co.zendero.KiccSaveBmp.KiccSignView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class KiccSignTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaults() {
        KiccSignView.setResetNum(3);
    }

    /** White 128x64 with a bar at the top left (x < 37, y < 6) and a block at the bottom right: no symmetry hides a flip. */
    private static boolean dark(int x, int y) {
        return (x < 37 && y < 6) || (x >= 100 && y >= 40);
    }

    @Test
    public void bitmapBecomesA1BitBmpAndRawData() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 128; x++)
                bitmap.setPixel(x, y, dark(x, y) ? Color.BLACK : Color.WHITE);

        File file = new File(tmp.getRoot(), "sign.bmp");
        assertEquals(0, KiccSaveBmp.Image2Kiccbmp(bitmap, file.getPath()));
        // 1086 bytes is 16 bytes per row (128 bits) times 64 rows, which is 1024 bytes of pixels,
        // plus 62 bytes for the file header, the info header and a two-colour palette.
        assertEquals(1086, Files.size(file.toPath()));
        BufferedImage bmp = ImageIO.read(file);
        assertEquals("128x64", bmp.getWidth() + "x" + bmp.getHeight());
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 128; x++)
                assertEquals(x + "," + y, dark(x, y) ? 0x000000 : 0xFFFFFF, bmp.getRGB(x, y) & 0xFFFFFF);

        byte[] raw = KiccSaveBmp.Image2RawData1024(bitmap);
        assertEquals(1024, raw.length);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 128; x++)
                assertEquals(x + "," + y, dark(x, y) ? 1 : 0, (raw[y * 16 + x / 8] >> (7 - x % 8)) & 1);
        // Row 0 is dark for x < 37: four full 0xff bytes cover x 0 to 31, then 0xf8 covers x 32 to
        // 36, and the rest of the row is white.
        assertEquals("fffffffff8000000", KiccSaveBmp.toHexString(Arrays.copyOf(raw, 8)));

        // A path whose folder does not exist makes the save return -1.
        assertEquals(-1, KiccSaveBmp.Image2Kiccbmp(bitmap, new File(tmp.getRoot(), "no/such/dir.bmp").getPath()));
    }

    @Test
    public void saveBmpScreenOpensWithItsLayout() {
        KiccSaveBmp screen = Robolectric.buildActivity(KiccSaveBmp.class).setup().get();
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }

    private static void touch(KiccSignView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The final 0 is the meta state. Each event is recycled after dispatch because obtain
        // hands out pooled instances.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(KiccSignView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Bounds of what the view draws now. */
    private static RectF drawn(KiccSignView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        RectF bounds = new RectF();
        shadowOf(canvas).getDrawnPath(0).computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void strokesAndDotsDrawAndTheSetNumberOfTapsClears() {
        KiccSignView view = new KiccSignView(RuntimeEnvironment.getApplication());
        // The view is laid out at 200x100, the same size as the canvas used by drawn.
        view.layout(0, 0, 200, 100);

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 50, 30);
        touch(view, MotionEvent.ACTION_MOVE, 90, 50);
        touch(view, MotionEvent.ACTION_UP, 90, 50);
        // The stroke's bounds stop at (70, 40), short of the last touch at (90, 50). A tap adds a
        // dot reaching 2 px around its point, so the tap at (150, 80) widens the bounds to (152,
        // 82).
        assertEquals(new RectF(10, 10, 70, 40), drawn(view));
        tap(view, 150, 80);
        assertEquals(new RectF(10, 10, 152, 82), drawn(view));

        // With the reset count at 2, the tap after this stroke still draws, and the next tap
        // empties the drawing.
        KiccSignView.setResetNum(2);
        touch(view, MotionEvent.ACTION_DOWN, 100, 20);
        touch(view, MotionEvent.ACTION_MOVE, 140, 20);
        touch(view, MotionEvent.ACTION_UP, 140, 20);
        tap(view, 160, 90);
        assertEquals(new RectF(10, 10, 162, 92), drawn(view));
        tap(view, 170, 95);
        assertTrue(drawn(view).isEmpty());

        // After a reset, drawing starts again from the next touch, and clear() empties the view at
        // once in the same way.
        tap(view, 30, 30);
        assertEquals(new RectF(28, 28, 32, 32), drawn(view));
        view.clear();
        assertTrue(drawn(view).isEmpty());
        tap(view, 40, 40);
        assertEquals(new RectF(38, 38, 42, 42), drawn(view));
    }
}
