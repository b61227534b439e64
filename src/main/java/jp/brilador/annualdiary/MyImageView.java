/*
 * Shows one diary picture file as a thumbnail no larger than the diary's picture size, and offers
 * a context menu to move, zoom, rotate or delete it. The constructor shows a placeholder and
 * prepares a LoadImageTask. setup must then bind the file, index and owning ADiary before
 * loadImage or the menu is used. onCreateContextMenu highlights the parent row and dims the view,
 * and handleMenuItem undoes that before acting. Rotation rewrites the file on a background thread,
 * and the next rotation waits for that thread.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyImageView extends ImageView {
	/**
	 * Index of this picture among the diary's entries; set in setup and used to disable moving
	 * past either end.
	 */
	private int		position;
	private AnnualDiaryApplication	app	= null;
	public File     imageFile;
	/**
	 * Parent background saved when the context menu opens, and restored by handleMenuItem.
	 */
	private int		backgroundColor = 0;
	protected ADiary	diary = null;
	private LinearLayout parentLayout;
	private AnnualDiary activity;
	/**
	 * Latest background writer of a rotated image; rotateImage joins it before reading the file
	 * again.
	 */
	private Thread	saveThread = null;

    /**
     * Decodes imageFile off the UI thread, first downsampling and then scaling so the longer edge
     * equals diary.pictureSize, and hands the result to the UI thread through publishProgress.
     */
    public class LoadImageTask extends AsyncTask<Uri, Bitmap, Void> {
        public MyImageView owner;

        LoadImageTask(MyImageView owner) {
            this.owner = owner;
            // Placeholder icon shown until the decoded bitmap arrives.
            owner.setImageResource(android.R.drawable.ic_menu_report_image);
        }

        /**
         * The Uri arguments are ignored; the file always comes from owner.imageFile.
         */
        @Override
        protected Void doInBackground(Uri... args) {
            Activity myActivity = AnnualDiary.instance;
            Uri fileUri = Uri.fromFile(owner.imageFile);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap bitmap = null;
            try {
                InputStream in = myActivity.getContentResolver().openInputStream(fileUri);
                // The first pass reads only the dimensions, so no pixel memory is allocated; the
                // stream is reopened for the real decode because this one has been consumed.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, opt);
                in.close();
                System.out.format("[AnnualDiary] ADiary addPicture: img=%dx%d\n", opt.outWidth, opt.outHeight);
                int imageSize = (opt.outWidth > opt.outHeight) ? opt.outWidth : opt.outHeight;
                // largest power of two that still leaves the image bigger than the picture size
                int	scaleSize = 1;
                // With a 4000-pixel longer edge and pictureSize 600, sample runs 1, 2, 4 and stops
                // at 8 (4000/8=500 is not above 600), so scaleSize is 4 and about 1000 pixels are
                // decoded; an image already no larger than pictureSize never enters the body and
                // keeps scaleSize 1.
                for (int sample = 1; (imageSize / sample) > diary.pictureSize; sample *= 2)
                    scaleSize = sample;

                in = myActivity.getContentResolver().openInputStream(fileUri);
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = scaleSize;
                bitmap = BitmapFactory.decodeStream(in, null, opt);
                in.close();
                // A file that is not a decodable image yields null, and the placeholder stays.
                if (bitmap == null) {
                    System.out.format("[AnnualDiary] get Bitmap from %s\n", fileUri.getPath());
                    return null;
                }
            } catch (IOException e) {
                System.out.println(e);
                return null;
            } catch (OutOfMemoryError e) {
                System.out.println(e);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        diary.refreshScrollView();
                    }
                });
                Bitmap bm = BitmapFactory.decodeResource(AnnualDiary.instance.getResources(), android.R.drawable.ic_dialog_alert);
                publishProgress(bm);
                return null;
            }
            System.out.format("[AnnualDiary] Get Bitmap %dx%d from %s\n", bitmap.getWidth(), bitmap.getHeight(), fileUri.getPath());
            int orgW = bitmap.getWidth();
            int orgH = bitmap.getHeight();
            int maxEdge = (orgW > orgH) ? orgW : orgH;
            Matrix scale = new Matrix();
            // Continuing the example, 600/1000 gives zoom 0.6; a smaller image gets a zoom above 1
            // and is enlarged.
            float zoom = (float)diary.pictureSize / (float)maxEdge;
            scale.postScale(zoom, zoom);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, orgW, orgH, scale, true);
            if (bitmap == null) {
                System.out.format("[AnnualDiary] get Bitmap2\n");
                return null;
            }

            publishProgress(bitmap);
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmaps) {
            // Runs on the UI thread; sets the diary's lastPictureTime to 0 before showing the
            // bitmap.
            owner.diary.lastPictureTime = 0;
            super.onProgressUpdate(bitmaps);
            owner.showBitmap(bitmaps[0]);
            System.out.format("[AnnualDiary] DONE: myImageView.setup\n");
        }
    }

    public  MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        app = AnnualDiaryApplication.instance;
        activity = AnnualDiary.instance;
        // Registering here lets a long press on this view reach onCreateContextMenu.
        activity.registerForContextMenu(this);
        // An AsyncTask runs only once, so loadImage can start this task a single time per view.
        loadTask = new LoadImageTask(this);
    }

    /**
     * Deletes the file without confirmation and has the diary redisplay its contents.
     */
    public void deleteImage() {
        imageFile.delete();
        diary.showContents(null, -1);
    }

	private LoadImageTask loadTask = null;

    public void loadImage(Uri fileUri) {
	    loadTask.execute(fileUri);
	}

	/**
	 * Called with the chosen item or null; the alpha and parent background changed by
	 * onCreateContextMenu are restored first, so a dismissed menu leaves no highlight. Item ids
	 * match those added in onCreateContextMenu.
	 */
	public boolean  handleMenuItem(MenuItem item) {
		this.setAlpha(1.0f);
		parentLayout.setBackgroundColor(backgroundColor);
		
        if (item == null)
        	return false;

        switch (item.getItemId()) {
        case 0:     // move up
        	// The menu disables move up at position 0 and move down at the last entry, so the
        	// neighbour index stays in range.
        	diary.swapEntries(position, position - 1);
        	break;
        case 1:     // move down
        	diary.swapEntries(position, position + 1);
        	break;
        case 2:     // delete
            // Delete asks for confirmation; OK removes the file and redisplays the diary, and
            // Cancel does nothing.
            AlertDialog.Builder  dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(R.string.dialog_confirm_delete);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    imageFile.delete();
                    diary.showContents(null, -1);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        	break;
        // Angles are clockwise: 90 turns right, and 270 (three quarter turns) ends up as a left
        // turn.
        case 4:     // rotate right
        	rotateImage(90);
        	break;
        case 5:     // rotate left
        	rotateImage(270);
        	break;
        case 6:     // zoom
        	activity.openZoomImage(this);
        	break;
        }

		return  true;
	}
	
    /**
     * Rotates the full-resolution file and shows a copy scaled to pictureSize at once. It writes
     * the full-size rotated bitmap back to imageFile as PNG on a new thread, and returns that
     * full-size bitmap, or null when the file could not be read.
     */
    public Bitmap  rotateImage(final int angle) {
    	Bitmap bitmap = null;
    	try {
    		// An earlier rotation's write ends before the file is read again.
    		if (saveThread != null)
    			saveThread.join();
			FileInputStream in = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
	        } catch (IOException e) {
	            System.out.println(e);
	        } catch (InterruptedException e) {
	            System.out.println(e);
	        }
	    // Read failures, including an interrupted join, leave bitmap null and show the save error
	    // toast.
	    if (bitmap == null) {
	        Toast toast = Toast.makeText(getContext(), R.string.image_save_error, Toast.LENGTH_LONG);
	        toast.show();
	        return null;
	    }

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        final Bitmap    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // リサイズ
        int w = rotated.getWidth();
        int h = rotated.getHeight();
        int maxEdge = (w > h) ? w : h;
        Matrix newMat = new Matrix();
        // Same scaling as the loader: a 3000x2000 result with pictureSize 600 gets scale 0.2,
        // giving 600x400.
        float scale = (float)diary.pictureSize / (float)maxEdge;
        newMat.postScale(scale, scale);
        Bitmap newBitmap = Bitmap.createBitmap(rotated, 0, 0, w, h, newMat, true);
        // 表示
        showBitmap(newBitmap);
        
        // The unscaled rotated bitmap is written so the file keeps its full resolution; the stream
        // is closed even when compression throws.
        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    try {
                        rotated.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    System.out.println(e);
                }
                System.out.format("[AnnualDiary] DONE: FileOutputStream\n");
            }
        });
        saveThread.start();
        
        return	rotated;
    }

    /**
     * Must run after this view is added to its LinearLayout, since the parent is captured here;
     * the calendar is used only for the log line.
     */
    public void setup(Calendar calendar, int index, File picFile, ADiary parentDiary) {
        position = index;
		SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String  dateStr = dateFormat.format(calendar.getTime());
		System.out.format("[AnnualDiary] MyImageView:setup date=%s, index=%d\n", dateStr, index);
		diary = parentDiary;
		parentLayout=(LinearLayout)this.getParent();

		imageFile = picFile;
        // Taps go to the activity's click handler.
        this.setOnClickListener(activity);
	}

	public void showBitmap(Bitmap bitmap) {
		this.setImageBitmap(bitmap);
	}

    @Override
    protected void onCreateContextMenu(ContextMenu menu){
    	System.out.format("[AnnualDiary] MyImageView.onCreateContextMenu\n");
    	// No menu is built while the activity has an edit open, or when setPendingImage does not
    	// return this view.
    	if (activity.getCurrentEdit() != null)
    		return;
        activity.lastChildMenuTime = System.currentTimeMillis();
        super.onCreateContextMenu(menu);
        if (activity.setPendingImage(this) != this)
        	return;
        MenuItem item = menu.add(0, 0, 0, R.string.menu_move_up);
        if (position == 0)
            item.setEnabled(false);
        menu.add(0, 6, 0, R.string.menu_zoom);
        menu.add(0, 4, 0, R.string.menu_rotate_right);
        menu.add(0, 5, 0, R.string.menu_rotate_left);
        menu.add(0, 2, 0, R.string.menu_delete);
        // Move down is disabled for the last entry, when position is at least the child count
        // minus one.
        item = menu.add(0, 1, 0, R.string.menu_move_down);
        if (position >= diary.getChildNum() - 1)
            item.setEnabled(false);
        
		// 背景色を変更
		backgroundColor = this.getDrawingCacheBackgroundColor();
		parentLayout.setBackgroundColor(app.focusedBackgroundColor);
		this.setAlpha(0.2f);
    }

}
