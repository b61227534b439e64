/*
 * Screen for entering a new password twice and storing its MD5 hash in the default shared
 * preferences, under the key passed in the starting intent; the window title also comes from the
 * intent. It checks app access before building its view and again on start, restart and resume,
 * and finishes itself when access is refused. Pauses and user leave hints are reported to the
 * application.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PasswordActivity	extends Activity {
	private AnnualDiaryApplication app					= null;
	private EditText password							= null;
	private EditText passwordConfirm					= null;
	private Button ok									= null;
	private Button ng									= null;
	/**
	 * Preference key to write, taken from the extra "key".
	 */
	private String key									= null;
	private String title								= null;

	@Override
	protected void	onCreate(Bundle savedInstanceState) {
		System.out.format("[AnnualDiary] onCreate::%s\n", this.getClass().getSimpleName());
		app = AnnualDiaryApplication.instance;

		// Runs before super.onCreate; finish only marks the activity to close, so the rest of
		// creation still runs.
		confirmInTime();
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The intent must carry extras: without them getExtras returns null and the getString call
		// fails.
		Bundle bundle = intent.getExtras();
		key = bundle.getString("key");
		title = bundle.getString("title");
		setTitle(title);

		setContentView(R.layout.set_password);

		// While a password is set, FLAG_SECURE keeps the window out of screenshots and non-secure
		// displays; the flag is applied only on Honeycomb and later.
		if(app.password.length() != 0) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		password = (EditText) findViewById(R.id.password);
		passwordConfirm = (EditText) findViewById(R.id.password_confirm);
		ok = (Button) findViewById(R.id.ok);
		ng = (Button) findViewById(R.id.ng);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void	onClick(View view) {
				System.out.format("[AnnualDiary] PasswordActivity.onClick\n");
				String strPass = password.getText().toString();
				String strConfirmPass = passwordConfirm.getText().toString();
				// On a mismatch the confirm field turns red, a toast appears through the main
				// activity's shared toast, and the screen stays open.
				if (!strPass.equals(strConfirmPass)) {
					passwordConfirm.setBackgroundColor(Color.RED);
					if (AnnualDiary.instance.toast != null) {
						AnnualDiary.instance.toast.cancel();
					}
					AnnualDiary.instance.toast = Toast.makeText(
						AnnualDiary.instance, R.string.toast_password_not_match, Toast.LENGTH_LONG
					);
					AnnualDiary.instance.toast.show();
					return;
				}
				// When both fields are empty, an empty string is stored instead of a hash.
				String strMD5 = "";
				if (strPass.length() != 0) {
					strMD5 = LoginActivity.md5(strPass);
				}
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplication());
				Editor editor = pref.edit();
				editor.putString(key, strMD5);
				// commit writes synchronously, so the value is saved before the screen closes.
				editor.commit();
				finish();
			}
		});

		// Closes the screen without changing the stored value.
		ng.setOnClickListener(new OnClickListener() {
			@Override
			public void	onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Returns false and finishes the activity when the application refuses access.
	 */
	private boolean	confirmInTime() {
		if(!app.isAccessAllowed()) {
			System.out.format("[AnnualDiary] on confirmInTime::%s FALSE\n", this.getClass().getSimpleName());
			finish();
			return false;
		}
		System.out.format("[AnnualDiary] on confirmInTime::%s TRUE\n", this.getClass().getSimpleName());
		return true;
	}

	@Override
	protected void	onPause() {
		System.out.format("[AnnualDiary] onPause::%s\n", this.getClass().getSimpleName());
		AnnualDiaryApplication.instance.markActivity();
		super.onPause();
		app.markActivity();
	}
	@Override
	protected void	onUserLeaveHint() {
		System.out.format("[AnnualDiary] onUserLeaveHint::%s\n", this.getClass().getSimpleName());
		super.onUserLeaveHint();
		app.markActivity();
	}
	@Override
	protected void	onResume() {
		System.out.format("[AnnualDiary] onResume::%s\n", this.getClass().getSimpleName());
		confirmInTime();
		super.onResume();
	}
	@Override
	protected void	onRestart() {
		System.out.format("[AnnualDiary] onRestart::%s\n", this.getClass().getSimpleName());
		confirmInTime();
		super.onRestart();
	}
	@Override
	protected void	onStop() {
		System.out.format("[AnnualDiary] onStop::%s\n", this.getClass().getSimpleName());
		super.onStop();
	}
	@Override
	protected void	onStart() {
		System.out.format("[AnnualDiary] onStart::%s\n", this.getClass().getSimpleName());
		confirmInTime();
		super.onStart();
	}
}
