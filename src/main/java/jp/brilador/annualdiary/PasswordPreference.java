/*
 * Preference row that, when clicked, opens PasswordActivity and passes it this preference's key
 * and title, so the password hash is stored under this key.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class PasswordPreference	extends Preference {
	private Activity activity = null;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Requires an Activity context; any other context throws ClassCastException.
		activity = (Activity) context;
	}

	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = (Activity) context;
	}

	/**
	 * Returns the stored string, or an empty string when nothing is persisted or the stored value
	 * isn't a string.
	 */
	public String	getPersistedValue() {
		String value = "";
		try {
			if (shouldPersist()) {
				value = getPersistedString(value);
			}
		} catch(ClassCastException e) { }
		return value;
	}

	// ここでホントに処理さ行う
	@Override
	protected void	onClick() {
		Intent intent = new Intent(activity, PasswordActivity.class);
		intent.putExtra("key", getKey());
		intent.putExtra("title", getTitle());
		activity.startActivity(intent);
		super.onClick();
	}
}
