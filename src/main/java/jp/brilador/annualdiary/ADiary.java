/*
 * Lays out one calendar day's diary entries for one year as a vertical list of text blocks and
 * rows of pictures. The entries are files named yyyy-MM-dd_NN plus an extension, kept in a per-day
 * folder named MMDD. setDay must run first: it sets the calendar, folder, file pattern and
 * screen-derived sizes, then calls showContents, which queues the day's files. drawNextBlock then
 * adds them one view at a time and declines to draw within a second of the last picture.
 * listDayFiles renumbers files so their numbers run 0, 1, 2 without gaps, and swapEntries,
 * shiftEntriesAfter, saveBitmapFromUri and createTextBlock rename or create files by that number;
 * onLayout tells the enclosing MyScrollView when the day gains or loses content.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Queue;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADiary extends LinearLayout {
    private AnnualDiaryApplication app = null;

    private LayoutInflater inflater = null;

    private String searchWords;
    private Pattern filePattern = null;
    private boolean hasContents = false;
    /**
     * Number of entry views added since the last reset; it is also the index given to the next
     * view and the default file number when a caller passes a negative position.
     */
    private int childNum = 0;
    /**
     * Time in milliseconds when drawNextBlock last started a picture, 0 if none; volatile so a
     * write from one thread is seen by others.
     */
    public volatile long lastPictureTime = 0;
    private Calendar calendar;
    private MyScrollView scrollView = null;
    private LinearLayout contentLayout;
    private LinearLayout currentBlock = null;
    /**
     * Horizontal pixels still free in currentBlock; a new row starts when fewer than pictureSize
     * remain.
     */
    private int currentBlockCount = 0;
    /**
     * Folder named by month and day only, so it holds entries for the same date in every year;
     * filePattern picks out this year's files.
     */
    private File dayDirectory;
    private String dateString;
    private int savedBackgroundColor;

    public int screenWidth;
    public int screenHeight;
    public int minScreenSize;
    public int pictureSize;
    public boolean centerContent;
    /**
     * Entry number whose text block opens in edit mode when drawn; -1 means none, and listDayFiles
     * moves it along when it renumbers that entry.
     */
    private int selectedIndex;
    /**
     * Files queued by showContents in display order and taken one at a time by drawNextBlock.
     */
    private Queue<File> pendingFiles;

    /**
     * Only the queue is made here; calendar, folder, pattern and layout stay null until setDay, so
     * no other method may run before it.
     */
    public ADiary(Context context, AttributeSet attrs) {
        super(context, attrs);
        app = AnnualDiaryApplication.instance;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pendingFiles = new ArrayDeque<File>();
    }

    /**
     * Returns this year's entries keyed by display order, renaming files on disk so their numbers
     * become 0, 1, 2 with no gaps. A missing or unreadable folder makes listFiles return null, so
     * the folder is created and an empty map returned.
     */
    private TreeMap<Integer, File> listDayFiles() {
        TreeMap<Integer, File> fileMap = new TreeMap<Integer, File>();

        File[] dayFiles = dayDirectory.listFiles();

        if(dayFiles == null){
            System.out.format("[AnnualDiary] FIND FILE= NULL: %s\n",dayDirectory.getPath());
            dayDirectory.mkdir();
            return fileMap;
        }


        // Insertion pass: each file goes to the first free key at or after its number, then moves
        // left past entries whose own number is not smaller, shifting them right. For two files
        // both numbered 00, the one listed later ends at key 0 and the earlier at key 1, so order
        // among equal numbers follows listFiles.
        for (int i = 0; i < dayFiles.length; i++) {
            File nextFile = dayFiles[i];
            Matcher match = filePattern.matcher(nextFile.getName());
            if (!match.find())
                continue;
            int position = Integer.parseInt(match.group(2));
            int leftPos = position;
            while (fileMap.containsKey(leftPos))
                leftPos++;
            while (leftPos > position) {
                Matcher prevMatch = filePattern.matcher(fileMap.get(leftPos - 1).getName());
                if (prevMatch.find() && Integer.parseInt(prevMatch.group(2)) < position)
                    break;
                fileMap.put(leftPos, fileMap.get(leftPos - 1));
                leftPos--;
            }
            fileMap.put(leftPos, nextFile);
        }

        // Renumbering pass: count is the number each entry should carry, so _00.txt, _02.png and
        // _05.txt become _00.txt, _01.png and _02.txt. Files that must move are first renamed with
        // a leading t, which filePattern no longer matches, so a target name can't clash with a
        // file still waiting to move.
        TreeMap<String, File> tempMap = new TreeMap<String, File>();
        int count = 0;
        for (int i : fileMap.keySet()) {
            File file = fileMap.get(i);
            Matcher match = filePattern.matcher(file.getName());
            if (!match.find())
                continue;
            String keyHead = match.group(1);
            String pos = match.group(2);
            String keyEnd = match.group(3);
            int position = Integer.parseInt(pos);
            if (position != count) {
                // NOTE: This needs to rename file;
                // first rename file into temporary name and then put into tempMap;
                // the name of tempMap must be sorted
                File tempFile = new File(dayDirectory, "t" + file.getName());
                file.renameTo(tempFile);
                String newKey = String.format("%s%02d%s", keyHead, count,
                        keyEnd);
                tempMap.put(newKey, tempFile);

                System.out
                        .format("[AnnualDiary] ADiary.alignmentFiles RENAME FILE [%s]->[%s] %d(%d)->%d\n", file.getName(), newKey, position, selectedIndex, count);
                // Keeps the selection on the same entry after it is renumbered.
                if (position == selectedIndex) selectedIndex = count;
            }
            count++;
        }
        // No file changed name, so the map built above already matches the disk.
        if (tempMap.size() == 0)
            return fileMap;
        for (String key : tempMap.keySet())
            tempMap.get(key).renameTo(new File(dayDirectory, key));

        // Rebuilds from the folder so the keys are the new file numbers.
        dayFiles = dayDirectory.listFiles();
        fileMap = new TreeMap<Integer, File>();
        for (int i = 0; i < dayFiles.length; i++) {
            File nextFile = dayFiles[i];
            Matcher match = filePattern.matcher(nextFile.getName());
            if (!match.find())
                continue;
            int position = Integer.parseInt(match.group(2));
            fileMap.put(position, nextFile);
        }
        return fileMap;
    }

    /**
     * Copies the image behind uri into a PNG named by position, or numbered after the last entry
     * when position is negative. The picture is added to the view only when it lands at the end.
     * Returns false when the image can't be read, decoded or written.
     */
    public boolean saveBitmapFromUri(final Uri uri, int position) {
        Activity parent = AnnualDiary.instance;
        Bitmap bitmap;
        InputStream inputStream;
        BitmapFactory.Options options = new BitmapFactory.Options();

        OutputStream outputStream;
        if (position < 0)
            position = childNum;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dateFormat.format(calendar.getTime());
        String fileName = dateString + String.format("_%02d.png", position);

        File file = new File(dayDirectory, fileName);

        int sampleSize = 1;

        try {
            inputStream = parent.getContentResolver().openInputStream(uri);
            // The first decode reads only the size; that stream is then spent, so a second one is
            // opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // The shrink factor is the longer side divided by the smaller screen side, at least 1:
            // a 4000x3000 image on a 1080x1920 screen gives 4000/1080 = 3.
            int max = (options.outWidth > options.outHeight ? options.outWidth
                    : options.outHeight)
                    / minScreenSize;
            sampleSize = max < 1 ? 1 : max;

            inputStream = parent.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            if (bitmap == null) {
                System.out.format("[AnnualDiary] FAIL get Bitmap from %s\n",
                        uri.getPath());
                return false;
            }

            Uri fileToUri = Uri.fromFile(file);
            outputStream = parent.getContentResolver().openOutputStream(fileToUri);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            System.out.format("[AnnualDiary] DONE: FileOutputStream\n");

        } catch (IOException e) {
            System.out.println(e);
            return false;
        } catch (OutOfMemoryError e) {
            System.out.println(e);
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshScrollView();
                }
                });
            bitmap = BitmapFactory.decodeResource(AnnualDiary.instance.getResources(), android.R.drawable.ic_dialog_alert);
        }
        System.out.format("[AnnualDiary] Get Bitmap %dx%d from %s\n", bitmap.getWidth(), bitmap.getHeight(), uri.getPath());

        // Only an append is drawn here; an entry saved at an earlier number is not shown by this
        // method.
        if (position == childNum)
            return addPicture(file);
        return true;
    }

    /**
     * Writes body to a text file named by position (appending when negative), then adds an editor
     * for it and opens it for editing. A write error is only logged, and the view is still added.
     */
    public MyEditText createTextBlock(int position, String body) {
        System.out.format("[AnnualDiary] MyEditText:setup file==null\n");
        if (position < 0)
            position = childNum;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dateFormat.format(calendar.getTime());
        String fileName = dateString + String.format("_%02d.txt", position);
        File file = new File(dayDirectory, fileName);
        try {
            if (!file.exists())
                file.createNewFile();
            FileWriter filewriter = new FileWriter(file);
            try {
                filewriter.write(body);
                filewriter.flush();
            } finally {
                filewriter.close();
            }
        } catch (IOException e) {
            System.out.println(e);
        }
        // The view always goes at the bottom with index childNum, whatever number the file was
        // given.
        MyEditText newEdit = addTextBlock(file);
        newEdit.enterEditMode();
        return newEdit;
    }

    /**
     * Swaps two entries by exchanging their numbers on disk, each keeping its own extension, then
     * redraws the whole day. Indices out of range leave everything as is.
     */
    public void swapEntries(int from, int to) {
        System.out.format("[AnnualDiary] ADiary.changeOrder %d %d\n", from, to);
        // Renumbers first so from and to are positions in the gap-free order.
        TreeMap<Integer, File> fileMap = listDayFiles();
        if (from < 0) return;
        if (to < 0) return;
        if (from >= fileMap.size()) return;
        if (to >= fileMap.size()) return;

        File from_file = fileMap.get(from);
        Matcher match = filePattern.matcher(from_file.getName());
        if (!match.find()) return;
        String from_kind = match.group(3);

        File to_file = fileMap.get(to);
        match = filePattern.matcher(to_file.getName());
        if (!match.find()) return;
        String to_kind = match.group(3);

        // Moving one file aside as tmp lets the other take its number before it is renamed.
        // Swapping 0 (_00.txt) and 2 (_02.png): _00.txt goes to tmp, _02.png to _00.png, and tmp
        // to _02.txt.
        File temp_file = new File(dayDirectory, "tmp");
        from_file.renameTo(temp_file);

        String newname = String.format("%s_%02d%s", dateString, from, to_kind);
        File new_file = new File(dayDirectory, newname);
        to_file.renameTo(new_file);
        fileMap.put(from, new_file);

        newname = String.format("%s_%02d%s", dateString, to, from_kind);
        new_file = new File(dayDirectory, newname);
        temp_file.renameTo(new_file);
        fileMap.put(to, new_file);
        showContents(fileMap, -1);
    }

    // Returns 0 when nothing is left, 1 after a text block, 2 while a picture is being drawn
    public int drawNextBlock(){
        // While a picture started under a second ago, nothing is taken off the queue.
        if(lastPictureTime != 0 && System.currentTimeMillis() - lastPictureTime < 1000){
            return 2;
        }

        File next = pendingFiles.poll();
        if(next==null)
            return 0;

        Pattern textReg = Pattern.compile("\\.txt$");
        Pattern pictureReg = Pattern.compile("\\.png$");
        String fileName = next.getName();
        // Text files get an editor, opened with the cursor at the start when it is the selected
        // entry; a file with neither ending is taken off the queue with no view and still returns
        // 1.
        if(textReg.matcher(fileName).find()) {
            MyEditText it = addTextBlock(next);
            System.out.format("[AnnualDiary] drawOneBlock[%s] <-> %d\n",fileName, selectedIndex);
            if(it.index == selectedIndex){
                it.enterEditMode();
                it.setSelection(0, 0);
            }
        }else if(pictureReg.matcher(fileName).find()){
            lastPictureTime = System.currentTimeMillis();
            addPicture(next);
            return 2;
        }
        return 1;
    }
    
    

    /**
     * Places a picture in the current row while it has room, and otherwise starts a new row as
     * wide as the screen. With a width of 1080 and pictureSize 400, the first picture opens a row
     * and leaves 680, the second leaves 280, and the third starts a new row. Always returns true.
     */
    public boolean addPicture(File file) {
        int position = childNum++;

        if (currentBlock == null || currentBlockCount < pictureSize) {
            currentBlock = (LinearLayout) inflater.inflate(
                    R.layout.picture_block, null);
            // centerContent is set in setDay when two pictures can't fit side by side.
            if(centerContent)
                currentBlock.setHorizontalGravity(Gravity.CENTER);
            contentLayout.addView(currentBlock);
            System.out.format("[AnnualDiary] PictureBLock MAKE:%s:%d:%x\n",dateString, position, System.identityHashCode(currentBlock));
            currentBlockCount = screenWidth;
        }

        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.a_picture, null);
        currentBlock.addView(layout);
        MyImageView it = (MyImageView) layout.findViewById(R.id.a_picture);
        System.out.format("[AnnualDiary] PictureBLock ADD:%s:%d:%x:%x:%x\n",dateString, position,System.identityHashCode(currentBlock), System.identityHashCode(layout), System.identityHashCode(it));
        it.setup(calendar, position, file, this);
        it.loadImage(null);

        currentBlockCount -= pictureSize;

        return true;
    }

    /**
     * Appends a text block as a row of its own; clearing currentBlock makes the next picture start
     * a new row under it.
     */
    public MyEditText addTextBlock(File file) {
        int position = childNum++;


        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.a_text, null);
        contentLayout.addView(layout);
        MyEditText me = (MyEditText) layout.getChildAt(0);

        me.setup(calendar, position, dayDirectory, file, this, searchWords);
        if (file == null)
            me.enterEditMode();
        currentBlock = null;
        return me;
    }

    public int getChildNum() {
        return childNum;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public void addEmptyText() {
        createTextBlock(-1, "");
    }

    /**
     * Restores the background saved when the menu opened, then acts on the chosen item: ids 2 and
     * 1 are the items added in onCreateContextMenu, and 100 ends the current edit. Any non-null
     * item returns true, even one with an unknown id.
     */
    public boolean handleMenuItem(MenuItem item){
        setBackgroundColor(savedBackgroundColor);
        if(item == null) return false;
        switch(item.getItemId()){
            case 2:
                createTextBlock(-1, "");
                break;
            case 1:
                AnnualDiary.instance.pickImage(this);
                break;
            case 100:
                AnnualDiary.instance.setCurrentEdit(null);
                break;
        }
    return true;
    }

    /**
     * scrollView is set in setDay, so this needs setDay to have run.
     */
    public void refreshScrollView(){
        scrollView.removeLastDiary();
    }


    /**
     * Binds this view to a date, resets the row and count state, and redraws it from the folder.
     */
    public void setDay(Calendar cal, MyScrollView sc, String searchWords) {
        calendar = cal;
        scrollView = sc;
        this.searchWords = searchWords;
        dayDirectory = new File(AnnualDiaryApplication.instance.getDataFolder(), String.format("%02d%02d",calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE)));


        contentLayout = (LinearLayout) findViewById(R.id.contentsLayout);


        hasContents = false;
        childNum = 0;
        currentBlock = null;
        currentBlockCount = 0;

        Display display = AnnualDiary.instance.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
        // pictureSize comes from the app setting, is raised from 0 or below to the smaller screen
        // side, and is capped there. On a 1080x1920 screen with a setting of 600, pictureSize
        // stays 600, and 1200 > 1080 turns centering on.
        minScreenSize = (screenWidth > screenHeight ? screenHeight
                : screenWidth);
        pictureSize = app.imageSize;
        if (pictureSize <= 0)
            pictureSize = minScreenSize;
        if (pictureSize > minScreenSize)
            pictureSize = minScreenSize;
        if(pictureSize * 2 > screenWidth) centerContent=true;

        TextView title = (TextView) findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.dateFontSize);
        title.setTextColor(app.dateFontColor);

        AnnualDiary.instance.registerForContextMenu(this);
        Date date = calendar.getTime();
        // The title uses the user's date format; file names below always use yyyy-MM-dd.
        SimpleDateFormat dateFormat = new SimpleDateFormat(app.dateFormat);
        String dateString = dateFormat.format(date);
        title.setText(dateString);
        System.out.format("[AnnualDiary] ADiary.setDay (%s)\n", dateString);

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        this.dateString = dateFormat2.format(calendar.getTime());
        // Group 1 is the date and underscore, group 2 the entry number, and group 3 the rest, such
        // as .txt.
        filePattern = Pattern.compile("^(" + this.dateString + "_)(\\d+)(.*)");
        setOnClickListener(AnnualDiary.instance);
        showContents(null, -1);
    }

    /**
     * Renames every entry after position to a number two higher, leaving numbers position+1 and
     * position+2 free. Going from the last entry down means each target name was already vacated:
     * with entries 0 to 4 and position 1, files 4, 3 and 2 become 6, 5 and 4. A negative position,
     * or a name that fails to match, throws IndexOutOfBoundsException.
     */
    public void shiftEntriesAfter(int position) {
        System.out.format("[AnnualDiary] ADiary.slide2index(%d)\n", position);
        TreeMap<Integer, File> fileMap = listDayFiles();
        int length = fileMap.size();
        if(position < 0) throw new IndexOutOfBoundsException();

        int i = length - 1;

        while (i > position) {
            File prevFile = fileMap.get(i);
            Matcher match = filePattern.matcher(prevFile.getName());
            if (!match.find()) throw new IndexOutOfBoundsException();
            String kind = match.group(3);

            String fileName = String.format("%s_%02d%s", dateString, i + 2,
                    kind);
            File file = new File(dayDirectory, fileName);
            prevFile.renameTo(file);
            fileMap.put(i + 2, file);
            fileMap.put(i, null);
            i--;
        }
    }

    /**
     * Clears the view and queues fileMap's files in key order, reading the folder when fileMap is
     * null. Only the first block is drawn here; the rest wait in pendingFiles for later
     * drawNextBlock calls. position is the entry to open for editing, -1 for none.
     */
    public void showContents(TreeMap<Integer, File> fileMap, int position) {
        System.out.format("[AnnualDiary] ADiary.viewContents[%s](%d)\n", dateString, position);
        selectedIndex = position;

        if(fileMap==null)  fileMap = listDayFiles();

        contentLayout.removeAllViews();
        hasContents = false;
        childNum = 0;
        currentBlock = null;
        currentBlockCount = 0;
        while(pendingFiles.poll()!=null);
        for (int i : fileMap.keySet()) {
            File nextFile = fileMap.get(i);
            pendingFiles.add(nextFile);
        }
        drawNextBlock();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        System.out.format("[AnnualDiary] ADiary.onCreateContextMenu\n");
        // Ignore a long press that a text or picture inside has taken within the last 100 ms.
        if(System.currentTimeMillis() - AnnualDiary.instance.lastChildMenuTime < 100) return;
        // A long press while an entry is being edited only ends the edit.
        if(AnnualDiary.instance.getCurrentEdit() != null){
            AnnualDiary.instance.setCurrentEdit(null);
            return;
        }
        super.onCreateContextMenu(menu);
        // The menu is built only when the activity takes this diary as its pending one.
        if(AnnualDiary.instance.setPendingDiary(this) != this) return;

        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_add_text);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_add_image);
        // The colour is saved so handleMenuItem can restore it after the highlight.
        savedBackgroundColor = this.getDrawingCacheBackgroundColor();
        setBackgroundColor(app.focusedBackgroundColor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentsLayout);
        int contentNum = contentLayout.getChildCount();
        if (contentNum != 0 && !hasContents) {
            ((MyScrollView) (getParent().getParent())).updateOldest(getYear());
            hasContents = true;
        }
        if (contentNum == 0 && hasContents) {
            ((MyScrollView) (getParent().getParent()))
                    .clearOldest(getYear());
            hasContents = false;
        }
    }
}
