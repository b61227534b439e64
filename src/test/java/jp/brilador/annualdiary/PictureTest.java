/*
 * Exercises the diary's pictures end to end. It covers picking one from the system picker, saving
 * a scaled copy in today's folder, laying thumbnails out in rows, splitting text being edited, and
 * rotating, zooming and deleting from the thumbnail menu and the zoom screen. picture makes a real
 * PNG and pick answers the diary's chooser with it. waitFor polls while background work saves
 * files or loads thumbnails.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends DiaryTestBase {
    private Uri picture(int width, int height) throws IOException {
        // Makes a solid blue PNG of the given size in the cache folder and hands it over as a file
        // Uri.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("picked", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The system's picker answers the request that the diary made. */
    private void pick(AnnualDiary diary, Uri uri) {
        // The diary starts a chooser for a result, and the actual GET_CONTENT request for images
        // is wrapped inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(diary).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // The result goes back against the chooser intent that was started, carrying the picked
        // Uri as its data.
        shadowOf(diary).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart, idling the main looper each time so results posted
        // from other threads land. The final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MyImageView thumbnail(ADiary day, int row) {
        LinearLayout block = (LinearLayout) ((LinearLayout) day.findViewById(R.id.contentsLayout)).getChildAt(row);
        // A thumbnail sits in the row's first child, which is itself a LinearLayout whose first
        // child is the image.
        return (MyImageView) ((LinearLayout) block.getChildAt(0)).getChildAt(0);
    }

    private File todayFile(String suffix) {
        Calendar now = Calendar.getInstance();
        return new File(dayFolder(now), day(now) + suffix);
    }

    @Test
    public void theGalleryButtonSavesAScaledPictureAndShowsItsThumbnail() throws Exception {
        AnnualDiary diary = startDiary();
        diary.findViewById(R.id.buttonGallery).performClick();
        pick(diary, picture(1200, 800));
        File saved = todayFile("_00.png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to see that the saved width shrank below
        // the 1200 picked.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertTrue(size.outWidth > 0 && size.outWidth < 1200);
        MyImageView thumbnail = thumbnail(dayOnPage(diary, 0), 0);
        // The thumbnail loads later, so the test waits until its width equals app.imageSize.
        waitFor(() -> thumbnail.getDrawable().getIntrinsicWidth() == app.imageSize);
    }

    @Test
    public void thumbnailsShareARowWhileItHasRoom() throws Exception {
        // With image_size 150, three 300x200 pictures leave two thumbnails in the first row and
        // one in a second.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_size", "150").commit();
        app.loadPreferences();
        AnnualDiary diary = startDiary();
        for (int i = 0; i < 3; i++) {
            diary.findViewById(R.id.buttonGallery).performClick();
            pick(diary, picture(300, 200));
        }
        LinearLayout rows = dayOnPage(diary, 0).findViewById(R.id.contentsLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals(2, ((LinearLayout) rows.getChildAt(0)).getChildCount());
        assertEquals(1, ((LinearLayout) rows.getChildAt(1)).getChildCount());
    }

    @Test
    public void aPictureAddedWhileEditingSplitsTheTextAtTheCursor() throws Exception {
        Calendar now = Calendar.getInstance();
        write(now, 0, "before");
        write(now, 1, "later entry");
        AnnualDiary diary = startDiary();
        frames(diary, 3);
        MyEditText edit = entry(dayOnPage(diary, 0), 0);
        edit.performClick();
        choose(diary.getString(R.string.menu_edit));
        // In edit mode with the cursor after "head", the picture splits the text. "head" stays at
        // 00, the picture takes 01, " tail" goes to 02, and the old entry 01 moves to 03.
        edit.setText("head tail");
        edit.setSelection(4);
        diary.findViewById(R.id.buttonGallery).performClick();
        pick(diary, picture(300, 300));
        assertEquals("head", AnnualDiaryApplication.readFile(todayFile("_00.txt")));
        assertTrue(todayFile("_01.png").exists());
        assertEquals(" tail", AnnualDiaryApplication.readFile(todayFile("_02.txt")));
        assertEquals("later entry", AnnualDiaryApplication.readFile(todayFile("_03.txt")));
    }

    @Test
    public void aPictureThatCannotBeReadShowsAnError() throws Exception {
        AnnualDiary diary = startDiary();
        diary.findViewById(R.id.buttonGallery).performClick();
        // An empty file with a .png name cannot be decoded, so the diary shows image_read_error.
        File notAPicture = File.createTempFile("text", ".png", app.getCacheDir());
        pick(diary, Uri.fromFile(notAPicture));
        assertEquals(diary.getString(R.string.image_read_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theThumbnailMenuRotatesDeletesAndZooms() throws Exception {
        AnnualDiary diary = startDiary();
        // Clicking the day opens its menu, where add image starts the same picker.
        dayOnPage(diary, 0).performClick();
        choose(diary.getString(R.string.menu_add_image));
        pick(diary, picture(400, 200));
        File saved = todayFile("_00.png");
        MyImageView thumbnail = thumbnail(dayOnPage(diary, 0), 0);
        waitFor(() -> thumbnail.getDrawable().getIntrinsicWidth() == app.imageSize);

        thumbnail.performLongClick();
        choose(diary.getString(R.string.menu_rotate_right));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds, decodeFile returns null and only fills the sizes. The wait ends
        // when the 400x200 file reads as 200x400.
        waitFor(() -> BitmapFactory.decodeFile(saved.getPath(), size) == null && size.outHeight == 400);
        assertEquals(200, size.outWidth);

        thumbnail.performLongClick();
        choose(diary.getString(R.string.menu_zoom));
        assertEquals(ZoomImageActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());

        thumbnail.performLongClick();
        choose(diary.getString(R.string.menu_delete));
        // Confirming the delete removes the file and leaves the day with no entries.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertEquals(0, dayOnPage(diary, 0).getChildNum());
    }

    @Test
    public void twoQuickRotationsBothReachTheFile() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int i = 0; i < 100; i++) {
            // Red fills the 10x10 corner at the top left, since i % 10 and i / 10 both run 0 to 9
            // for i below 100.
            bitmap.setPixel(i % 10, i / 10, Color.RED);
        }
        File saved = todayFile("_00.png");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AnnualDiary diary = startDiary();
        MyImageView thumbnail = thumbnail(dayOnPage(diary, 0), 0);
        // Two right turns make a half turn, so the width returns to 2400 and the red corner moves
        // to (2399, 1199). If only one turn reached the file, it would be 1200 wide.
        for (int i = 0; i < 2; i++) {
            thumbnail.performLongClick();
            choose(diary.getString(R.string.menu_rotate_right));
        }
        waitFor(() -> {
            Bitmap turned = BitmapFactory.decodeFile(saved.getPath());
            return turned != null && turned.getWidth() == 2400 && turned.getPixel(2399, 1199) == Color.RED;
        });
    }

    @Test
    public void theZoomScreenRotatesDeletesAndCloses() throws Exception {
        AnnualDiary diary = startDiary();
        diary.findViewById(R.id.buttonGallery).performClick();
        pick(diary, picture(400, 200));
        File saved = todayFile("_00.png");
        MyImageView thumbnail = thumbnail(dayOnPage(diary, 0), 0);
        thumbnail.performClick();
        ActivityController<? extends Activity> zoom = follow(diary);
        ZoomImageView image = zoom.get().findViewById(R.id.image);
        // The zoom screen shows the full picture, 400 wide, rather than a thumbnail.
        assertEquals(400, image.getDrawable().getIntrinsicWidth());

        image.performClick();
        choose(diary.getString(R.string.menu_rotate_left));
        // Turning left swaps the sides, so the shown width becomes 200.
        assertEquals(200, image.getDrawable().getIntrinsicWidth());
        zoom.get().findViewById(R.id.buttonClose).performClick();
        assertTrue(zoom.get().isFinishing());

        thumbnail.performClick();
        zoom = follow(diary);
        image = zoom.get().findViewById(R.id.image);
        image.performClick();
        choose(diary.getString(R.string.menu_delete));
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting from the zoom screen removes the file and closes the screen.
        assertFalse(saved.exists());
        assertTrue(zoom.get().isFinishing());
    }
}
