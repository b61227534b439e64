/*
 * Settings entry that opens AboutActivity when tapped, then lets the base Preference handle the
 * click.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class AboutPreference extends Preference {
    private Activity activity;

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is cast to Activity, so this preference must be inflated from an activity's
        // context; any other context throws ClassCastException.
        activity = (Activity) context;
    }

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (Activity) context;
    }

    @Override
    protected void onClick() {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
        super.onClick();
    }
}
