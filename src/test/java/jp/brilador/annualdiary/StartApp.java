/*
 * Boots the app under Robolectric with native drawing, granting every permission the package
 * requests. It then follows each started-activity intent until the newest activity starts nothing
 * more. The window that shows last, a dialog if one is showing or else the top activity, is drawn
 * to a bitmap and written as PNG. The top activity's class name is printed, along with the title
 * and message of a showing AlertDialog.
 */
package jp.brilador.annualdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would: the manifest's permissions granted as by an install with -g,
 * the launcher activity first, then each activity that the app starts in turn. It saves the window
 * on top to target/screen.png. Run by the README's start command; not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Granting every requested permission up front lets the launcher activity go through its
        // setup as if the install had already granted them.
        shadowOf(app).grantPermissions(permissions);
        Activity top = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next;
        // getNextStartedActivity takes the next intent that the current top activity started. The
        // loop ends when the newest activity has started nothing.
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            // The intent's component class is loaded by name and must be an Activity subclass, or
            // asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, next).setup().get();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is drawn in place of the activity, since it is the window on top.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a window that was never laid out
        // reports, so each side is at least 1.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        // The main looper is idled between drawings so that work posted in response can run. Each
        // drawing overwrites the last, so the tenth one is saved.
        for (int frame = 0; frame < 10; frame++) {
            window.draw(new Canvas(screen));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Top activity: " + top.getClass().getName());
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shown.getTitle() + " / " + shown.getMessage());
        }
    }
}
