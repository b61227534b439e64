/*
 * Keeps the settings screen's summaries in step with the stored preferences, and keeps the lock
 * time consistent with whether a password is set. resetSummaries walks the top-level preferences
 * in screen order and fills each summary according to its preference type. It runs on every resume
 * and on every preference change. The change listener is registered after the first pass in
 * onResume and removed in onDestroy, and each change also refreshes the main diary view.
 */
package jp.brilador.annualdiary;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.tallelin.util.colorpicker.lib.ColorPickerPreference;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public void resetSummaries() {
        // pswd is filled only when the loop reaches the PasswordPreference, so lock_time sees the
        // password only if that preference comes earlier on the screen; otherwise lock_time is
        // treated as having no password.
        String pswd = "";
        int count;
        SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        count = preferenceScreen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            System.out.format("[AnnualDiary] resetSummary(i=%d)::MyPreferenceFragment\n", i);
            Preference preference = preferenceScreen.getPreference(i);
            String key = preference.getKey();
            if (key.equals("lock_time")) {
                if (pswd.length() == 0) {
                    // With no password the lock time is meaningless, so it is disabled and
                    // cleared; while the listener is registered, this write can call
                    // resetSummaries again.
                    preference.setEnabled(false);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(key, "");
                    editor.commit();
                } else {
                    preference.setEnabled(true);
                    String value = sharedPref.getString(key, "");
                    if (value.length() == 0) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // A password with no lock time yet gets "0" as its starting value.
                        editor.putString(key, "0");
                        editor.commit();
                    }
                }
            }
            String summary = "";
            if (preference instanceof EditTextPreference) {
                System.out.format("[AnnualDiary] EditTextPreference\n");
                summary = sharedPref.getString(key, "");
            } else if (preference instanceof ColorPickerPreference) {
                System.out.format("[AnnualDiary] ColorPickerPreference\n");
                int color = ((ColorPickerPreference) preference).getColor();
                // Alpha is dropped from the summary, so 0xFF336699 is shown as "#336699".
                summary = String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
            } else if (preference instanceof ListPreference) {
                String value = sharedPref.getString(key, "");
                System.out.format("[AnnualDiary] ListPreference key=%s, value=%s\n", key, value);
                int idx = 0;
                // Every ListPreference is read against the look-back type values; a stored value
                // that matches none of them, such as an empty one, falls back to index 0.
                for (idx = 0; idx < AnnualDiaryApplication.lookBackTypeValues.length; idx++)
                    if (value.equals(AnnualDiaryApplication.lookBackTypeValues[idx]))
                        break;
                if (idx >= AnnualDiaryApplication.lookBackTypeValues.length)
                    idx = 0;
                System.out.format("[AnnualDiary] ListPreference idx=%d\n", idx);
                // Without loaded labels, the summary is left as it was.
                if (AnnualDiaryApplication.lookBackTypeLabels == null)
                    continue;
                if (idx < 0 || idx >= AnnualDiaryApplication.lookBackTypeLabels.length)
                    idx = 0;
                summary = AnnualDiaryApplication.lookBackTypeLabels[idx];
            } else if (preference instanceof PasswordPreference) {
                // The password gets no summary; only its persisted value is kept, for the
                // lock_time check.
                pswd = ((PasswordPreference) preference).getPersistedValue();
                continue;
            } else if (preference instanceof FolderSelectPreference) {
                System.out.format("[AnnualDiary] FolderSelectPreference\n");
                // When no folder has been chosen, the application's data folder path is shown.
                summary = sharedPref.getString(key, AnnualDiaryApplication.instance.getDataFolder().getAbsolutePath());
            }
            else {
                continue;
            }
            preference.setSummary(summary);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.format("[AnnualDiary] onCreate::MyPreferenceFragment\n");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }

    @Override
    public void onPause() {
        System.out.format("[AnnualDiary] onPause::MyPreferenceFragment\n");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Released here, not in onPause: the password and colour screens change preferences while
        // this one is paused, and only this listener reloads them.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        System.out.format("[AnnualDiary] onResume::MyPreferenceFragment\n");
        super.onResume();
        resetSummaries();
        // Registering after the first resetSummaries keeps that pass's own writes from calling
        // back into it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        System.out.format("[AnnualDiary] onSharedPreferenceChanged(%s)::MyPreferenceFragment\n", key);
        resetSummaries();
        // Relies on the static AnnualDiary instance so that the main screen redraws with the new
        // settings.
        AnnualDiary.instance.refreshView();
    }

    @Override
    public void onStart() {
        System.out.format("[AnnualDiary] onStart::MyPreferenceFragment\n");
        super.onStart();
    }
}
