/*
 * Checks the diary's search from the previous and next buttons. Entries are written to disk before
 * the diary starts. A long click on a button opens a dialog whose text field takes the words, and
 * the listed day titles are then compared with what is expected. `search` submits the dialog
 * either through the keyboard's done action or through the positive button, and `titles` reads the
 * day views back in child order.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends DiaryTestBase {
    /**
     * A long click, not a plain click, opens the search dialog, and the dialog's custom view must
     * be the EditText or the cast fails. With byKeyboard true the words are submitted by
     * IME_ACTION_DONE instead of the positive button, so the tests cover both submit paths. The
     * frames run before the caller reads any titles.
     */
    private void search(AnnualDiary diary, int button, String words, boolean byKeyboard) {
        diary.findViewById(button).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
        field.setText(words);
        if (byKeyboard) {
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        frames(diary, 20);
    }

    /**
     * Returns one title per child of the day list, in child order; every child must be an ADiary
     * or the cast throws.
     */
    private String[] titles(AnnualDiary diary) {
        LinearLayout days = days(diary);
        String[] titles = new String[days.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = title((ADiary) days.getChildAt(i));
        }
        return titles;
    }

    @Test
    public void searchListsTheDaysHoldingAllTheWordsAndBackEndsIt() throws Exception {
        Calendar tenDaysAgo = daysFromToday(0, -10);
        Calendar lastYearLater = daysFromToday(-1, 20);
        Calendar olderYear = daysFromToday(-2, 3);
        Calendar twoYearsAgo = daysFromToday(-2, -3);
        // twoYearsAgo holds only "cherry", and the day five ahead holds both words but lies after
        // today, so neither may appear in the backward search. lastYearLater and olderYear split
        // the two words over two entries, so a day matches when its entries together hold every
        // word.
        write(tenDaysAgo, 0, "Cherry blossom picnic");
        write(lastYearLater, 0, "cherry pie");
        write(lastYearLater, 1, "a Blossom too");
        write(twoYearsAgo, 0, "cherry only");
        write(olderYear, 0, "BLOSSOM");
        write(olderYear, 1, "and cherry");
        write(daysFromToday(0, 5), 0, "blossom cherry, but after today");
        AnnualDiary diary = startDiary();

        // The words are separated by U+3000, the ideographic space, which must split words as an
        // ASCII space does. Case is ignored, since "Cherry", "BLOSSOM" and "a Blossom" all count
        // as matches.
        search(diary, R.id.buttonPrev, "cherry\u3000blossom", false);
        // Today's title comes first, then the matching days from newest to oldest: ten days ago,
        // last year, then two years back.
        assertArrayEquals(new String[] {title(Calendar.getInstance()), title(tenDaysAgo), title(lastYearLater), title(olderYear)}, titles(diary));
        // The entry on page 1 gets one ForegroundColorSpan per matched word, so two in all, and
        // the first span covers "Cherry" with its original casing.
        Spanned text = (Spanned) entry(dayOnPage(diary, 1), 0).getText();
        ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, red.length);
        assertEquals("Cherry", text.subSequence(text.getSpanStart(red[0]), text.getSpanEnd(red[0])).toString());

        // A full back press, down then up, ends the search without finishing the activity. The
        // second title then returns to the day one year before today.
        diary.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        diary.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(diary, 5);
        assertFalse(diary.isFinishing());
        assertEquals(title(daysFromToday(-1, 0)), titles(diary)[1]);

        // Searching forward finds the day five ahead, the only later day that holds "blossom", and
        // this search exercises the keyboard submit path.
        search(diary, R.id.buttonNext, "blossom", true);
        assertEquals(title(daysFromToday(0, 5)), titles(diary)[1]);
    }

    @Test
    public void searchWordsAreTakenLiterally() throws Exception {
        Calendar thisYear = daysFromToday(0, -4);
        Calendar lastYear = daysFromToday(-1, -4);
        write(thisYear, 0, "rain again :(");
        write(lastYear, 0, "lost my keys :(");
        write(daysFromToday(0, -2), 0, "a sad face");
        AnnualDiary diary = startDiary();

        // "(" would be a regex metacharacter. The expected list shows that ":(" matches only the
        // two entries that literally contain it, not "a sad face".
        search(diary, R.id.buttonPrev, ":(", false);
        assertArrayEquals(new String[] {title(Calendar.getInstance()), title(thisYear), title(lastYear)}, titles(diary));
    }

    @Test
    public void aSearchEndsWhenNoDayHasAFolder() throws Exception {
        // Monthly look-back is stored and loaded before the diary starts. The data folder is then
        // deleted, so the search finds no day folders, and the list must hold only today's title.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("look_back_type", "monthly").commit();
        app.loadPreferences();
        AnnualDiary diary = startDiary();
        remove(dataFolder);

        search(diary, R.id.buttonPrev, "anything", false);
        assertArrayEquals(new String[] {title(Calendar.getInstance())}, titles(diary));
    }
}
