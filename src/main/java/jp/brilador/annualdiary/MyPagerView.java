/*
 * Wraps a ViewPager of diary pages and forwards URI attachment, refreshing, searching and date
 * navigation to its DiaryPagerAdapter. The adapter field is filled only by setCurrentDate, so URI
 * and refresh calls do nothing before it, and the search calls expect it to have run.
 */
package jp.brilador.annualdiary;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.Calendar;

public class MyPagerView extends ViewPager {
	protected 	DiaryPagerAdapter	diaryAdapter = null;

	public MyPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public boolean onUriReceived(Uri uri) {
        if (diaryAdapter == null) {
            return false;
        }
        return diaryAdapter.attachUri(uri);
    }

    public void refreshPages() {
        if (diaryAdapter == null) {
            return;
        }
        diaryAdapter.refreshPage();
    }
    
	public boolean cancelSearch(){
		return diaryAdapter.cancelSearch();
	}
	
	public void searchBackward(final String text){
		diaryAdapter.startBackwardSearch(text);
	}

	public void searchForward(final String text){
		diaryAdapter.startForwardSearch(text);
	}

	@Override
	public boolean  dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();                                             
		System.out.format("[AnnualDiary] PAGER VIEW GET KEY DISPATCH: %d\n", keycode);
		return	super.dispatchKeyEvent(event);
	}

    public Calendar getCurrentDate(){
        int currentPosition = this.getCurrentItem();
        // Reads the adapter directly, so this works even before setCurrentDate.
        return ((DiaryPagerAdapter)this.getAdapter()).getDateForPosition(currentPosition);
    }

    public void setCurrentDate(Calendar calendar){
        diaryAdapter = (DiaryPagerAdapter)this.getAdapter();
        // The adapter returns the page position for the given date, which becomes the current
        // item.
        int position = diaryAdapter.setBaseDate(calendar);
        this.setCurrentItem(position);
    }
}
