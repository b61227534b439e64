/*
 * Base for the app's Robolectric tests. Before each test it resets LoginActivity's static flags
 * and grants storage permission. Its helpers start the diary through LoginActivity, start whatever
 * activity was launched next, pump the main looper while drawing frames, click dialog items and
 * buttons, and read or write day folders and views. Tests usually call startDiary, write files or
 * drive views, then call frames so posted work and layout settle before asserting.
 */
package jp.brilador.annualdiary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a user reaches it and drives it as its host would. */
public abstract class DiaryTestBase {
    protected AnnualDiaryApplication app;
    protected File dataFolder;

    @Before
    public void prepareHost() throws Exception {
        // LoginActivity's offers are static and outlive an activity, as in one process.
        for (Field f : LoginActivity.class.getDeclaredFields()) {
            if (f.getType() == boolean.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.setBoolean(null, true);
            }
        }
        app = (AnnualDiaryApplication) RuntimeEnvironment.getApplication();
        // With the permission granted, LoginActivity goes straight to its folder offers;
        // FirstStartTest denies it again to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dataFolder = new File(Environment.getExternalStorageDirectory(), "AnnualDiary");
    }

    /** A user whose data folder is already chosen: LoginActivity opens the diary. */
    protected AnnualDiary startDiary() {
        dataFolder.mkdirs();
        app.setDataFolder(dataFolder);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity only starts the diary by intent, so follow builds it; three frames then
        // let the first page lay out.
        AnnualDiary diary = (AnnualDiary) follow(login).get();
        frames(diary, 3);
        return diary;
    }

    /** Starts the activity that from started last, as the system would. */
    protected ActivityController<? extends Activity> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The class named in the intent's component is built with that same intent, so its
            // extras reach the new activity. A missing class fails the test as an AssertionError.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the window, frame by frame, as a device's renderer does. */
    protected void frames(Activity activity, int count) {
        View window = activity.getWindow().getDecorView();
        // Both sizes are at least 1 because createBitmap rejects zero and the window may not be
        // measured yet. The bitmap keeps that size for every frame.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Each frame advances the main looper's clock by 20 ms, running what falls due, then
            // draws the whole window so views lay out as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(new Canvas(screen));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item with the given text in the menu or list dialog on top. */
    protected void choose(CharSequence text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by their string form, and the first match wins.
            if (adapter.getItem(i).toString().equals(text.toString())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    protected void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String day(Calendar date) {
        // Gives the date part of entry file names; for example, 15 June 2025 becomes 2025-06-15.
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    protected File dayFolder(Calendar date) {
        // Folders are named by month and day only, so 0615 holds 15 June of every year. The folder
        // is made if missing.
        File folder = new File(dataFolder, new SimpleDateFormat("MMdd").format(date.getTime()));
        folder.mkdirs();
        return folder;
    }

    protected static Calendar daysFromToday(int years, int days) {
        Calendar date = Calendar.getInstance();
        // Years are added before days, so (-1, 0) is the same date last year and (0, -1) is
        // yesterday.
        date.add(Calendar.YEAR, years);
        date.add(Calendar.DATE, days);
        return date;
    }

    protected File write(Calendar date, int number, String text) throws IOException {
        // Numbers are padded to two digits, so entry 3 on 15 June 2025 is 0615/2025-06-15_03.txt.
        File file = new File(dayFolder(date), String.format("%s_%02d.txt", day(date), number));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Takes the folder away, as when the storage goes. */
    protected static void remove(File file) {
        // Children go first because deleting a folder fails while it holds files. listFiles gives
        // null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        file.delete();
    }

    /** The days listed on the page shown. */
    protected LinearLayout days(AnnualDiary diary) {
        MyPagerView pager = diary.findViewById(R.id.viewpager);
        // The list is reached through the adapter's scrollView, not through the pager's child
        // views.
        return ((DiaryPagerAdapter) pager.getAdapter()).scrollView.findViewById(R.id.diariesLinearLayout);
    }

    protected ADiary dayOnPage(AnnualDiary diary, int index) {
        return (ADiary) days(diary).getChildAt(index);
    }

    /** The text entry at index among the day's contents. */
    protected static MyEditText entry(ADiary day, int index) {
        LinearLayout contents = day.findViewById(R.id.contentsLayout);
        return (MyEditText) ((LinearLayout) contents.getChildAt(index)).getChildAt(0);
    }

    protected static String title(ADiary day) {
        return ((TextView) day.findViewById(R.id.title)).getText().toString();
    }

    protected String title(Calendar date) {
        return new SimpleDateFormat(app.dateFormat).format(date.getTime());
    }
}
