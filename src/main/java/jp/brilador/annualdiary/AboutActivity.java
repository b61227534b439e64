/*
 * Shows the app's version name and code, a close button that finishes the activity, and
 * open-source license notes loaded as HTML from a string resource into a WebView.
 */
package jp.brilador.annualdiary;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // バージョン名の表示
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            String version = String.format("Version %s (%d)", packageInfo.versionName, packageInfo.versionCode);
            TextView version_text = (TextView)findViewById(R.id.app_version);
            version_text.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 閉じる
        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // OSSライセンス表示
        WebView ossLicenseView = (WebView) findViewById(R.id.oss_license_note);
        String ossLicenseData = getString(R.string.oss_license_note);
        // loadData treats the resource string as HTML encoded in UTF-8.
        ossLicenseView.loadData(ossLicenseData, "text/html", "utf-8");
    }
}
