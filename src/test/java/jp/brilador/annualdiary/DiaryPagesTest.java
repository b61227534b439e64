/*
 * Checks the diary's main page through its views. It covers which earlier-year days the page lists
 * with their entries, how the prev, next and date-picker buttons move the page, and how a long
 * press on settings cycles the look-back type. Each test starts the diary through DiaryTestBase
 * and drives views. It then lets frames run so layout and posted work finish before the asserts
 * read the day list.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.DatePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiaryPagesTest extends DiaryTestBase {
    /**
     * Reads the colour of a day's border line; the cast fails unless its background is a
     * ColorDrawable.
     */
    private static int border(ADiary day) {
        return ((ColorDrawable) day.findViewById(R.id.borderline).getBackground()).getColor();
    }

    @Test
    public void todaysPageListsEarlierYearsWithTheirEntriesAndLoadsMoreOnScroll() throws Exception {
        Calendar lastYear = daysFromToday(-1, 0);
        // Entry 1 is written before entry 0, so the asserts below show that the day lists entries
        // by number, not by write order.
        write(lastYear, 1, "second");
        write(lastYear, 0, "first");
        write(daysFromToday(-3, 0), 0, "oldest");
        AnnualDiary diary = startDiary();
        frames(diary, 10);
        for (int i = 0; i < 4; i++) {
            // Slot i on the page holds the date i years before today.
            assertEquals(title(daysFromToday(-i, 0)), title(dayOnPage(diary, i)));
        }
        ADiary last = dayOnPage(diary, 1);
        assertEquals(2, last.getChildNum());
        assertEquals("first", entry(last, 0).getText().toString());
        assertEquals("second", entry(last, 1).getText().toString());
        assertEquals("oldest", entry(dayOnPage(diary, 3), 0).getText().toString());
        // The day two years back has no entries and gets border 0xff808080, while the day three
        // years back, which has one, gets app.backgroundColor.
        assertEquals(0xff808080, border(dayOnPage(diary, 2)));
        assertEquals(app.backgroundColor, border(dayOnPage(diary, 3)));
        int loaded = days(diary).getChildCount();
        ((android.view.View) days(diary).getParent()).scrollTo(0, days(diary).getHeight());
        frames(diary, 10);
        assertTrue(days(diary).getChildCount() > loaded);
    }

    @Test
    public void prevNextAndTheDatePickerMoveThePage() {
        AnnualDiary diary = startDiary();
        diary.findViewById(R.id.buttonNext).performClick();
        frames(diary, 30);
        assertEquals(title(daysFromToday(0, 1)), title(dayOnPage(diary, 0)));
        // Two presses back from one day ahead land on yesterday.
        diary.findViewById(R.id.buttonPrev).performClick();
        diary.findViewById(R.id.buttonPrev).performClick();
        frames(diary, 30);
        assertEquals(title(daysFromToday(0, -1)), title(dayOnPage(diary, 0)));

        diary.findViewById(R.id.buttonDatePicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker shown = picker.getDatePicker();
        Calendar yesterday = daysFromToday(0, -1);
        // The picker opens on the date shown, yesterday here.
        assertEquals(yesterday.get(Calendar.DATE), shown.getDayOfMonth());
        assertEquals(yesterday.get(Calendar.MONTH), shown.getMonth());
        shown.updateDate(2020, Calendar.MARCH, 15);
        // Pressing OK moves the page to 15 March 2020.
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
        frames(diary, 5);
        Calendar chosen = Calendar.getInstance();
        chosen.set(2020, Calendar.MARCH, 15);
        assertEquals(title(chosen), title(dayOnPage(diary, 0)));

        // A long press opens the picker on the current year even though the page shows 2020; only
        // the year is checked.
        diary.findViewById(R.id.buttonDatePicker).performLongClick();
        shown = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), shown.getYear());
    }

    @Test
    public void aLongPressOnSettingsStepsTheLookBackType() {
        AnnualDiary diary = startDiary();
        Calendar midMonth = Calendar.getInstance();
        midMonth.set(2025, Calendar.JUNE, 15);
        ((MyPagerView) diary.findViewById(R.id.viewpager)).setCurrentDate(midMonth);
        String[] labels = diary.getResources().getStringArray(R.array.look_back_type_list);
        String[] values = diary.getResources().getStringArray(R.array.look_back_type_values);
        // Each row is {index into both look-back arrays, years, months, days}: the type expected
        // after that press, then the offset from 15 June 2025 to the day in slot 1. The presses go
        // to types 1, 2 and back to 0, giving 15 May 2025, 8 June 2025 and 15 June 2024.
        int[][] steps = {{1, 0, -1, 0}, {2, 0, 0, -7}, {0, -1, 0, 0}};
        for (int[] step : steps) {
            diary.findViewById(R.id.buttonSettings).performLongClick();
            frames(diary, 5);
            assertEquals(String.format(diary.getString(R.string.toast_look_back_type_chaged), labels[step[0]]),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(values[step[0]], PreferenceManager.getDefaultSharedPreferences(app).getString("look_back_type", ""));
            Calendar back = (Calendar) midMonth.clone();
            back.add(Calendar.YEAR, step[1]);
            back.add(Calendar.MONTH, step[2]);
            back.add(Calendar.DATE, step[3]);
            assertEquals(title(back), title(dayOnPage(diary, 1)));
        }
    }
}
