/*
 * Shows the image held by AnnualDiaryApplication.currentImageView full screen and zoomable, with a
 * context menu to rotate or delete it. setup loads the image file into a bitmap, fits it to the
 * screen, and makes single tap, click and long click each open the menu. handleContextItem asks
 * currentImageView to do the work: a rotation returns a bitmap that replaces the one shown, and a
 * confirmed delete removes the image and closes the owning activity. setup must be given the
 * activity before a delete is confirmed.
 */
package jp.brilador.annualdiary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ZoomImageView extends ImageViewTouch {
    ZoomImageActivity activity = null;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null when the file cannot be decoded, cannot be read, or runs out of memory, so
     * callers must handle having no bitmap.
     */
    private Bitmap loadBitmap(File imageFile) {
        Uri uri = Uri.fromFile(imageFile);
        try {
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            Bitmap orgBitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (orgBitmap != null) {
                return Bitmap.createBitmap(orgBitmap);
            } else {
                System.out.format("[AnnualDiary] get Bitmap from %s\n", uri.getPath());
                return null;
            }
        } catch (IOException e) {
            System.out.println(e);
            return null;
        } catch (OutOfMemoryError e) {
            System.out.println(e);
        }
        return null;
    }

    public boolean handleContextItem(MenuItem item) {
        Bitmap bitmap;
        // The ids match those added in onCreateContextMenu (4, 5, 2); any other id does nothing
        // but is still reported as handled.
        switch (item.getItemId()) {
            // 右に回転
            case 4:
                // A null result means the rotation failed, and the current image stays on screen.
                bitmap = AnnualDiaryApplication.currentImageView.rotateImage(90);
                if (bitmap == null)
                    break;
                setImageBitmap(bitmap, null, -1, -1);
                break;
            // 左に回転
            case 5:
                bitmap = AnnualDiaryApplication.currentImageView.rotateImage(270);
                if (bitmap == null)
                    break;
                setImageBitmap(bitmap, null, -1, -1);
                break;
            // 削除
            case 2:
                AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(getContext());
                confirmDeleteDialog.setMessage(R.string.dialog_confirm_delete);
                confirmDeleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnnualDiaryApplication.currentImageView.deleteImage();
                        // Once the image is deleted there is nothing left to show, so the zoom
                        // screen closes; this depends on activity having been set in setup.
                        activity.finish();
                    }
                });
                confirmDeleteDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                confirmDeleteDialog.create().show();
                break;
        }
        return true;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu contextMenu) {
        System.out.format("[AnnualDiary] ZoomImageView.onCreateContextMenu\n");
        super.onCreateContextMenu(contextMenu);
        contextMenu.add(0, 4, 0, R.string.menu_rotate_right);
        contextMenu.add(0, 5, 0, R.string.menu_rotate_left);
        contextMenu.add(0, 2, 0, R.string.menu_delete);
    }

    /**
     ズームイメージビューのセットアップを行う
     */
    public void setup(ZoomImageActivity activity) {
        // A null argument keeps any activity set earlier.
        if (activity != null)
            this.activity = activity;
        Bitmap bitmap = loadBitmap(AnnualDiaryApplication.currentImageView.imageFile);
        setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // bitmap is null if loading failed, and it is passed on as is.
        setImageBitmap(bitmap, null, -1, -1);

        // シングルタップでコンテキストメニューを開く
        setSingleTapListener(new OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                showContextMenu();
            }
        });
        // Click and long click listeners are added as well as the library's single-tap listener,
        // so each of these gestures opens the same menu.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContextMenu();
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showContextMenu();
                return true;
            }
        });
    }
}
