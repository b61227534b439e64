/*
 * Hosts SettingsFragment as a settings screen that closes itself whenever the application reports
 * access as not allowed, checking on create, start, restart and resume. Pausing or a user leave
 * hint records activity with the application. While a password is set, the window is marked
 * secure. It can also request permission to write external storage.
 */
package jp.brilador.annualdiary;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public class MyPreferenceActivity extends PreferenceActivity {
	
	private AnnualDiaryApplication app = null;  

	/**
	 * finish only schedules closing, so callers go on with their lifecycle code; every caller here
	 * ignores the return value.
	 */
	private boolean  confirmInTime() {
		if (!app.isAccessAllowed()) {
			finish();
			
			return	false;
		}
		
		return	true;
	}

	public static MyPreferenceActivity instance;

    /**
     * Returns true only when write permission is already granted. Otherwise it starts the system
     * request and returns false, so the caller must try again later; the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // パーミッションが許可されているとき
			return true;
        }
        else {
            // 許可されていない場合は許可を求めるダイアログを表示する
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
 		}
 		return false;
    }
     
 	private static final int  MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
     @Override
     public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         switch (requestCode) {
             case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                 // パーミッションがリクエストされたときの処理
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     // 許可された場合
                     return;
                 } else {
                     // リクエストが拒否された場合
                     return;
                 }
             }
         }
     }


    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.format("[AnnualDiary] onCreate::MyPreferenceActivity\n");
        instance = this;

        app = AnnualDiaryApplication.instance;
        // Checked before super.onCreate; the fragment is still attached even when this call
        // finishes the activity.
        confirmInTime();
        super.onCreate(savedInstanceState);
         getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment() ).commit();

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the
        // password is non-empty, and is cleared otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (app.password.length() != 0)
            	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        	else
            	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onPause() {
        System.out.format("[AnnualDiary] onPause::MyPreferenceActivity\n");
        // Activity is marked both before and after super.onPause, once through the static
        // application instance and once through app.
        AnnualDiaryApplication.instance.markActivity();
        super.onPause();
        app.markActivity();
    }

    @Override
    protected void onRestart() {
        System.out.format("[AnnualDiary] onRestart::MyPreferenceActivity\n");
        confirmInTime();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        System.out.format("[AnnualDiary] onResume::MyPreferenceActivity\n");
        confirmInTime();
        super.onResume();
    }

    @Override
    protected void onStart() {
        System.out.format("[AnnualDiary] onStart::MyPreferenceActivity\n");
        confirmInTime();
        super.onStart();
    }

    @Override
    protected void onStop() {
        System.out.format("[AnnualDiary] onStop::MyPreferenceActivity\n");
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        System.out.format("[AnnualDiary] onUserLeaveHint::MyPreferenceActivity\n");
        super.onUserLeaveHint();
        app.markActivity();
    }
}
