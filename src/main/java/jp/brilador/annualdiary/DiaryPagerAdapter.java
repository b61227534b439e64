/*
 * Serves a pager of 1000 diary pages, each showing one day counted from a base date, with position
 * 500 showing the base date itself. Each page is inflated from a layout, and its scroll view is
 * set up with the date for that position. setPrimaryItem remembers the scroll view of the page on
 * screen, and the URI, refresh and search methods pass their calls to it. setBaseDate must run
 * before any page is built, because getDateForPosition reads baseDate.
 */
package jp.brilador.annualdiary;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DiaryPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater = null;
    protected MyScrollView scrollView = null;
    private Calendar baseDate;

    public DiaryPagerAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is fixed, so with the base at 500 the pager reaches 500 days back and 499 days
        // forward.
        return 1000;
    }

    @Override
    public int getItemPosition(Object object) {
        // 更新時は常にページを作り直す
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        System.out.format("[AnnualDiary] MyPagerAdapter.instantiateItem pos=%d\n", position);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.viewpage, null);
        container.addView(view);
        ((MyScrollView) view.findViewById(R.id.scrollView)).setup(getDateForPosition(position));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Tracks the page currently on screen; it stays null until the pager first picks a primary
        // item.
        scrollView = (MyScrollView) ((LinearLayout) object).findViewById(R.id.scrollView);
        super.setPrimaryItem(container, position, object);
    }

    /**
     表示中のページにURIを渡す
     */
    public boolean attachUri(Uri uri) {
        if (scrollView == null) return false;
        return scrollView.attachUri(uri);
    }

    /** ページを再表示
     */
    public void refreshPage() {
        if (scrollView == null) return;
        scrollView.refreshTopDiary();
    }

    /**
     指定位置の日付を返す（位置500が基準日）
     */
    public Calendar getDateForPosition(int position) {
        // The calendar is lenient by default, so a day outside the month rolls over. For example,
        // a base of 2 March at position 498 gives day 0, which becomes the last day of February;
        // time-of-day fields keep the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(baseDate.get(Calendar.YEAR), baseDate.get(Calendar.MONTH),
                baseDate.get(Calendar.DAY_OF_MONTH) + position - 500);
        return calendar;
    }

    /**
     * Unlike attachUri and refreshPage, this and the search starters do not check scrollView for null.
     */
    public boolean cancelSearch() {
        return scrollView.cancelSearch();
    }

    /**
     外部から本文を指定して検索を開始する
     */
    public void startBackwardSearch(String text) {
        scrollView.startBackwardSearch(text);
    }

    public void startForwardSearch(String text) {
        scrollView.startForwardSearch(text);
    }

    /**
     基準日を設定し、基準日のページ位置を返す
     @param d 日付
     */
    public int setBaseDate(Calendar d) {
        baseDate = d;
        // Forces a rebuild of every page, because getItemPosition always answers POSITION_NONE.
        notifyDataSetChanged();
        return 500;
    }
}
