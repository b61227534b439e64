/*
 * Shows an image in a ZoomImageView, which is set up with this activity and receives this screen's
 * context-menu selections. A close button finishes the screen, the window is marked secure while a
 * password is set, and onPause reports activity to the application.
 */
package jp.brilador.annualdiary;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

public class ZoomImageActivity	extends android.support.v7.app.AppCompatActivity {
	ZoomImageView imageView;

	/**
	 * The view decides whether the item was handled and returns that result.
	 */
	@Override
	public boolean	onContextItemSelected(MenuItem item) {
		return imageView.handleContextItem(item);
	}

	@Override
	protected void	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_image);

		// FLAG_SECURE keeps the image out of screenshots while a password is set; it is applied
		// only on Honeycomb and later.
		if(AnnualDiaryApplication.instance.password.length() != 0) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		imageView = (ZoomImageView) findViewById(R.id.image);
		imageView.setup(this);

		findViewById(R.id.buttonClose).setOnClickListener(new OnClickListener() {
			@Override
			public void	onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void	onDestroy() {
		System.out.format("[AnnualDiary] onDestroy::%s\n", this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	protected void	onPause() {
		System.out.format("[AnnualDiary] onPause::%s\n", this.getClass().getSimpleName());
AnnualDiaryApplication.instance.markActivity();
		super.onPause();
	}
	@Override
	protected void	onResume() {
		System.out.format("[AnnualDiary] onResume::%s\n", this.getClass().getSimpleName());
		super.onResume();
	}
	@Override
	protected void	onStop() {
		System.out.format("[AnnualDiary] onStop::%s\n", this.getClass().getSimpleName());
		super.onStop();
	}
}
