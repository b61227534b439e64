/*
 * Checks the password screen and the lock that follows it. loginWithPassword stores a hashed
 * password and a lock time, then reloads the app's settings before building LoginActivity, so the
 * screen starts already knowing them. The tests then type passwords and move Robolectric's clock
 * while the diary is stopped.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// The app's own clock reads follow Robolectric's clock, so a test can be away for a while.
@Config(instrumentedPackages = "jp.brilador.annualdiary")
public class LoginLockTest extends DiaryTestBase {
    private LoginActivity loginWithPassword(String password, String lockTime) {
        dataFolder.mkdirs();
        app.setDataFolder(dataFolder);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("password", LoginActivity.md5(password)).putString("lock_time", lockTime).commit();
        app.loadPreferences();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void aWrongPasswordStaysAndTheRightOneOpensTheDiary() {
        LoginActivity login = loginWithPassword("secret", "60");
        // With a password set, LoginActivity waits and starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
        EditText field = login.findViewById(R.id.password);
        field.setText("guess");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password turns the field red and shows a toast, and still nothing starts.
        assertEquals(Color.RED, ((ColorDrawable) field.getBackground()).getColor());
        assertEquals(login.getString(R.string.toast_password_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        field.setText("secret");
        // Done on the keyboard signs in just as the button does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(follow(login).get() instanceof AnnualDiary);
    }

    @Test
    public void theDiaryLocksAfterLockTimeAway() {
        LoginActivity login = loginWithPassword("secret", "5");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in_button).performClick();
        ActivityController<? extends Activity> diary = follow(login);
        diary.pause().stop();
        // With lock time "5", 3000 ms away keeps the diary open on resume, while the later 6000 ms
        // away makes resume finish it and set app.locked.
        SystemClock.sleep(3000);
        diary.restart().start().resume();
        assertFalse(diary.get().isFinishing());
        diary.pause().stop();
        SystemClock.sleep(6000);
        diary.restart().start().resume();
        assertTrue(diary.get().isFinishing());
        assertTrue(app.locked);
    }

    @Test
    public void withoutPasswordTheDiaryNeverLocks() {
        AnnualDiary diary = startDiary();
        // An hour on the clock with no password stored still allows access.
        SystemClock.sleep(3_600_000);
        assertTrue(app.isAccessAllowed());
    }
}
