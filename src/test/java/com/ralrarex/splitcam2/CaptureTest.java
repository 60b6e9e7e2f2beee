/*
 * Drives the static split-photo engine directly. Two JPEGs go into slots 0 and 1, split settings
 * are set, and an edit is begun before a preview is drawn into a 100 × 80 bitmap or the result is
 * saved. All of this state is static, so setUp resets it and clears the filter before every test.
 */
package com.ralrarex.splitcam2;

import static com.ralrarex.splitcam2.AppDriver.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrarex.lib.Capture;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The split-photo engine's rules, through its own calls, on pictures the test makes. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Plain 0xRRGGBB values, as color returns them.
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        reset();
        Capture.setFilter(null);
    }

    /**
     * Sets the split orientation, the split position as a percentage, and the blend.
     */
    static void params(int ori, int value, int blend) {
        SplitSettings p = new SplitSettings();
        p.mOri = ori;
        p.mValue = value;
        p.mBlend = blend;
        Capture.setParams(p);
    }

    static Bitmap preview(boolean flip, boolean rotated) {
        // Begins an edit with the given mirror and turn flags; a return of 0 from getPreview means
        // the bitmap was drawn.
        Capture.beginEdit(100, 80, 100, flip, rotated);
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        assertEquals(0, Capture.getPreview(bitmap));
        return bitmap;
    }

    static void shots(byte[] first, byte[] second) {
        // Slot 0 holds the first shot and slot 1 the second.
        Capture.setJpeg(first, 0);
        Capture.setJpeg(second, 1);
    }

    @Test
    public void firstShotBeforeTheSplitSecondAfter() {
        shots(jpeg(100, 80, RED, RED), jpeg(100, 80, BLUE, BLUE));
        params(SplitSettings.HORIZONTAL, 25, 0);
        // At 25% of 100 px the split falls at x = 25, so x = 22 shows the first shot and x = 28
        // the second.
        Bitmap side = preview(false, false);
        assertTrue(near(color(side, 22, 40), RED));
        assertTrue(near(color(side, 28, 40), BLUE));

        // Across the picture, 75% of 80 px puts the split at y = 60; the x positions do not matter
        // here.
        params(SplitSettings.VERTICAL, 75, 0);
        Bitmap top = preview(false, false);
        assertTrue(near(color(top, 90, 57), RED));
        assertTrue(near(color(top, 10, 63), BLUE));
    }

    @Test
    public void seamIsHardAtBlendZeroAndSoftAbove() {
        shots(jpeg(100, 80, RED, RED), jpeg(100, 80, BLUE, BLUE));
        params(SplitSettings.HORIZONTAL, 50, 0);
        // At blend 0 the seam is hard, so one pixel short of the middle is still pure red.
        assertTrue(near(color(preview(false, false), 49, 40), RED));

        params(SplitSettings.HORIZONTAL, 50, 100);
        // At blend 100 the middle is an even red-blue mix and x = 45 a mix weighted to red, while
        // x = 30 and x = 70 lie outside the soft band.
        Bitmap soft = preview(false, false);
        int mid = color(soft, 50, 40);
        assertTrue(near(mid, 0x800080));
        assertTrue(near(color(soft, 45, 40), 0xad0052));
        assertTrue(near(color(soft, 30, 40), RED));
        assertTrue(near(color(soft, 70, 40), BLUE));
    }

    @Test
    public void mirrorAndTurn() {
        // Left red and right green in both shots make mirroring and turning visible at x = 10.
        byte[] redGreen = jpeg(100, 80, RED, GREEN);
        shots(redGreen, redGreen);
        params(SplitSettings.HORIZONTAL, 50, 0);
        assertTrue(near(color(preview(false, false), 10, 10), RED));
        // Mirroring or turning alone brings the green half to the left; both together cancel out.
        assertTrue(near(color(preview(true, false), 10, 10), GREEN));
        assertTrue(near(color(preview(false, true), 10, 10), GREEN));
        assertTrue(near(color(preview(true, true), 10, 10), RED));
    }

    @Test
    public void filtersAndBlackAndWhite() {
        shots(jpeg(100, 80, BLUE, BLUE), jpeg(100, 80, BLUE, BLUE));
        params(SplitSettings.HORIZONTAL, 50, 0);
        // Filter names are passed as written; on blue, sepia0; is expected to give the fixed tone
        // 0x302a21.
        Capture.setFilter("sepia0;");
        int sepia = color(preview(false, false), 10, 10);
        assertTrue(near(sepia, 0x302a21));

        Capture.setFilter("plain1;");
        int gray = color(preview(false, false), 10, 10);
        // plain1; must give gray: all three channels equal, and not black.
        assertEquals(gray & 0xff, (gray >> 8) & 0xff);
        assertEquals(gray & 0xff, (gray >> 16) & 0xff);
        assertTrue((gray & 0xff) > 5);

        Capture.setFilter("unknown0;");
        // An unknown filter name leaves the picture as it was.
        assertTrue(near(color(preview(false, false), 10, 10), BLUE));
    }

    @Test
    public void saveTurnsPortraitAndFitsThePreview() throws Exception {
        shots(jpeg(80, 60, RED, RED), jpeg(80, 60, BLUE, BLUE));
        params(SplitSettings.HORIZONTAL, 50, 0);
        File full = new File(folder.getRoot(), "full.jpg"), small = new File(folder.getRoot(), "small.jpg");
        // The flag before the preview path turns the 80 × 60 picture to 60 × 80 with the first
        // shot on top; the preview fits 30 × 30, so it is 30 high and 30 × 60 / 80 = 22.5, stored
        // as 23, wide.
        assertEquals(0, Capture.save(full.getPath(), false, false, true, small.getPath(), 30, 30));
        Bitmap saved = BitmapFactory.decodeFile(full.getPath());
        assertEquals(60, saved.getWidth());
        assertEquals(80, saved.getHeight());
        assertTrue("first shot turned to the top", near(color(saved, 30, 10), RED));
        assertTrue(near(color(saved, 30, 70), BLUE));
        Bitmap preview = BitmapFactory.decodeFile(small.getPath());
        assertEquals(30, preview.getHeight());
        assertEquals(23, preview.getWidth());
    }

    @Test
    public void saveFailsWithoutShotsOrWithABadPicture() throws Exception {
        File full = new File(folder.getRoot(), "full.jpg");
        // Save must fail with no shots, with a first shot that is not a JPEG, and with a target
        // folder that does not exist; after endEdit, drawing a preview fails too.
        assertNotEquals(0, Capture.save(full.getPath(), false, false, false, full.getPath() + ".p", 30, 30));
        shots(new byte[] { 1, 2, 3 }, jpeg(80, 60, RED, RED));
        assertNotEquals(0, Capture.save(full.getPath(), false, false, false, full.getPath() + ".p", 30, 30));
        shots(jpeg(80, 60, RED, RED), jpeg(80, 60, RED, RED));
        assertNotEquals(0, Capture.save(folder.getRoot() + "/missing/dir/x.jpg", false, false, false, full.getPath() + ".p", 30, 30));
        Capture.endEdit();
        assertNotEquals(0, Capture.getPreview(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
