/*
 * Checks the rules beneath the diary's storage and settings. It covers how a day's entry files are
 * renumbered, swapped and shifted, which dates the look-back types list, and how settings load
 * with bad values. It also tests the helpers for colours, password hashes and storage paths. File
 * tests write into today's day folder, then compare the folder's sorted names once startDiary has
 * shown the page.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tallelin.util.colorpicker.lib.ColorPickerPreference;

/** The rules that the diary's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends DiaryTestBase {
    private List<String> names(Calendar date) {
        String[] names = dayFolder(date).list();
        // Sorting puts the names in entry order, since they share the date prefix and a two-digit
        // number.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void listingADayClosesGapsAndKeepsTheOrder() throws Exception {
        Calendar now = Calendar.getInstance();
        write(now, 0, "a");
        write(now, 2, "b");
        new File(dayFolder(now), day(now) + "_05.png").createNewFile();
        write(now, 9, "d");
        AnnualDiary diary = startDiary();
        String d = day(now);
        // Numbers 0, 2, 5 and 9 close up to 0 through 3 while each file keeps its extension and
        // place. b moves from 02 to 01, the picture from 05 to 02, and d from 09 to 03.
        assertEquals(Arrays.asList(d + "_00.txt", d + "_01.txt", d + "_02.png", d + "_03.txt"), names(now));
        assertEquals("b", AnnualDiaryApplication.readFile(new File(dayFolder(now), d + "_01.txt")));
        assertEquals("d", AnnualDiaryApplication.readFile(new File(dayFolder(now), d + "_03.txt")));
    }

    @Test
    public void swappingKeepsEachFilesKindAndIgnoresPlacesOutside() throws Exception {
        Calendar now = Calendar.getInstance();
        write(now, 0, "text");
        new File(dayFolder(now), day(now) + "_01.png").createNewFile();
        AnnualDiary diary = startDiary();
        ADiary today = dayOnPage(diary, 0);
        // Swapping 0 and 1 trades the numbers, so the picture becomes 00 and the text 01.
        today.swapEntries(0, 1);
        String d = day(now);
        assertEquals(Arrays.asList(d + "_00.png", d + "_01.txt"), names(now));
        // Positions -1 and 2 are outside the two entries, so these calls leave the names as they
        // were.
        today.swapEntries(0, -1);
        today.swapEntries(1, 2);
        assertEquals(Arrays.asList(d + "_00.png", d + "_01.txt"), names(now));
    }

    @Test
    public void shiftingLeavesTwoFreePlacesAfterThePosition() throws Exception {
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < 4; i++) {
            write(now, i, "entry " + i);
        }
        AnnualDiary diary = startDiary();
        // With entries 0 to 3, shifting after 1 moves 2 and 3 up by two to 04 and 05, leaving 02
        // and 03 free.
        dayOnPage(diary, 0).shiftEntriesAfter(1);
        String d = day(now);
        assertEquals(Arrays.asList(d + "_00.txt", d + "_01.txt", d + "_04.txt", d + "_05.txt"), names(now));
        assertEquals("entry 3", AnnualDiaryApplication.readFile(new File(dayFolder(now), d + "_05.txt")));
    }

    private void assertPageDays(AnnualDiary diary, Calendar start, String... expected) {
        MyPagerView pager = diary.findViewById(R.id.viewpager);
        pager.setCurrentDate(start);
        frames(diary, 10);
        for (int i = 0; i < expected.length; i++) {
            String[] ymd = expected[i].split("-");
            Calendar date = Calendar.getInstance();
            // Expected dates are year-month-day; the month is lowered by one because Calendar
            // months start at 0.
            date.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            assertEquals(title(date), title(dayOnPage(diary, i)));
        }
    }

    @Test
    public void lookingBackSkipsDaysThatAYearOrMonthLacks() {
        AnnualDiary diary = startDiary();
        Calendar leapDay = Calendar.getInstance();
        leapDay.set(2024, Calendar.FEBRUARY, 29);
        // The yearly look-back from 29 February 2024 lists only leap years.
        assertPageDays(diary, leapDay, "2024-02-29", "2020-02-29", "2016-02-29");
        // One long press switches to the monthly type.
        diary.findViewById(R.id.buttonSettings).performLongClick();
        Calendar endOfMarch = Calendar.getInstance();
        endOfMarch.set(2025, Calendar.MARCH, 31);
        // From 31 March 2025, February and November lack a 31st, so they are skipped.
        assertPageDays(diary, endOfMarch, "2025-03-31", "2025-01-31", "2024-12-31", "2024-10-31");
        // Another press switches to the weekly type, which steps back seven days at a time.
        diary.findViewById(R.id.buttonSettings).performLongClick();
        Calendar firstOfMarch = Calendar.getInstance();
        firstOfMarch.set(2025, Calendar.MARCH, 3);
        assertPageDays(diary, firstOfMarch, "2025-03-03", "2025-02-24", "2025-02-17");
    }

    @Test
    public void loadingSettingsFallsBackOnMissingOrBadValues() {
        android.content.res.Resources res = app.getResources();
        // An unknown look_back_type gives index 0 and a non-numeric image_size gives the resource
        // default, while a valid date_font_size is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("look_back_type", "fortnightly").putString("image_size", "big")
                .putString("date_font_size", "31").commit();
        app.loadPreferences();
        assertEquals(0, app.lookBackIndex);
        assertEquals(res.getInteger(R.integer.diary_image_size), app.imageSize);
        assertEquals(31, app.dateFontSize);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("date_font_size", "huge").remove("font_size").commit();
        app.loadPreferences();
        assertEquals(31, app.dateFontSize);
        assertEquals(String.valueOf(res.getInteger(R.integer.diary_text_size)),
                PreferenceManager.getDefaultSharedPreferences(app).getString("font_size", ""));
    }

    @Test
    public void coloursParseWithOrWithoutAlpha() {
        // Eight digits keep their alpha, six get alpha ff, and non-hex digits throw
        // NumberFormatException.
        assertEquals(0x80ff0000, ColorPickerPreference.parseColor("#80ff0000"));
        assertEquals(0xff336699, ColorPickerPreference.parseColor("336699"));
        assertThrows(NumberFormatException.class, () -> ColorPickerPreference.parseColor("#gg0000"));
    }

    @Test
    public void passwordsAreKeptAsMd5() {
        // Hashes are 32 lowercase hex digits, and even the empty password gives a full digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LoginActivity.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", LoginActivity.md5(""));
    }

    @Test
    public void storagePathsKeepOnlyTheOutermost() {
        List<String> paths = new ArrayList<>(Arrays.asList("/storage/emulated/0"));
        // A path inside one already listed is dropped, a path containing listed ones replaces
        // them, and an unrelated path is appended.
        AnnualDiaryApplication.addPathAvoidingNesting(paths, "/storage/emulated/0/Android");
        assertEquals(Arrays.asList("/storage/emulated/0"), paths);
        AnnualDiaryApplication.addPathAvoidingNesting(paths, "/storage");
        assertEquals(Arrays.asList("/storage"), paths);
        AnnualDiaryApplication.addPathAvoidingNesting(paths, "/data/user");
        assertEquals(Arrays.asList("/storage", "/data/user"), paths);
    }
}
