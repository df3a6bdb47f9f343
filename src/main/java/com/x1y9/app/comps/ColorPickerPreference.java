/*
 * A preference that stores a color as an int and opens ColorPickerDialog when clicked, with the
 * alpha slider and hex field turned on by XML attributes. Its row shows a preview square of the
 * current color over a checkered background, rebuilt on each bind. A color picked in the dialog
 * goes through onColorChanged, which lets the change listener veto it, persists it and refreshes
 * the row; initial values reach the same path through onSetInitialValue.
 */
package com.x1y9.app.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.beautify.R;

/**
 * A preference type that allows a user to choose a color
 *
 */
public class ColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener, ColorPickerDialog.OnColorSelectedListener {
    private int color = 0xFF000000;

    private ColorPickerDialog colorDialog;
    /**
     * Screen density; preview size, padding and checker tile are all given in dp and multiplied by
     * it.
     */
    private float density = 0;
    private boolean showAlpha = false;
    private boolean showHex = false;

    public ColorPickerPreference(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Builds a square of 31dp with a two-pixel gray frame around the current color. Only cells
     * with j at or above i are computed and each is mirrored across the diagonal. At density 3 the
     * bitmap is 93 pixels wide, and rows and columns 0, 1, 91 and 92 are gray.
     */
    private Bitmap createPreviewBitmap() {
        int width = (int)(31 * density);

        Bitmap preview = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

        int w = preview.getWidth();
        int h = preview.getHeight();
        int c = 0;

        for (int i = 0; i < w; i++) {
            for (int j = i; j < h; j++) {
                c = (i <= 1 || j <= 1 || i >= w-2 || j >= h-2) ? 0xFF888888 : color;

                preview.setPixel(i, j, c);
                if (i != j) {
                    preview.setPixel(j, i, c);
                }
            }
        }

        return preview;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a;
        density = getContext().getResources().getDisplayMetrics().density;
        setOnPreferenceClickListener(this);

        if (attrs != null) {
            // Both attributes default to false, and a preference built without XML attributes
            // keeps both off.
            a = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerPreference);
            showAlpha = a.getBoolean(R.styleable.ColorPickerPreference_alphaSlider, false);
            showHex = a.getBoolean(R.styleable.ColorPickerPreference_hexValue, false);
            a.recycle();
        }
    }

    private void attachPreviewWidget(View view) {
        if (view == null) return;

        View widgetFrameView = view.findViewById(android.R.id.widget_frame);
        if (widgetFrameView == null) return;

        widgetFrameView.setVisibility(View.VISIBLE);
        ImageView widgetView = new ImageView(getContext());
        ((LinearLayout) widgetFrameView).setPadding(
                widgetFrameView.getPaddingLeft(),
                widgetFrameView.getPaddingTop(),
                (int)(8 * density),
                widgetFrameView.getPaddingBottom());

        // Old children are removed first, so rebinding a recycled row does not stack a second
        // preview image.
        int oldWidgetCount = ((LinearLayout) widgetFrameView).getChildCount();
        if (oldWidgetCount > 0) {
            ((LinearLayout) widgetFrameView).removeViews(0, oldWidgetCount);
        }

        ((LinearLayout) widgetFrameView).addView(widgetView);
        widgetFrameView.setMinimumWidth(0);
        widgetView.setBackgroundDrawable(new CheckeredDrawable((int)(5 * density)));
        // The checkered background shows through the preview only where the chosen color is
        // translucent.
        widgetView.setImageBitmap(createPreviewBitmap());
    }

    @Override
    public void onColorChanged(int color) {
        OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        // A listener that returns false vetoes the change: nothing is persisted and the stored
        // color stays.
        if (listener == null || listener.onPreferenceChange(this, color)){
            if (shouldPersist()){
                persistInt(color);
            }
            this.color = color;
            // notifyChanged makes the row rebind, which redraws the preview with the new color.
            notifyChanged();
        }
    }

    protected void showColorDialog(Bundle state) {
        // The dialog starts from the current color and uses the preference title as its own title.
        colorDialog = new ColorPickerDialog(getContext(), this.color, getTitle().toString());
        colorDialog.setOnColorSelectedListener(this);
        if (showAlpha) colorDialog.setAlphaVisible(true);
        if (showHex) colorDialog.setHexVisible(true);
        // A saved dialog state, when given, overrides the starting color and fields before
        // showing.
        if (state != null) {
            colorDialog.onRestoreInstanceState(state);
        }
        colorDialog.show();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        attachPreviewWidget(view);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Strings starting with "#" go through toColor with a black fallback. Anything else is
        // read as a color resource, defaulting to black.
        String s = a.getString(index);
        if (s != null && s.startsWith("#")) {
            // E.g. a default of "#FF0000" in XML is parsed as text, while a color resource
            // reference goes through getColor.
            return ActivityUtils.toColor(s, 0xFF000000);
        } else {
            return a.getColor(index, 0xFF000000);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showColorDialog(null);
        // Returning false leaves the click to any other handling the Preference framework does
        // after this listener.
        return false;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            // When restoring, the persisted value is read with the current color (black unless
            // changed) as fallback.
            color = this.getPersistedInt(color);
        } else {
            // A fresh default is routed through onColorChanged, so the listener is consulted and
            // the value is persisted like a user choice.
            onColorChanged((Integer)defaultValue);
        }
    }
}
