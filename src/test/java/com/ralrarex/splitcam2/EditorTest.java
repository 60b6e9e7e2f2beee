/*
 * Exercises the editor through the app's own flow. Before each test, two shots are taken on the
 * camera screen, and the editor is built from the intent that screen starts, then waited on until
 * it reports ready. The tests check the joined preview, the filter, blend and touch controls, and
 * the save that hands over to the saved screen with its share and open intents. They also cover
 * the quit dialog and the banner, with the controller and editor kept in fields for that.
 */
package com.ralrarex.splitcam2;

import static com.ralrarex.splitcam2.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrarex.lib.Capture;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The editor, the save, the saved screen, the quit dialog, and the editor's ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Plain 0xRRGGBB values, as color returns them.
     */
    static final int RED = 0xff0000, BLUE = 0x0000ff;

    ActivityController<EditActivity> controller;
    EditActivity editor;

    /** Two shots on the camera screen, then the editor that it opens, until it is ready. */
    @Before
    public void openEditor() {
        reset();
        plainBackCamera();
        CamActivity cam = launchCamera().get();
        shoot(cam, jpeg(640, 480, RED, RED));
        shoot(cam, jpeg(640, 480, BLUE, BLUE));
        waitFor(() -> shadowOf(cam).peekNextStartedActivity() != null, 3000);
        // Only create runs here, so the remaining lifecycle steps can happen while the lock below
        // is held.
        controller = Robolectric.buildActivity(EditActivity.class, shadowOf(cam).getNextStartedActivity()).create();
        editor = controller.get();
        // Holding the filters lock across start and resume lets the progress view be checked
        // before the editor's loading, which takes the same lock, can complete.
        synchronized (editor.filters) {
            controller.start().resume().visible();
            assertEquals("progress while it starts", View.VISIBLE, editor.progressContainer.getVisibility());
        }
        // Loading finishes off the test thread, so up to 5 s of real time is allowed.
        waitFor(() -> editor.editReady, 5000);
    }

    Bitmap overlay() {
        return editor.overlay.bitmap;
    }

    @Test
    public void previewJoinsTheShotsAndHintHides() {
        assertEquals(View.GONE, editor.progressContainer.getVisibility());
        // The preview fills the screen width, while the overlay bitmap is evenWidth wide.
        assertEquals(editor.metrics.widthPixels, editor.previewContainer.getLayoutParams().width);
        assertEquals(editor.evenWidth, overlay().getWidth());
        int w = overlay().getWidth();
        // The default split is the middle, so 3 px on either side shows the first and then the
        // second shot.
        assertTrue(near(color(overlay(), w / 2 - 3, 10), RED));
        assertTrue(near(color(overlay(), w / 2 + 3, 10), BLUE));
        assertEquals("Normal", editor.filterNameView.getText().toString());

        View hint = editor.findViewById(R.id.help_edit);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The editing hint is expected to hide by itself within 8 s.
        waitFor(() -> hint.getVisibility() == View.GONE, 8000);
    }

    @Test
    public void filterBlendAndTouch() {
        TextView name = editor.filterNameView;
        // The filter list wraps: next from Normal gives Sepia, and previous from Normal gives
        // Black and white, the last entry.
        editor.findViewById(R.id.next_filter).performClick();
        assertEquals("Sepia", name.getText().toString());
        int sepia = color(overlay(), 5, 10);
        assertFalse(near(sepia, RED));
        // Sepia keeps red above green, so the red shot is tinted rather than turned gray.
        assertTrue(((sepia >> 16) & 0xff) > ((sepia >> 8) & 0xff));
        editor.findViewById(R.id.prev_filter).performClick();
        assertEquals("Normal", name.getText().toString());
        assertTrue(near(color(overlay(), 5, 10), RED));
        editor.findViewById(R.id.prev_filter).performClick();
        assertEquals("Black and white", name.getText().toString());
        editor.findViewById(R.id.next_filter).performClick();

        int w = overlay().getWidth();
        // At blend 100 the middle column mixes both shots, so its red and blue both exceed 60.
        editor.onProgressChanged(editor.blendSeekBar, 100, true);
        int seam = color(overlay(), w / 2, 10);
        assertTrue(((seam >> 16) & 0xff) > 60 && (seam & 0xff) > 60);

        editor.onProgressChanged(editor.blendSeekBar, 0, true);
        // A touch at x = 10 is held at the 25% minimum, so the second shot starts just after w /
        // 4.
        touch(editor.overlay, 10, 10);
        assertEquals(25, editor.splitValue);
        assertTrue(near(color(overlay(), w / 4 + 3, 10), BLUE));
    }

    @Test
    public void saveWritesTheJoinedPhotoAndItsPreview() {
        // The save shows a progress dialog, writes the files and finishes the editor, which is
        // waited for.
        editor.findViewById(R.id.save).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> editor.isFinishing(), 8000);
        Intent savedIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(SavedActivity.class.getName(), savedIntent.getComponent().getClassName());

        String fullPath = savedIntent.getStringExtra("fullPath");
        File dir = new File(StorageUtil.getPicturesDirectoryPath());
        assertTrue(dir.getPath().endsWith("Pictures/" + editor.getString(R.string.app_name)));
        // The name is eight digits, an underscore, six digits and .jpg, inside the app's folder
        // under Pictures.
        assertTrue(new File(fullPath).getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(dir, new File(fullPath).getParentFile());
        Bitmap photo = BitmapFactory.decodeFile(fullPath);
        // The photo keeps the 640 × 480 size of the shots, with the split at x = 320 between red
        // and blue.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertTrue(near(color(photo, 300, 240), RED));
        assertTrue(near(color(photo, 340, 240), BLUE));
        String previewPath = savedIntent.getStringExtra("previewPath");
        // The small preview is written to the private work folder and matches the screen width.
        assertEquals(new File(editor.getDir("work", 0), "preview.jpg").getPath(), previewPath);
        Bitmap preview = BitmapFactory.decodeFile(previewPath);
        assertEquals(editor.getResources().getDisplayMetrics().widthPixels, preview.getWidth());
        // The media scanner is told about the new photo, and the analytics log records the split
        // settings and the filter.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(fullPath));
        assertTrue(logged("FirebaseAnalytics", "value=o0;v50;b0"));
        assertTrue(logged("FirebaseAnalytics", "name=filter value=none"));

        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class, savedIntent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) saved.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(preview.getWidth(), shown.getWidth());
        // Share wraps an ACTION_SEND of the JPEG file in a chooser; open views the same file
        // directly.
        saved.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(fullPath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        saved.findViewById(R.id.open).performClick();
        Intent view = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(fullPath)), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void failedSaveKeepsTheEditor() {
        // After Capture.cancel the save is expected to fail with the error toast while the editor
        // stays open.
        Capture.cancel();
        editor.findViewById(R.id.save).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 8000);
        assertEquals(editor.getString(R.string.msg_save_error), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backAsksBeforeQuitting() {
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.msg_quit_confirm), dialogMessage());
        // The negative button keeps the editor; the positive one, on a second back press, finishes
        // it.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void bannerForFreeUsersOnly() {
        assertEquals(View.VISIBLE, editor.findViewById(R.id.banner_container).getVisibility());
        // In landscape the expected height is the 320 px screen height less 50 px for the banner.
        assertEquals("the preview fits above the banner", 320 - 50, editor.previewContainer.getLayoutParams().height);
        // Marking the user full and then going through pause and resume hides the banner, so its
        // visibility is settled again on resume.
        editor.settings.setFull(true);
        controller.pause().resume();
        assertEquals(View.GONE, editor.findViewById(R.id.banner_container).getVisibility());
    }
}
