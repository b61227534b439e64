package jp.brilador.annualdiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends DiaryTestBase {
    @Test
    public void explore() throws Exception {
        Calendar lastYear = daysFromToday(-1, 0);
        Calendar threeYears = daysFromToday(-3, 0);
        write(lastYear, 0, "hello last year");
        write(threeYears, 3, "three years ago");
        AnnualDiary diary = startDiary();
        frames(diary, 10);
        MyPagerView pager = diary.findViewById(R.id.viewpager);
        System.out.println("PAGER item " + pager.getCurrentItem() + " children " + pager.getChildCount());
        LinearLayout list = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            LinearLayout l = pager.getChildAt(i).findViewById(R.id.diariesLinearLayout);
            System.out.println("page " + i + " diaries " + l.getChildCount() + " sv h " + ((android.view.View) l.getParent()).getHeight() + " l h " + l.getHeight() + " pager h " + pager.getHeight() + " decor " + diary.getWindow().getDecorView().getHeight() + " alpha " + diary.findViewById(R.id.annualDiary).getAlpha());
            for (int j = 0; j < l.getChildCount(); j++) {
                ADiary d = (ADiary) l.getChildAt(j);
                System.out.println("  " + ((TextView) d.findViewById(R.id.title)).getText() + " entries " + d.getChildNum());
            }
        }
        System.out.println("TOUCHMODE " + pager.isInTouchMode() + " focus " + diary.getCurrentFocus());
        diary.findViewById(R.id.buttonNext).performClick();
        frames(diary, 3);
        System.out.println("PAGER item after next " + pager.getCurrentItem());
    }
}
