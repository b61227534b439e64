/*
 * Hosts the paged diary screen and routes button clicks, long clicks, context-menu choices, search
 * requests and picked images to the pager and the diary objects. Shared state ties these paths
 * together. currentEdit holds the single text block being edited. At most one of pendingEdit,
 * pendingImage and pendingDiary is set while a context menu is open. imageTarget picks where the
 * next chosen image goes. onStart, onRestart and onResume each run confirmInTime, which either
 * finishes the activity or makes the content visible. onPause and onUserLeaveHint hide the content
 * again, save the current edit and call markActivity.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class AnnualDiary extends Activity implements View.OnClickListener, View.OnLongClickListener {
    private AdView adView;
	/**
	 * Assigned only in onCreate, so it refers to the most recently created instance of this
	 * activity.
	 */
	public static AnnualDiary instance = null;
    private AnnualDiaryApplication app = null;
	private LinearLayout contentLayout = null;
    private MyPagerView pager = null;
    /**
     * Reads go through getCurrentEdit, which drops an editor that is no longer attached; writes go
     * through setCurrentEdit or unsetCurrentEdit.
     */
    private MyEditText currentEdit = null; // MyEditText being edited
    /**
     * This and the next two fields are the context-menu target; the setPending methods refuse a
     * new target while another kind is set, so at most one is non-null.
     */
    private MyImageView pendingImage = null;
    private MyEditText pendingEdit = null; // MyEditText during context menu is showing
    private ADiary pendingDiary = null;
    /**
     * Set by pickImage and read in onActivityResult; null (as from the gallery button) sends the
     * picked image to the current editor or the pager instead.
     */
    private ADiary imageTarget = null;
    public long lastChildMenuTime = 0;
    /**
     * Kept so onLongClick can cancel the previous toast before showing a new one.
     */
    public Toast toast = null;
	/**
	 * Holds the last search dialog so the keyboard Enter path can dismiss it, since that path
	 * bypasses the dialog buttons.
	 */
	private AlertDialog dialog = null;

	/**
	 * Returns false and finishes the activity when the application denies access; otherwise sets
	 * alpha back to 1, undoing the alpha 0 set in onCreate, onPause and onUserLeaveHint. The null
	 * check matters because onCreate calls this before contentLayout is assigned.
	 */
	private boolean confirmInTime() {
		if (!app.isAccessAllowed()) {
    		System.out.format("[AnnualDiary] on confirmInTime::AnnualDiary FALSE\n");
    		finish();
    		return false;
    	}
		if (contentLayout != null) {
			contentLayout.setAlpha(1.0f);
		}
        System.out.format("[AnnualDiary] on confirmInTime::AnnualDiary TRUE\n");
    	return true;
	}

    enum SearchDirection {
        Backward,
        Forward
    }

	/**
	 * Shows a one-line text dialog whose typed keyword is searched either by the OK button or by
	 * the keyboard action; Cancel does nothing.
	 */
	private void showSearchDialog(final SearchDirection direction, String title) {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next, Done and Go cover soft-keyboard actions; the event test catches a hardware
                // Enter, where the event is non-null. Returning true consumes the action so the
                // field does not also handle it.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    System.out.format("[AnnualDiary] searchDialog Enter\n");
                    String str = editText.getText().toString();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    search(direction, str);
                    return true;
                }
                return false;
            }
        });
		dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(editText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        String str = editText.getText().toString();
                        search(direction, str);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// CANCEL
					}
				})
				.show();
        // The keyboard is requested 100 ms later through a Handler on the current thread, after
        // show() has put the dialog on screen.
        Runnable showKeyboard = new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(showKeyboard, 100);
	}

    /**
     * The direction only chooses between the pager's forward and backward search; an empty keyword
     * is passed on unchanged.
     */
    private void search(SearchDirection direction, String keyword) {
        // For example, a keyword with a full-width space between two words reaches the pager with
        // a single ASCII space there.
        keyword = keyword.replaceAll("　", " "); // 全角スペースを半角に変換

        switch (direction) {
            case Forward:
                pager.searchForward(keyword);
                break;
            case Backward:
                pager.searchBackward(keyword);
                break;
        }
    }


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key action is not checked, so closeCurrentEdit runs for both the down and up Back
		// events, before super dispatches them on to onKeyDown.
		if (event != null && event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			System.out.format("[AnnualDiary] AnnualDiary.dispatchKeyEvent=BACK\n");
			closeCurrentEdit();
		}
		return super.dispatchKeyEvent(event);
	}

    /**
     * A detached editor is cleared through setCurrentEdit(null), which treats a detached previous
     * editor as null, so finishEdit is not called on it.
     */
    public MyEditText getCurrentEdit() {
        if (currentEdit!=null) {
            if (!currentEdit.isAttached()) {
                setCurrentEdit(null);
                return null;
            }
        }
		return currentEdit;
	}

	public void pickImage(ADiary aDiary) {
        System.out.format("[AnnualDiary] intentImagePicker::AnnualDiary\n");
		imageTarget = aDiary;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 0 is the one onActivityResult matches.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
	}

	// コンテキストメニュー用
	public MyEditText setPendingEdit(MyEditText aEdit) {
		// After these checks only a previous pendingEdit can still be set;
		// onContextMenuClosed(null) hands it handleMenuItem(null) and clears it before the new
		// target is stored, and the null menu keeps super from being called. The other two setters
		// work the same way.
		if (pendingImage != null) return null;
		if (pendingDiary != null) return null;
		onContextMenuClosed(null);
		pendingEdit = aEdit;
		return pendingEdit;
	}
	public MyImageView setPendingImage(MyImageView aView) {
		if (pendingEdit != null) return null;
		if (pendingDiary != null) return null;
		onContextMenuClosed(null);
		pendingImage = aView;
		return pendingImage;
	}
	public ADiary setPendingDiary(ADiary entry) {
		if (pendingEdit != null) return null;
		if (pendingImage != null) return null;
		onContextMenuClosed(null);
		pendingDiary= entry;
		return pendingDiary;
	}

 	public void refreshView() {
		app.loadPreferences();
        findViewById(R.id.annualDiary).setBackgroundColor(app.backgroundColor);
		// Notifying the adapter rebuilds the pages with the reloaded preferences.
		pager.getAdapter().notifyDataSetChanged();
	}

	public void closeCurrentEdit() {
		// Saves the editor's text but leaves currentEdit set; only setCurrentEdit or
		// unsetCurrentEdit clear it.
		if (currentEdit != null) currentEdit.saveEdit();
	}

	/**
	 * Returns the previous editor, or null if it was detached. finishEdit(true) runs on it only
	 * when it differs from the new one. For example, with A current, setCurrentEdit(B) finishes A
	 * and returns A, while setCurrentEdit(A) changes nothing.
	 */
	public MyEditText setCurrentEdit(MyEditText aEdit) {
        MyEditText prevEdit = currentEdit;
        if (prevEdit != null) {
            if (!prevEdit.isAttached()) prevEdit = null;
        }
		currentEdit = aEdit;
        String str0 = prevEdit!=null ? prevEdit.getFileName() : "null";
        String str1 = aEdit!=null ? aEdit.getFileName() : "null";
        System.out.format("[AnnualDiary] AnnualDiary.setCurrentEdit() %s -> %s\n", str0, str1);
        if (prevEdit != null) {
            if (prevEdit != aEdit) {
                prevEdit.finishEdit(true);
            }
        }
        return prevEdit;
	}

 	public void openZoomImage(MyImageView imageView) {
 		// The view is handed to the zoom screen through a static field on the application rather
 		// than through the Intent.
 		AnnualDiaryApplication.currentImageView = imageView;
		Intent intent = new Intent(this, ZoomImageActivity.class);
		startActivity(intent);
 	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.format("[AnnualDiary] onActivityResult::AnnualDiary\n");
		app.markActivity();
        boolean ok = false;
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (imageTarget != null) {
                ok = imageTarget.saveBitmapFromUri(data.getData(), -1);
            } else if (currentEdit != null) {
                ADiary aDiary = currentEdit.getParentDiary();
                // The image is inserted at the cursor. The text after the selection is cut, later
                // entries are shifted, and the image goes to pos+1 with the cut text in a new
                // block at pos+2. For example, editing block 3 puts the image at 4 and the
                // following text at 5, and the display is positioned at 5.
                String followingText = currentEdit.cutFromSelection();
				int pos = currentEdit.index;
				aDiary.shiftEntriesAfter(pos);
				currentEdit.finishEdit(false);
                ok = aDiary.saveBitmapFromUri(data.getData(), pos+1);
				aDiary.createTextBlock(pos + 2, followingText);
                aDiary.showContents(null, pos + 2);
            } else if (pager != null) {
            	ok = pager.onUriReceived(data.getData());
            }
            // ok also stays false when no target exists, so that case shows the same error toast.
            if (!ok) {
            	Toast.makeText(getApplicationContext(), R.string.image_read_error, Toast.LENGTH_LONG).show();
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onClick(View v) {
		System.out.format("[AnnualDiary] onClick\n");
		switch (v.getId()) {
            case R.id.a_text:
                System.out.format("[AnnualDiary] onClick:a_text\n");
                if (getCurrentEdit() != v)
                    openContextMenu(v);
                break;
			case R.id.a_picture:
				System.out.format("[AnnualDiary] onClick:a_picture\n");
				openZoomImage((MyImageView)v);
				break;
			case R.id.a_diary:
				System.out.format("[AnnualDiary] onClick:a_diary\n");
        		openContextMenu(v);
				break;
			case R.id.buttonPrev:
                System.out.format("[AnnualDiary] onClick:buttonPrev\n");
                pager.arrowScroll(View.FOCUS_LEFT);
				break;
			case R.id.buttonNext:
				System.out.format("[AnnualDiary] onClick:buttonNext\n");
                pager.arrowScroll(View.FOCUS_RIGHT);
				break;
            case R.id.buttonEdit:
                System.out.format("[AnnualDiary] onClick:buttonEdit\n");
                if (getCurrentEdit() != null) {
                    openContextMenu(currentEdit.getParentDiary());
                } else {
                    pager.refreshPages();
                }
                break;
			case R.id.buttonGallery:
				System.out.format("[AnnualDiary] onClick:buttonGallery\n");
				pickImage(null);
				break;
            case R.id.buttonDatePicker:
                System.out.format("[AnnualDiary] onClick:buttonDatePicker\n");
                // The short press starts the picker at the pager's current date; the long press
                // starts it at today.
                Calendar today = pager.getCurrentDate();
                int yearS = today.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, and the +1 here is undone by the -1 passed to the
                // dialog. For example, March gives MONTH 2, so monthS is 3 and the dialog receives
                // 2.
                int monthS = today.get(Calendar.MONTH)+1;
                int dayS = today.get(Calendar.DATE);
                DatePickerDialog pickerDialog;
                pickerDialog = new DatePickerDialog(
                        this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                Calendar start = Calendar.getInstance();
                                // onDateSet also delivers a zero-based month, which Calendar.set
                                // expects, so it is passed through unchanged.
                                start.set(year, month, day);
                                pager.setCurrentDate(start);
                            }
                        },
                        yearS, monthS - 1, dayS);
                pickerDialog.show();
				break;
			case R.id.buttonSave:
                System.out.format("[AnnualDiary] onClick:buttonSave\n");
                setCurrentEdit(null);
				break;
			case R.id.buttonSettings:
                Intent intentSettings = new Intent(this, MyPreferenceActivity.class);
                startActivity(intentSettings);
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSettings:
			// The look-back type is cycled first, so the toast shows the label for the new
			// lookBackIndex, and then the pages are redrawn with it.
			app.nextLookBackType();
            String format = getResources().getString(R.string.toast_look_back_type_chaged);
            String text = String.format(format, AnnualDiaryApplication.lookBackTypeLabels[app.lookBackIndex]);
            if (toast!=null) toast.cancel();
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			pager.getAdapter().notifyDataSetChanged();
			return true;
		case R.id.buttonNext:
            showSearchDialog(SearchDirection.Forward, getString(R.string.search_forward));
            return true;
		case R.id.buttonPrev:
            showSearchDialog(SearchDirection.Backward, getString(R.string.search_backward));
            return true;
		case R.id.buttonDatePicker:
			System.out.format("[AnnualDiary] onLongClick:buttonDatePicker\n");
			final Calendar today = Calendar.getInstance();
			int yearE = today.get(Calendar.YEAR);
			int monthE = today.get(Calendar.MONTH)+1; // 0 it's January
			int dayE = today.get(Calendar.DATE);
			DatePickerDialog pickerDialog;
			pickerDialog = new DatePickerDialog(
					this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							Calendar start = Calendar.getInstance();
							start.set(year, month, day);
							pager.setCurrentDate(start);
						}
					},
					yearE, monthE - 1, dayE);
			pickerDialog.show();
			return true;
	    }
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        if (pendingEdit != null) {
        	boolean ret = pendingEdit.handleMenuItem(item);
        	pendingEdit = null;
        	return ret;
        } else if (pendingImage != null) {
        	boolean ret = pendingImage.handleMenuItem(item);
        	pendingImage = null;
        	return ret;
        } else if (pendingDiary != null) {
        	boolean ret = pendingDiary.handleMenuItem(item);
        	pendingDiary = null;
        	return ret;
        } else {
        	return super.onContextItemSelected(item);
        }
	}

	@Override
	public void onContextMenuClosed (Menu menu) {
        MyEditText edit = pendingEdit;
        if (edit != null) {
        	pendingEdit = null;
        	edit.handleMenuItem(null);
        	menu = null;
        }
        MyImageView image = pendingImage;
        if (image != null) {
        	pendingImage = null;
        	image.handleMenuItem(null);
        	menu = null;
        }
        ADiary diary = pendingDiary;
        if (diary != null) {
        	pendingDiary = null;
        	diary.handleMenuItem(null);
        	menu = null;
        }
        if (menu != null) {
        	super.onContextMenuClosed(menu);
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		System.out.format("[AnnualDiary] onCreate::AnnualDiary\n");
		app = (AnnualDiaryApplication)this.getApplication();
		// app and instance are set before confirmInTime, which needs app, and before any view
		// exists.
		instance = this;
		confirmInTime();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_annual_diary);
        // パスワード設定時は画面キャプチャを禁止
        if (app.password.length()!=0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// FLAG_SECURE is added only when the password is non-empty and the API level is at
        	// least Honeycomb.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        //全体の背景色
        findViewById(R.id.annualDiary).setBackgroundColor(app.backgroundColor);
		contentLayout = (LinearLayout)findViewById(R.id.annualDiary);
		// The content stays invisible until confirmInTime in onStart or onResume grants access and
		// sets alpha back to 1.
		contentLayout.setAlpha(0.0f);
		pager = (MyPagerView) findViewById(R.id.viewpager);
        DiaryPagerAdapter adapter = new DiaryPagerAdapter(this);
        pager.setAdapter(adapter);
        Calendar today = Calendar.getInstance();
        // The pager opens on the current date.
        pager.setCurrentDate(today);
		findViewById(R.id.buttonPrev).setOnClickListener(this);
		findViewById(R.id.buttonPrev).setOnLongClickListener(this);
		findViewById(R.id.buttonNext).setOnClickListener(this);
		findViewById(R.id.buttonNext).setOnLongClickListener(this);
		findViewById(R.id.buttonEdit).setOnClickListener(this);
		findViewById(R.id.buttonGallery).setOnClickListener(this);
		findViewById(R.id.buttonDatePicker).setOnClickListener(this);
		findViewById(R.id.buttonDatePicker).setOnLongClickListener(this);
		findViewById(R.id.buttonSettings).setOnClickListener(this);
		findViewById(R.id.buttonSettings).setOnLongClickListener(this);
		// Admobの作成
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN"); // AdMob
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_banner);
		layout.addView(adView);
		// 広告リクエストの送信
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		System.out.format("[AnnualDiary] onDestroy::AnnualDiary\n");
		if (adView != null) {
			// The ad view is released here and is paused and resumed in onPause and onResume.
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.format("[AnnualDiary] onKeyDown keyCode=%d\n", keyCode);
		// super is skipped, so Back that ends a search doesn't also run the default Back handling.
		if (keyCode==KeyEvent.KEYCODE_BACK && pager.cancelSearch()) {
			return false;
		}
		// Keys other than Back, and a Back press that does not end a search, take the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		System.out.format("[AnnualDiary] onPause::AnnualDiary\n");
		// Hiding the content and saving the edit here mean the diary is neither visible nor
		// unsaved while the activity is paused; markActivity runs after super.
		contentLayout.setAlpha(0.0f);
		closeCurrentEdit();
		adView.pause();
		super.onPause();
		app.markActivity();
	}

	@Override
	protected void onRestart() {
		System.out.format("[AnnualDiary] onRestart::AnnualDiary\n");
		// onRestart, onStart and onResume each repeat the access check, so returning to the
		// activity can finish it.
		confirmInTime();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.format("[AnnualDiary] onResume::AnnualDiary\n");
		confirmInTime();
		super.onResume();
		adView.resume();
	}

	@Override
	protected void onStart() {
		System.out.format("[AnnualDiary] onStart::AnnualDiary\n");
		confirmInTime();
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.format("[AnnualDiary] onStop::AnnualDiary\n");
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		System.out.format("[AnnualDiary] onUserLeaveHint::AnnualDiary\n");
		// Does the same hiding, saving and markActivity as onPause, for when the user leaves the
		// activity, for example with the Home key.
		contentLayout.setAlpha(0.0f);
		closeCurrentEdit();
		app.markActivity();
		super.onUserLeaveHint();
	}

    /**
     * Clears currentEdit only when the caller is the current editor, so an older editor cannot
     * clear a newer one. Unlike setCurrentEdit, it never calls finishEdit.
     */
    public void unsetCurrentEdit(MyEditText edit) {
        String str0 = currentEdit!=null ? currentEdit.getFileName() : "null";
        String str1 = edit!=null ? edit.getFileName() : "null";
        System.out.format("[AnnualDiary] AnnualDiary.unsetCurrentEdit() %s by %s\n", str0, str1);
        if (currentEdit == edit) {
            currentEdit = null;
        }
    }
}
