/*
 * Builds its own layout in code: a preview panel, four labelled 0..255 sliders and a hex text
 * field, all kept in step with each other. Any slider change recomputes the color from all four
 * sliders, repaints the preview and rewrites the hex field. A valid hex entry sets all four
 * sliders, with the fromHex flag stopping those changes from writing back into the field. The
 * listener is read only when OK is pressed, so it can be set at any time before then.
 */
package com.x1y9.app.comps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.x1y9.app.util.ActivityUtils;


/**
 * Picks a color with one slider per channel, a preview and an optional "#AARRGGBB" field. The
 * alpha slider and the hex field are hidden until enabled. OK hands the color to the listener.
 */
public class ColorPickerDialog extends AlertDialog {
    public interface OnColorSelectedListener {
        void onColorChanged(int color);
    }

    private final ColorPickerPanelView preview;
    private final SeekBar alphaBar;
    private final SeekBar redBar;
    private final SeekBar greenBar;
    private final SeekBar blueBar;
    private final View alphaRow;
    private final EditText hexEdit;
    private OnColorSelectedListener listener;
    // Set while the sliders are moved from the hex field, so the field is not rewritten under the user.
    private boolean fromHex = false;

    public ColorPickerDialog(Context context, int color, String title) {
        super(context);
        // Padding and preview height are given in dp and scaled here to pixels.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);

        preview = new ColorPickerPanelView(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * density)));

        alphaBar = new SeekBar(context);
        redBar = new SeekBar(context);
        greenBar = new SeekBar(context);
        blueBar = new SeekBar(context);
        alphaRow = addRow(layout, "A", alphaBar, Color.alpha(color));
        addRow(layout, "R", redBar, Color.red(color));
        addRow(layout, "G", greenBar, Color.green(color));
        addRow(layout, "B", blueBar, Color.blue(color));
        // The row is only hidden, so its slider still holds the starting alpha that currentColor
        // reads.
        alphaRow.setVisibility(View.GONE);

        hexEdit = new EditText(context);
        hexEdit.setSingleLine(true);
        hexEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The text is set before the watcher is added, so this first value does not push anything
        // back to the sliders.
        hexEdit.setText(ActivityUtils.colorToString(color));
        hexEdit.setVisibility(View.GONE);
        hexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Integer c = parseHex(s.toString());
                if (c != null) {
                    // Each setProgress fires the slider listener, which repaints the preview with
                    // a color only partly updated; after the last call the preview shows the
                    // parsed color.
                    fromHex = true;
                    alphaBar.setProgress(Color.alpha(c));
                    redBar.setProgress(Color.red(c));
                    greenBar.setProgress(Color.green(c));
                    blueBar.setProgress(Color.blue(c));
                    fromHex = false;
                }
            }
        });
        layout.addView(hexEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The slider listeners are attached only after each starting progress is set, so the
        // preview has to be painted once here.
        preview.setColor(currentColor());
        setTitle(title);
        setView(layout);
        // The listener is looked up at click time, so one set after construction is still the one
        // called.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onColorChanged(currentColor());
            }
        });
        // No work is needed here; the dialog closes on any of its buttons.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> { });
    }

    /**
     * Adds a row of a one letter label and a 0..255 slider, and returns the row.
     */
    private View addRow(LinearLayout layout, String label, SeekBar bar, int value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(getContext());
        text.setText(label);
        row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // With a max of 255, each slider covers exactly one color channel byte.
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int c = currentColor();
                preview.setColor(c);
                // hexEdit is still null while the constructor builds these rows, because it is
                // assigned after them.
                if (!fromHex && hexEdit != null) {
                    // When the field is visible, this setText runs the watcher, which sets the
                    // sliders to the values they already hold.
                    hexEdit.setText(ActivityUtils.colorToString(c));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** The color the sliders show now; the hidden alpha slider keeps the starting alpha. */
    private int currentColor() {
        return Color.argb(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
    }

    /**
     * Reads "#RRGGBB" (opaque) or "#AARRGGBB", the "#" being optional; null when it is neither.
     */
    private static Integer parseHex(String s) {
        String hex = s.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // The regex is needed because Long.parseLong would also accept a leading sign, as in
        // "-FFFFF".
        if ((hex.length() != 6 && hex.length() != 8) || !hex.matches("[0-9a-fA-F]+")) {
            return null;
        }
        // A long is used because eight hex digits, as in "80FF0000", exceed Integer.MAX_VALUE;
        // casting to int then keeps the low 32 bits.
        long value = Long.parseLong(hex, 16);
        // For "FF0000" the value 0x00FF0000 is OR-ed with 0xFF000000 to give the opaque color
        // 0xFFFF0000.
        return (int) (hex.length() == 6 ? value | 0xFF000000L : value);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setAlphaVisible(boolean visible) {
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHexVisible(boolean visible) {
        hexEdit.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
