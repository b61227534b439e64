/*
 * Gates entry to the diary behind an optional password and, before that, makes sure a data folder
 * is chosen. Each onResume clears the password field and runs the folder wizard in
 * chooseDataFolder while the application has no data folder. With no password set it starts the
 * diary at once; otherwise it waits for the sign-in button or an editor action to call tryLogin.
 * The wizard advances through static "offered" flags, one per step, each cleared before its dialog
 * is shown, and dialog buttons call onResume again so the next pending step runs. The password
 * hash, colours, data folder and lock flag are read from the application object.
 */
package jp.brilador.annualdiary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The activity which display password login.
 * 
 *
 */
public class LoginActivity extends Activity {
	/** the same as this */
	public static LoginActivity instance;

	/** the application */
	private AnnualDiaryApplication app = null;

	private EditText passwordField;
	private Intent diaryIntent;
	private AnnualDiary diary;
	/**
	 * True means the next password-less onResume should launch the diary; onResume flips it, so
	 * the resume after returning from the diary finishes this activity instead.
	 */
	private boolean startPending = true;

	/**
	 * One flag per step of chooseDataFolder, all starting true; a step runs only while its flag is
	 * set and clears it first, so repeated onResume calls walk the steps in order. Being static,
	 * they outlive this activity instance, which is why the terminal dialog resets them all before
	 * finishing.
	 */
	private static boolean permissionAsked = true;
	private static boolean useDataFolderOffered = true;
	private static boolean useOldFolderOffered = true;
	private static boolean useFoundFolderOffered = true;
	private static boolean useFilesFolderOffered = true;
	private static boolean makeDataFolderOffered = true;
	private static boolean makeFoundFolderOffered = true;
	private static boolean makeFallbackFolderOffered = true;

	/**
	 * generate MD5 digest string
	 * 
	 * @param str the original string
	 * @return generated MD5 digest string
	 */
	public static String md5(String str) {
		byte[] digest;
		try {
			// Hashes the string's bytes in the platform default charset; null is returned only
			// when the MD5 algorithm is unavailable.
			digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) { 
			// Masking to 0..255 and setting bit 0x100 always yields three hex digits, and dropping
			// the first keeps a zero-padded pair: byte 0x0A gives "10a", then "0a". The whole
			// result is 32 lowercase hex characters.
			sb.append(Integer.toHexString((digest[i]&0xFF) | 0x100).substring(1,3));
		}
		return sb.toString();
	}

	private void showChoiceDialog(String title, String message,
			final DialogInterface.OnClickListener callback) {
		Resources r = getResources();

		AlertDialog.Builder mConfirmDlg = new AlertDialog.Builder(this);
		mConfirmDlg.setTitle(r.getString(R.string.app_name) + ": " + title)
		.setMessage(message)
		.setCancelable(false);
		// With a callback, OK runs it and NO re-enters onResume, which moves chooseDataFolder on
		// to its next step because the current step's flag is already cleared. Without a callback,
		// the dialog ends the activity.
		if (callback != null) {
			mConfirmDlg.setPositiveButton("OK", callback)
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onResume();
				}});
		} else {
			mConfirmDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Resets every wizard flag so the next launch searches for a folder from the
					// first step again, then closes the activity.
					permissionAsked = useDataFolderOffered = useOldFolderOffered = true;
					useFoundFolderOffered = useFilesFolderOffered = true;
					makeDataFolderOffered = makeFoundFolderOffered = true;
					makeFallbackFolderOffered = true;
					finish();
				}});
		}
		mConfirmDlg.show();
	}

	/**
	 * calculate blending color.
	 * 
	 * @param color the fore ground color.
	 * @param color_base the back ground color.
	 * @param level the blending level, allowed value: 0.0..1.0.
	 * @return the blended color.
	 */
	public static int blendColor(int color, int color_base, double level) {
		int r, g, b;
		int fr, fg, fb;
		int br, bg,bb;

		// Splits both colours into 8-bit channels; alpha is kept from the foreground colour only,
		// in the return value.
		fr = (color  & 0x00FF0000) >> 16;
		fg = (color  & 0x0000FF00) >> 8;
		fb = (color  & 0x000000FF);
		br = (color_base  & 0x00FF0000) >> 16;
		bg = (color_base  & 0x0000FF00) >> 8;
		bb = (color_base  & 0x000000FF);

		if (level < 0.0)
			level = 0.0;
		else if (level > 1.0)
			level = 1.0;

		// Linear interpolation from foreground toward background, truncated toward zero: black
		// 0xFF000000 over white 0xFFFFFFFF at 0.5 gives 0 + (int)(255*0.5) = 127 per channel, so
		// 0xFF7F7F7F. The level is clamped first so each channel stays within 0..255.
		r = fr + (int)((br-fr) * level);
		g = fg + (int)((bg-fg) * level);
		b = fb + (int)((bb-fb) * level);
		return (color & 0xFF000000) | (r << 16) | (g << 8) | b ;
	}

	/**
	 * try to login annual diary. 
	 */
	private void tryLogin() {
		System.out.format("[AnnualDiary] tryLogin::LoginActivity\n");
		String digest = md5(passwordField.getText().toString());
		// An empty stored password accepts any input; otherwise the MD5 hex of the typed text must
		// equal the stored hash. A mismatch paints the field red until onResume restores the
		// background.
		if (app.password.length() != 0 && !digest.equals(app.password)) {
			passwordField.setBackgroundColor(Color.RED) ;
			Toast.makeText(getApplicationContext(), R.string.toast_password_not_match, Toast.LENGTH_LONG).show();
		} else {
			startAnnualDiary();
		}
	}

	public boolean checkStoragePermission() {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if( permissionCheck == PackageManager.PERMISSION_GRANTED ) {
			return true;
		} else {
			// Request code 1 is the one onRequestPermissionsResult matches; returning false tells
			// chooseDataFolder to stop and wait.
			int permissionaskkey = 1;			//request code
			ActivityCompat.requestPermissions(this, new String[]{permission}, permissionaskkey);
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			}else{
			}
			return;
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		System.out.format("[AnnualDiary] onCreate::LoginActivity\n");
		app = (AnnualDiaryApplication) getApplication();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		passwordField = (EditText)findViewById(R.id.password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				System.out.format("[AnnualDiary] onEditorAction (action=%d)\n", id);
				// Next, Done, Go or a hardware Enter key all submit; returning true consumes the
				// action so it is not handled further.
				if (id == EditorInfo.IME_ACTION_NEXT ||
						id == EditorInfo.IME_ACTION_DONE ||
						id == EditorInfo.IME_ACTION_GO ||
						((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					System.out.format("[AnnualDiary] Password Enter\n");
					tryLogin();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				System.out.format("[AnnualDiary] Signin button\n");
				tryLogin();
			}
		});

		// Built once here and reused by every startAnnualDiary call.
		diaryIntent = new Intent(this, AnnualDiary.class);
		diary = AnnualDiary.instance;

		// initialize view color
		{
			View form;
			form = findViewById(R.id.login_form);
			form.setBackgroundColor(app.backgroundColor);

			TextView t;
			t = (TextView)findViewById(R.id.sign_in_title);
			t.setTextColor(app.dateFontColor);

			t = (TextView)findViewById(R.id.password);
			t.setTextColor(app.fontColor);
			t = (TextView)findViewById(R.id.password);
			// The hint uses the font colour halfway toward the background, so it reads dimmer than
			// typed text.
			t.setHintTextColor(blendColor(app.fontColor, app.backgroundColor, 0.5));
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		System.out.format("[AnnualDiary] onDestroy::LoginActivity\n");
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		System.out.format("[AnnualDiary] onPause::LoginActivity\n");
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		System.out.format("[AnnualDiary] onResume::LoginActivity\n");
		super.onResume();
		// Clears any earlier entry and the red mismatch background tryLogin may have set.
		passwordField.setText("");
		passwordField.setBackgroundColor(app.backgroundColor);
		// Without a data folder nothing below runs; chooseDataFolder shows at most one dialog and
		// its buttons come back here.
		if (app.dataFolder == null) {
			chooseDataFolder();
			return;
		}
		// With no password, the first resume launches the diary and the next one finishes this
		// activity, toggling startPending each time.
		if (app.password.length() == 0) {
			if (startPending) {
				startPending = false;
				startAnnualDiary();
				return;
			} else {
				startPending = true;
				finish();
			}
		}
		passwordField.requestFocus();
		// grace period of time is needed somehow
		Runnable r = new Runnable() {
			public void run() {
				Context ctx = getApplicationContext();
				if (ctx != null) {
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};
		// The 200 ms delay gives the freshly focused field time before the soft keyboard is
		// requested.
		new Handler().postDelayed(r, 200);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		System.out.format("[AnnualDiary] onUserLeaveHint::LoginActivity\n");
		super.onUserLeaveHint();
	}

	/**
	 * find or make the data folder, asking the user step by step.
	 */
	public void chooseDataFolder() {

		Resources r = getResources();

		// Asks for storage permission at most once per wizard run; when not yet granted it returns
		// so the search continues on a later onResume.
		if (permissionAsked && !checkStoragePermission()) {
			permissionAsked = false;
			return;
		}
		// Candidate order: the named folder on primary external storage (asked), the old-named
		// folder there (used without asking), the named folder on the first storage path where it
		// exists (asked), and the named folder beside the app's files directory (asked). After
		// those come offers to create the primary, first-storage-path and files-directory folders,
		// in that order, and finally an error.
		final File folder = new File(Environment.getExternalStorageDirectory(), r.getString(R.string.folder_name));
		if (useDataFolderOffered && folder.exists()) {
			useDataFolderOffered = false;
			showChoiceDialog("Use Data Folder", folder.getAbsolutePath(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A non-null return from setDataFolder is treated as success; onResume then
					// finds the folder set and proceeds to login.
					if (app.setDataFolder(folder) != null)
						onResume();
					else
						showChoiceDialog("FAIL: Use Folder", folder.getAbsolutePath(), null);
				}});
			return;
		}
		final File oldFolder = new File(Environment.getExternalStorageDirectory(), r.getString(R.string.old_folder_name));
		if (useOldFolderOffered && oldFolder.exists()) {
			useOldFolderOffered = false;
			if (app.setDataFolder(oldFolder) != null)
				onResume();
			else
				showChoiceDialog("FAIL: Use Folder", oldFolder.getAbsolutePath(), null);
			return;
		}
		List<String> storagePaths = AnnualDiaryApplication.getStoragePaths(this, true);
		// The flag is tested inside the loop, so only the first existing folder across all storage
		// paths is offered.
		for (String path : storagePaths) {
			final File newFolder = new File(path + "/" + r.getString(R.string.folder_name));
			if (useFoundFolderOffered && newFolder.exists()) {
				useFoundFolderOffered = false;
				showChoiceDialog("Use Data Folder", newFolder.getAbsolutePath(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						app.setDataFolder(newFolder);
						onResume();
					}});
				return;
			}
		}
		final File filesFolder = new File(getFilesDir().getParent(), r.getString(R.string.folder_name));
		if (useFilesFolderOffered && filesFolder.exists()) {
			useFilesFolderOffered = false;
			showChoiceDialog("Use Data Folder", filesFolder.getAbsolutePath(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.setDataFolder(filesFolder);
					onResume();
				}});
			return;
		}

		if (makeDataFolderOffered) {
			makeDataFolderOffered = false;
			showChoiceDialog("Make Data Folder", folder.getAbsolutePath(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (folder.mkdirs() && app.setDataFolder(folder) != null)
						onResume();
					else
						showChoiceDialog("FAIL: make Folder", folder.getAbsolutePath(), null);
				}});
			return;
		}
		if (makeFoundFolderOffered) {
			makeFoundFolderOffered = false;
			// Returns inside the loop, so only the first storage path is offered for creation;
			// with no paths this step falls through to the fallback.
			for (String path : storagePaths) {
				final File newFolder = new File(path + "/" + r.getString(R.string.folder_name));
				showChoiceDialog("Make Data Folder", newFolder.getAbsolutePath(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (newFolder.mkdirs() && app.setDataFolder(newFolder) != null)
							onResume();
						else
							showChoiceDialog("FAIL: make Folder", newFolder.getAbsolutePath(), null);
					}});
				return;
			}
		}
		if (makeFallbackFolderOffered) {
			makeFallbackFolderOffered = false;
			showChoiceDialog("Make Data Folder", filesFolder.getAbsolutePath(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (filesFolder.mkdirs() && app.setDataFolder(filesFolder) != null)
						onResume();
					else
						showChoiceDialog("FAIL: make Folder", filesFolder.getAbsolutePath(), null);
				}});
			return;
		}
		// Reached once every step has been offered; its OK resets all flags and closes the
		// activity.
		showChoiceDialog("ERROR", "Can not make data folder.", null);
	}
	
    /**
     * Start Annual Diary.
     */
    protected void startAnnualDiary() {
        System.out.format("[AnnualDiary] LoginActivity::startAnnualDiary\n");
        // Clears the application's lock flag before the diary screen is opened.
        app.locked = false;
        app.markActivity();
        startActivity(diaryIntent);
    }

}
