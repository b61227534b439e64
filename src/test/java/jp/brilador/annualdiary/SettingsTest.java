/*
 * Drives the settings screen that the diary's settings button opens. openSettings starts the
 * diary, follows the activity that the button starts, and keeps both the diary and the
 * PreferenceFragment in fields that the helpers and the assertions read, so every test calls it
 * first. Stored values are read back from the application's default SharedPreferences, and some
 * checks also look at fields on app or at the diary's views.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.tallelin.util.colorpicker.lib.ColorPickerPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DiaryTestBase {
    /**
     * Null until openSettings runs.
     */
    private AnnualDiary diary;
    private PreferenceFragment settings;

    /**
     * The settings fragment is looked up in android.R.id.content of the activity that follows the
     * button click.
     */
    private Activity openSettings() {
        diary = startDiary();
        diary.findViewById(R.id.buttonSettings).performClick();
        Activity activity = follow(diary).get();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return activity;
    }

    /**
     * Calling this before openSettings throws NullPointerException, because settings is still
     * null.
     */
    private Preference entry(String key) {
        return settings.findPreference(key);
    }

    private void click(String key) {
        entry(key).performClick(settings.getPreferenceScreen());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void entriesShowTheirValuesAndAChangeRedrawsTheDiary() throws Exception {
        write(Calendar.getInstance(), 0, "sized text");
        openSettings();
        // lock_time starts disabled. The password test shows that it becomes enabled once a
        // password is stored.
        assertEquals("Yearly", entry("look_back_type").getSummary());
        assertEquals(String.valueOf(app.getResources().getInteger(R.integer.diary_text_size)), entry("font_size").getSummary());
        // The mask drops the alpha byte, so for example 0xff336699 gives the summary "#336699".
        assertEquals(String.format("#%06x", app.fontColor & 0xffffff), entry("font_color").getSummary());
        assertEquals(dataFolder.getAbsolutePath(), entry("data_folder").getSummary());
        assertFalse(entry("lock_time").isEnabled());

        ((EditTextPreference) entry("font_size")).setText("40");
        assertEquals("40", entry("font_size").getSummary());
        frames(diary, 5);
        assertEquals(40f, entry(dayOnPage(diary, 0), 0).getTextSize(), 0.01f);
    }

    @Test
    public void theColourPickerStoresOkKeepsCancelAndRejectsBadHex() {
        openSettings();
        int before = app.backgroundColor;
        click("background_color");
        ActivityController<? extends Activity> picker = follow(settings.getActivity());
        EditText hex = picker.get().findViewById(R.id.color_hex);
        // The hex field shows all eight ARGB digits, alpha included; for example 0xff336699
        // appears as "#ff336699".
        assertEquals(String.format("#%08x", before), hex.getText().toString());
        // "#zz0000" cannot be parsed, so OK only shows a toast and leaves the picker open. Cancel
        // then closes it, and the stored colour stays as it was.
        hex.setText("#zz0000");
        picker.get().findViewById(R.id.color_ok).performClick();
        assertEquals(app.getString(R.string.toast_color_not_parsed), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.get().isFinishing());
        picker.get().findViewById(R.id.color_cancel).performClick();
        assertTrue(picker.get().isFinishing());
        assertEquals(before, prefs().getInt("background_color", 0));

        click("background_color");
        picker = follow(settings.getActivity());
        ((EditText) picker.get().findViewById(R.id.color_hex)).setText("336699");
        picker.get().findViewById(R.id.color_ok).performClick();
        assertTrue(picker.get().isFinishing());
        assertEquals(0xff336699, ((ColorPickerPreference) entry("background_color")).getColor());
        assertEquals("#336699", entry("background_color").getSummary());
        assertEquals(0xff336699, app.backgroundColor);
    }

    @Test
    public void thePasswordIsStoredAsMd5WhenBothFieldsMatch() {
        openSettings();
        click("password");
        ActivityController<? extends Activity> screen = follow(settings.getActivity());
        EditText password = screen.get().findViewById(R.id.password);
        EditText confirm = screen.get().findViewById(R.id.password_confirm);
        // The two fields differ by one letter. OK then paints the confirm field red (0xffff0000),
        // shows a toast and keeps the screen open.
        password.setText("open sesame");
        confirm.setText("open sesam");
        screen.get().findViewById(R.id.ok).performClick();
        assertEquals(0xffff0000, ((android.graphics.drawable.ColorDrawable) confirm.getBackground()).getColor());
        assertEquals(app.getString(R.string.toast_password_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
        confirm.setText("open sesame");
        screen.get().findViewById(R.id.ok).performClick();
        assertTrue(screen.get().isFinishing());
        // The stored value is the MD5 of the password, not the text itself. Storing it also sets
        // lock_time to "0", enables that entry and adds FLAG_SECURE to the diary's window.
        assertEquals(LoginActivity.md5("open sesame"), prefs().getString("password", ""));
        assertEquals("0", prefs().getString("lock_time", ""));
        assertTrue(entry("lock_time").isEnabled());
        assertNotEquals(0, diary.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Pressing OK with both fields left empty clears the password in both the preferences and
        // app.password. The default "x" makes sure the key really holds "" and is not just
        // missing.
        click("password");
        screen = follow(settings.getActivity());
        screen.get().findViewById(R.id.ok).performClick();
        assertEquals("", prefs().getString("password", "x"));
        assertEquals("", app.password);
    }

    @Test
    public void theFolderBrowserMakesTheChosenFolderTheDataFolder() throws Exception {
        // The new folder follows the layout dataFolder/elsewhere/MMDD/day_00.txt, so 7 March gives
        // "0307". The file is written before settings open so that today's entry can be read from
        // it after the switch.
        File chosen = new File(dataFolder, "elsewhere");
        Calendar now = Calendar.getInstance();
        File folder = new File(chosen, String.format("%02d%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)));
        folder.mkdirs();
        java.nio.file.Files.writeString(new File(folder, day(now) + "_00.txt").toPath(), "from the new folder");
        openSettings();
        click("data_folder");
        // The browser's title is the folder it shows. Choosing a name opens that folder, and the
        // select item adopts the folder shown.
        AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dataFolder.getAbsolutePath(), shadowOf(browser).getTitle().toString());
        choose("elsewhere");
        assertEquals(chosen.getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        choose(app.getString(R.string.folder_select_select));
        assertEquals(chosen, app.getDataFolder());
        // Adopting a folder creates .nomedia inside it, stores the folder's path and shows that
        // path as the summary. After a few frames the diary shows the new folder's text.
        assertTrue(new File(chosen, ".nomedia").exists());
        assertEquals(chosen.getAbsolutePath(), prefs().getString("data_folder", ""));
        assertEquals(chosen.getAbsolutePath(), entry("data_folder").getSummary());
        frames(diary, 5);
        assertEquals("from the new folder", entry(dayOnPage(diary, 0), 0).getText().toString());
    }

    @Test
    public void theFolderBrowserListsStorageRootsAboveARoot() {
        // Two parent steps from the starting folder must reach "/". There the list starts with the
        // folder_select_none item, and choosing the external storage path opens that folder.
        openSettings();
        click("data_folder");
        choose(app.getString(R.string.folder_select_parent));
        choose(app.getString(R.string.folder_select_parent));
        AlertDialog roots = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("/", shadowOf(roots).getTitle().toString());
        assertEquals(app.getString(R.string.folder_select_none), roots.getListView().getAdapter().getItem(0).toString());
        String external = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        choose(external);
        assertEquals(external, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aboutShowsTheVersionAndCloses() {
        openSettings();
        click("about");
        ActivityController<? extends Activity> about = follow(settings.getActivity());
        assertEquals("Version 1.0 (1)", ((TextView) about.get().findViewById(R.id.app_version)).getText().toString());
        // Close finishes the about activity.
        about.get().findViewById(R.id.buttonClose).performClick();
        assertTrue(about.get().isFinishing());
    }
}
