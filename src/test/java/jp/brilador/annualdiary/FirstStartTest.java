/*
 * Follows LoginActivity the first time the app runs: the storage permission request, the dialogs
 * offering a data folder, and what each answer leads to. offer reads the dialog on top and answer
 * presses one of its buttons. follow then starts whatever activity the login launched.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends DiaryTestBase {
    /**
     * Joins title and message with one space, and fails if the latest alert is no longer showing.
     */
    private String offer() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    private void answer(int which) {
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), which);
    }

    @Test
    public void askThenMakeTheFolderAndOpenTodaysPage() {
        // prepareHost granted the permission, so it is denied again to make LoginActivity request
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(login.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming after the grant lets the activity see the permission and show its
        // offer.
        login.pause().resume();
        assertEquals("Annual Diary: Make Data Folder " + dataFolder.getAbsolutePath(), offer());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes makes the folder with a .nomedia file in it and stores its absolute path as
        // data_folder.
        assertTrue(new File(dataFolder, ".nomedia").exists());
        assertEquals(dataFolder.getAbsolutePath(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("data_folder", ""));
        AnnualDiary diary = (AnnualDiary) follow(login.get()).get();
        frames(diary, 3);
        MyPagerView pager = diary.findViewById(R.id.viewpager);
        // The pager's first child page holds the day list, and that list's first day is today.
        ADiary today = (ADiary) ((LinearLayout) pager.getChildAt(0).findViewById(R.id.diariesLinearLayout)).getChildAt(0);
        String expected = new SimpleDateFormat(diary.getString(R.string.date_format)).format(Calendar.getInstance().getTime());
        assertEquals(expected, ((TextView) today.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anExistingFolderIsOfferedFirstAndNoGoesToTheOldOne() {
        // With both folders on storage, the new one is offered for use first; No falls back to the
        // old one and still opens the diary.
        dataFolder.mkdirs();
        File oldFolder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.old_folder_name));
        oldFolder.mkdirs();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Annual Diary: Use Data Folder " + dataFolder.getAbsolutePath(), offer());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(oldFolder, app.getDataFolder());
        assertTrue(follow(login).get() instanceof AnnualDiary);
    }

    @Test
    public void whenEveryOfferIsRefusedTheErrorClosesTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The second choice lies beside the app's files folder, named by the folder_name resource.
        File appFolder = new File(app.getFilesDir().getParent(), app.getString(R.string.folder_name));
        assertEquals("Annual Diary: Make Data Folder " + dataFolder.getAbsolutePath(), offer());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // With no folder present, each No leads to the next offer: first the storage folder, then
        // the app folder, then the error.
        assertEquals("Annual Diary: Make Data Folder " + appFolder.getAbsolutePath(), offer());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Annual Diary: ERROR Can not make data folder.", offer());
        // OK on the error finishes LoginActivity with no data folder set.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        assertNull(app.getDataFolder());
    }
}
