/*
 * Tests text entry on a diary day: adding text from the day's menu, opening a block with the edit
 * button, deleting a file by saving empty text, reporting a failed write and moving an entry down.
 * Each test writes files or starts the diary, acts through clicks and menu items chosen by their
 * label, and reads files back with AnnualDiaryApplication.readFile. Files sit in dayFolder(date)
 * and are named day(date) plus "_NN.txt", where NN is the two-digit block index.
 */
package jp.brilador.annualdiary;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest extends DiaryTestBase {
    @Test
    public void addTextFromTheDayMenuSavesAFile() throws Exception {
        AnnualDiary diary = startDiary();
        ADiary today = dayOnPage(diary, 0);
        // Clicking the day opens a menu whose item is chosen by its string.
        today.performClick();
        choose(diary.getString(R.string.menu_add_text));
        MyEditText edit = entry(today, 0);
        assertSame(edit, diary.getCurrentEdit());
        edit.setText("A new day");
        TextView counter = today.findViewById(R.id.charLength);
        // The counter shows the character count: "A new day" has 9 characters.
        assertEquals("9", counter.getText().toString());
        today.findViewById(R.id.buttonSave).performClick();
        // The first block is saved as _00.txt. After saving, the toast starts with toast_save_text
        // and no block is being edited.
        File saved = new File(dayFolder(Calendar.getInstance()), day(Calendar.getInstance()) + "_00.txt");
        assertEquals("A new day", AnnualDiaryApplication.readFile(saved));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(diary.getString(R.string.toast_save_text)));
        assertNull(diary.getCurrentEdit());
    }

    @Test
    public void editButtonOpensABlockAndLeavingTheScreenSavesIt() throws Exception {
        AnnualDiary diary = startDiary();
        // The edit button opens a new, empty block for today and makes it the current edit.
        diary.findViewById(R.id.buttonEdit).performClick();
        MyEditText edit = diary.getCurrentEdit();
        assertNotNull(edit);
        assertEquals(0, edit.length());
        edit.setText("typed before leaving");
        // Leaving the screen saves the open block without the save button being pressed.
        diary.onUserLeaveHint();
        File saved = new File(dayFolder(Calendar.getInstance()), day(Calendar.getInstance()) + "_00.txt");
        assertEquals("typed before leaving", AnnualDiaryApplication.readFile(saved));
    }

    @Test
    public void anEntryEditedFromItsMenuAndSavedEmptyLosesItsFile() throws Exception {
        File file = write(Calendar.getInstance(), 0, "soon gone");
        AnnualDiary diary = startDiary();
        MyEditText edit = entry(dayOnPage(diary, 0), 0);
        assertEquals("soon gone", edit.getText().toString());
        edit.performClick();
        choose(diary.getString(R.string.menu_edit));
        assertSame(edit, diary.getCurrentEdit());
        // Saving empty text deletes the file instead of writing an empty one, and today's view
        // then holds no blocks.
        edit.setText("");
        dayOnPage(diary, 0).findViewById(R.id.buttonSave).performClick();
        assertFalse(file.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(diary.getString(R.string.toast_delete_text)));
        assertEquals(0, dayOnPage(diary, 0).getChildNum());
    }

    @Test
    public void aTextThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        Calendar now = Calendar.getInstance();
        write(now, 0, "kept so far");
        AnnualDiary diary = startDiary();
        MyEditText edit = entry(dayOnPage(diary, 0), 0);
        edit.performClick();
        choose(diary.getString(R.string.menu_edit));
        // The data folder is removed after editing begins, so the write must fail. The toast must
        // then start with text_save_error and not with toast_save_text.
        remove(dataFolder);
        edit.setText("kept so far, and more");
        dayOnPage(diary, 0).findViewById(R.id.buttonSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(diary.getString(R.string.text_save_error)));
    }

    @Test
    public void moveDownSwapsTheNumbersOnDisk() throws Exception {
        Calendar now = Calendar.getInstance();
        write(now, 0, "first");
        write(now, 1, "second");
        AnnualDiary diary = startDiary();
        ADiary today = dayOnPage(diary, 0);
        frames(diary, 3);
        entry(today, 0).performClick();
        // Move down on block 0 swaps the contents of _00 and _01 on disk. After a few frames the
        // views show the swapped order too.
        choose(diary.getString(R.string.menu_move_down));
        File folder = dayFolder(now);
        assertEquals("second", AnnualDiaryApplication.readFile(new File(folder, day(now) + "_00.txt")));
        assertEquals("first", AnnualDiaryApplication.readFile(new File(folder, day(now) + "_01.txt")));
        frames(diary, 3);
        assertEquals("second", entry(today, 0).getText().toString());
        assertEquals("first", entry(today, 1).getText().toString());
    }
}
