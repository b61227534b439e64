/*
 * Lets the user type a colour as hex and saves it to the default shared preferences under the key
 * it was started with. onCreate fills the title, swatch and hex field from the intent extras. The
 * OK listener then parses the field, writes the int and finishes. A bad entry only shows a toast
 * and leaves the screen open.
 */
package org.tallelin.util.colorpicker.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.brilador.annualdiary.R;

/**
 * Picks the colour of a ColorPickerPreference. It is started with the extras "color" (int), "key"
 * and "title"; OK stores the colour typed as "#AARRGGBB" or "RRGGBB" as an int under the key.
 */
public class TallelinColorPicker extends Activity {
  private EditText hexField;
  private String key;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.color_picker);
    Intent intent = getIntent();
    key = intent.getStringExtra("key");
    int color = intent.getIntExtra("color", Color.BLACK);
    CharSequence title = intent.getCharSequenceExtra("title");
    setTitle(title);
    ((TextView) findViewById(R.id.color_title)).setText(title);
    findViewById(R.id.color_swatch).setBackgroundColor(color);
    hexField = (EditText) findViewById(R.id.color_hex);
    // Shows all eight hex digits including alpha, so the default Color.BLACK appears as #ff000000.
    hexField.setText(String.format("#%08x", color));

    findViewById(R.id.color_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Spaces around the text and every '#' are dropped, so "#336699" and " 336699" both reach
        // the parser as "336699".
        String hex = hexField.getText().toString().trim().replace("#", "");
        int newColor;
        try {
          // Only six or eight digits pass. A wrong length goes to the same catch as bad digits, so
          // both show the same toast.
          if (hex.length() != 6 && hex.length() != 8)
            throw new NumberFormatException(hex);
          newColor = ColorPickerPreference.parseColor(hex);
        } catch (NumberFormatException e) {
          Toast.makeText(TallelinColorPicker.this, R.string.toast_color_not_parsed, Toast.LENGTH_LONG).show();
          return;
        }
        // commit writes before finish, so the key already holds the new value when the screen
        // closes.
        PreferenceManager.getDefaultSharedPreferences(TallelinColorPicker.this).edit()
            .putInt(key, newColor).commit();
        finish();
      }
    });
    findViewById(R.id.color_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }
}
