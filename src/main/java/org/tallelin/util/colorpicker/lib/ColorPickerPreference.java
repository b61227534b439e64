/*
 * A preference that stores a colour as a persisted int, shows it as the background of a swatch in
 * its widget layout, and opens TallelinColorPicker on click with the current colour, key and
 * title. The default colour comes from android:defaultValue, either a "#" literal or an integer
 * resource reference, and is black when the attribute is empty or unusable.
 */
package org.tallelin.util.colorpicker.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.brilador.annualdiary.R;

public class ColorPickerPreference extends Preference {
  private Activity activity;
  
  private int defaultColor = Color.BLACK;
  LinearLayout layout = null;

  public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (getWidgetLayoutResource() != R.layout.prefcolorview)
      setWidgetLayoutResource(R.layout.prefcolorview);
    readDefaultValue(context, attrs);
  }

  public ColorPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (getWidgetLayoutResource() != R.layout.prefcolorview)
      setWidgetLayoutResource(R.layout.prefcolorview);
    readDefaultValue(context, attrs);
    // Only this constructor stores the activity, and the context must be an Activity or the cast
    // throws.
    activity = (Activity)context;
  }

  /**
   * Accepts AARRGGBB or RRGGBB hex, with or without "#"; six digits are made opaque, so "#336699"
   * gives alpha 255 and red, green and blue 0x33, 0x66, 0x99. Non-hex digits throw
   * NumberFormatException.
   */
  public static int parseColor(String colorString) {
    if (colorString.startsWith("#"))
      colorString = colorString.replace("#", "");
    int alpha = -1;
    int red = -1;
    int green = -1;
    int blue = -1;
    if (colorString.length() == 8) {
      alpha = Integer.parseInt(colorString.substring(0, 2), 16);
      red = Integer.parseInt(colorString.substring(2, 4), 16);
      green = Integer.parseInt(colorString.substring(4, 6), 16);
      blue = Integer.parseInt(colorString.substring(6, 8), 16);
    } else if (colorString.length() == 6) {
      alpha = 255;
      red = Integer.parseInt(colorString.substring(0, 2), 16);
      green = Integer.parseInt(colorString.substring(2, 4), 16);
      blue = Integer.parseInt(colorString.substring(4, 6), 16);
    }
    return Color.argb(alpha, red, green, blue);
  }

  private void readDefaultValue(Context context, AttributeSet attrs) {
    if (attrs != null) {
      String colorString = attrs.getAttributeValue(
          "http://schemas.android.com/apk/res/android", "defaultValue");
      if ((colorString != null) && (!colorString.isEmpty())) {
        if (colorString.startsWith("#")) {
          try {
            defaultColor = parseColor(colorString);
          } catch (NumberFormatException e) {
            defaultColor = Color.BLACK;
          }
        } else {
          // A value without "#" is treated as a resource reference; id 0 means none, and the
          // default stays black.
          int id = attrs.getAttributeResourceValue(
              "http://schemas.android.com/apk/res/android", "defaultValue", 0);
          if (id != 0)
            defaultColor = context.getResources().getInteger(id);
        }
      } else {
        defaultColor = Color.BLACK;
      }
    }
  }
  public int getColor() {
    int value;
    try {
      // When the preference does not persist, 0 is returned instead of the default; a stored value
      // that is not an int falls back to the default.
      value = shouldPersist() ? getPersistedInt(defaultColor) : 0;
    } catch (ClassCastException e) {
      value = defaultColor;
    }
    return value;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    System.out.format("[AnnualDiary] ColorPickerPreference.onBindView()\n");
    layout = (LinearLayout) view.findViewById(R.id.prefcolorlayout);
    // The swatch is repainted from the stored colour on each bind, so it picks up a changed value
    // when the list redraws.
    layout.setBackgroundColor(getColor());
  }

  @Override
  protected void onClick() {
    Intent intent = new Intent(activity, TallelinColorPicker.class);
    intent.putExtra("color", getColor());
    intent.putExtra("key", getKey());
    intent.putExtra("title", getTitle());
    activity.startActivity(intent);
    super.onClick();
  }
}
