/*
 * Edits one entry of the list stored under the "source" extra, chosen by the 1-based "id" extra.
 * onCreate loads the whole list, and currentShortcut is changed in place. After an edit, the whole
 * list is saved with App.saveEntries and usually re-rendered by refreshPreviews, which updates the
 * preview label and icon and the preference summaries. Action, action parameters, icon and UI
 * parameters are edited in other activities under request codes 1, 3, 2 and 4, and their results
 * arrive in onActivityResult. Label and continuous arrive through onPreferenceChange, and tint
 * through an inline dialog. The source decides what is shown. Tint is hidden for quick_tiles. UI
 * parameters and the copy menu item appear only for popup_panel. Continuous is hidden for
 * home_icon and home_menu.
 */
package com.x1y9.app;

import com.x1y9.action.Action;
import com.x1y9.action.TileEntry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.x1y9.app.comps.ColorPickerDialog;
import com.x1y9.app.comps.MultiChoiceDialog;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.util.List;
import java.util.Map;

public class ShortcutEditActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
  private TextView labelView;
  private ImageView iconView;
  private Preference actionPref, actionParaPref;
  private Preference labelPref;
  private Preference iconPref, iconTintPref;
  private Preference uiParaPref;
  private SwitchPreference continuousPref;

  private String source;

  /**
   * The whole list is saved on every change, so currentShortcut must be an element of this list
   * for its edits to persist.
   */
  private List<TileEntry> shortcuts = null;

  private TileEntry currentShortcut = null;

  /**
   * Builds a round swatch size by size pixels, with an integer margin of size / 3 on every side;
   * for example, 120 px gives a 40 px margin. It returns the button so the caller can attach its
   * click listener.
   */
  private Button createTintButton(ViewGroup container, int color, int size) {
    Button button = new Button(this);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
    int margin = size / 3;
    layoutParams.setMargins(margin, margin, margin, margin);
    button.setBackground(ActivityUtils.createShape(GradientDrawable.OVAL, color, 0, 1, Color.parseColor("#333333")));
    container.addView(button, layoutParams);
    return button;
  }

  /**
   * The preview row is horizontal for a horizontal popup_panel entry and for home_menu, and
   * vertical otherwise.
   */
  private void refreshPreviews() {
    // Action.create yields null while no action is set, and each summary below has a fallback for
    // that case.
    Action action = Action.create(currentShortcut.toMap());

    ((LinearLayout)findViewById(R.id.shortcut_preview)).setOrientation(
        ("popup_panel".equals(source) && currentShortcut.isHorizontal()) || ObjectUtils.isOneOf(source, "home_menu") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL
    );

    labelView.setText(currentShortcut.getDisplayLabel(source));
    // Single-line unless a defined action reports itself multi-line.
    labelView.setSingleLine(action == null || !action.isMultiLine());

    iconView.setImageDrawable(currentShortcut.getIcon(source));

    actionPref.setSummary(action == null ? getString(R.string.undefined) : action.getLabel());

    // The tip is given the number of entries in the action's "para" definition.
    actionParaPref.setSummary(action == null ? "" : getString(R.string.shortcut_action_para_tip, ObjectUtils.asList(action.getData().get("para")).size()));

    labelPref.setSummary(currentShortcut.getLabel());
    ((EditTextPreference)labelPref).setText(currentShortcut.getLabel());

    String iconType = currentShortcut.getIconType();
    // The summary comes from the string resource named "icon_type_" plus the type, so type "svg"
    // reads "icon_type_svg".
    iconPref.setSummary(ObjectUtils.isEmpty(iconType) ? "" : App.getStringByName("icon_type_" + iconType));

    String tint = currentShortcut.getTint();
    iconTintPref.setSummary(ObjectUtils.isEmpty(tint) ? getString(R.string.tint_none) : tint);

    uiParaPref.setSummary(ObjectUtils.isEmpty(iconType) ? "" : App.getStringRes(R.string.shortcut_ui_para_tip));

    continuousPref.setChecked(currentShortcut.isContinuous());

    // Only a defined action is applied, after all summaries have been set.
    if (action != null) {
      action.apply(this);
    }
  }

  /**
   * An empty tint, passed by the "tint none" button, clears the tint. Every swatch and the colour
   * picker also come through here, so each choice is saved at once.
   */
  private void applyIcon(String tint) {
    currentShortcut.setTint(tint);

    App.saveEntries(source, shortcuts);

    refreshPreviews();
  }

  /**
   * Second step of copying. It lists every entry, including the one being edited, with no boxes
   * ticked. checkedDst is the array handed to the dialog and read by copySettings on confirm.
   */
  private void showCopyDialog(String[] classNames, boolean[] checked) {
    String[] labels = new String[shortcuts.size()];
    for (int i = 0; i < shortcuts.size(); i++) {
      labels[i] = shortcuts.get(i).getLabel();
    }
    final boolean[] checkedDst = new boolean[shortcuts.size()];

    new MultiChoiceDialog(
        this, App.getStringRes(R.string.copy_setting_tip),
        labels, checkedDst,
        (dialog, which) -> copySettings(classNames, checked, checkedDst)
    ).open();
  }

  /**
   * Copies the current entry's value for each ticked UI-parameter class into each ticked target
   * entry. For example, checked {true, false} with checkedDst {false, true, true} copies class 0
   * into entries 1 and 2. With nothing ticked on either side, nothing is saved and the "none"
   * toast appears.
   */
  private void copySettings(String[] classNames, boolean[] checked, boolean[] checkedDst) {
    boolean write = false;

    for (int i = 0; i < checked.length; i++) {
      if (checked[i]) {
        for (int s = 0; s < shortcuts.size(); s++) {
          if (checkedDst[s]) {
            shortcuts.get(s).putUiPara(classNames[i], currentShortcut.getUiPara().get(classNames[i]));
            write = true;
          }
        }
      }
    }

    if (write) {
      App.saveEntries(source, shortcuts);
    }

    ActivityUtils.showToast(this, write ? R.string.copy_setting_finish : R.string.copy_setting_none);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results change and save nothing.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 1) {
        // Request 1 comes from SelectActionActivity. If the meta does not resolve to an action,
        // the action is left unchanged, but the list is still saved below.
        Action newAction = Action.resolve(ActivityUtils.parseJson(data.getStringExtra("meta")));
        if (newAction != null) {
          currentShortcut.setAction(newAction, ActivityUtils.parseJson(data.getStringExtra("value")), false);
        }
      } else if (requestCode == 3) {
        currentShortcut.setActionPara(ActivityUtils.parseJson(data.getStringExtra("value")));
      } else if (requestCode == 2) {
        // Request 2 comes from SelectSvgIconActivity, whose value is the icon map with type "svg"
        // and the SVG text.
        currentShortcut.setIcon(ActivityUtils.parseJson(data.getStringExtra("value")));
      } else if (requestCode == 4) {
        currentShortcut.setUiPara(ActivityUtils.parseJson(data.getStringExtra("value")));
      }

      // Saved for every OK result, even when nothing changed.
      App.saveEntries(source, shortcuts);
      refreshPreviews();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.shortcut_edit);
    ActivityUtils.setupActivity(this, true, -1, R.layout.activity_shortcut_edit);

    source = ActivityUtils.getExtra(this, "source");
    // id is 1-based. An id of zero or less, or an empty source, ends the activity before any field
    // is set, and the return keeps the rest of onCreate from running.
    int id = NumberUtils.toInt(ActivityUtils.getExtra(this, "id"));
    if (id <= 0 || ObjectUtils.isEmpty(source)) {
      Toast.makeText(App.getAppContext(), R.string.para_meta_error, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // For example, source "popup_panel" and id 3 give the string resource named popup_panel
    // followed by "#3".
    setTitle(App.getStringByName(source) + "#" + id);

    PreferenceCategory rootPref = (PreferenceCategory)findPreference("root");

    shortcuts = App.loadEntries(source, id);
    // Assumes loadEntries returns at least id entries for this source.
    currentShortcut = shortcuts.get(id - 1);

    labelView = findViewById(R.id.shortcut_label);
    iconView = findViewById(R.id.shortcut_icon);

    actionPref = findPreference("shortcut_action");
    actionPref.setOnPreferenceClickListener(this);

    actionParaPref = findPreference("shortcut_action_para");
    actionParaPref.setOnPreferenceClickListener(this);

    labelPref = findPreference("shortcut_label");
    labelPref.setOnPreferenceChangeListener(this);

    iconPref = findPreference("shortcut_icon");
    iconPref.setOnPreferenceClickListener(this);

    iconTintPref = findPreference("shortcut_icon_tint");
    // source is known to be non-empty here because of the check above.
    if (source.equals("quick_tiles")) {
      rootPref.removePreference(iconTintPref);
    } else {
      iconTintPref.setOnPreferenceClickListener(this);
    }

    uiParaPref = findPreference("shortcut_ui_para");
    if (source.equals("popup_panel")) {
      uiParaPref.setOnPreferenceClickListener(this);
    } else {
      rootPref.removePreference(uiParaPref);
    }

    continuousPref = (SwitchPreference) findPreference("shortcut_continuous");
    if (ObjectUtils.isOneOf(source, "home_icon", "home_menu")) {
      rootPref.removePreference(continuousPref);
    } else {
      continuousPref.setOnPreferenceChangeListener(this);
    }

    refreshPreviews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.shortcut, menu);

    // The copy item exists only where the UI-parameter preference is kept, that is, for
    // popup_panel.
    if (!"popup_panel".equals(source)) {
      menu.removeItem(R.id.shortcut_copy);
    }

    return true;
  }

  @Override
  public boolean onNavigateUp() {
    finish();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.shortcut_copy) {
      // Each UI-parameter map supplies a "label" to show and a "name" that keys the entry's
      // UI-parameter map.
      List<Map<String, Object>> uiParas = App.getUiParas(Action.create(currentShortcut.toMap()));
      String[] labels = new String[uiParas.size()];
      String[] classNames = new String[uiParas.size()];

      for (int i = 0; i < uiParas.size(); i++) {
        labels[i] = ObjectUtils.asText(uiParas.get(i).get("label"));
        classNames[i] = ObjectUtils.asText(uiParas.get(i).get("name"));
      }

      // The dialog records each toggle in this array, which the OK handler passes on to
      // showCopyDialog.
      final boolean[] checked = new boolean[uiParas.size()];

      new AlertDialog.Builder(this)
          .setTitle(R.string.copy_setting_tip)
          .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {})
          .setPositiveButton(android.R.string.ok, (dialog, which) -> showCopyDialog(classNames, checked))
          .setNegativeButton(android.R.string.cancel, null)
          .show();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Returning true lets the preference keep the new value. A change to continuous is saved
    // without refreshing the previews.
    String key = preference.getKey();
    if ("shortcut_label".equals(key)) {
      currentShortcut.setLabel(ObjectUtils.asText(newValue));
      App.saveEntries(source, shortcuts);
      refreshPreviews();
      return true;
    } else if ("shortcut_continuous".equals(key)) {
      currentShortcut.setContinuous(NumberUtils.toBoolean(newValue));
      App.saveEntries(source, shortcuts);
      return true;
    }

    // Any other key rejects the change.
    return false;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    String key = preference.getKey();
    if ("shortcut_action".equals(key)) {
      // Choosing an action needs no existing action. Every other key first requires one and shows
      // a toast otherwise.
      startActivityForResult(ActivityUtils.createIntent(this, SelectActionActivity.class, 0, "source", source), 1);
    } else {
      Action action = Action.create(currentShortcut.toMap());
      if (action == null) {
        ActivityUtils.showToast(this, R.string.select_action_first);
      } else if ("shortcut_action_para".equals(key)) {
        // Request 3 sends the action's "para" definition as meta and the entry's current
        // parameters as value. It also sends the entry's label, or "undefined", as source.
        startActivityForResult(ActivityUtils.createIntent(
            this, ParaEditActivity.class,
            0,
            "meta", ActivityUtils.toJson(action.getData().get("para"), ""), "value", ActivityUtils.toJson(currentShortcut.getActionPara(), ""),
            "source", ObjectUtils.firstNotEmpty(currentShortcut.getLabel(), getString(R.string.undefined))), 3);
      } else if ("shortcut_icon".equals(key)) {
        // The icon picker gets this screen's source, which SelectSvgIconActivity uses as the name
        // of its icon list file.
        startActivityForResult(ActivityUtils.createIntent(this, SelectSvgIconActivity.class, 0, "source", source), 2);
      } else if ("shortcut_icon_tint".equals(key)) {
        // Two rows of four colour swatches. Tapping a swatch applies and saves the tint at once;
        // the dialog is not dismissed by that tap.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(this);
        LinearLayout row2 = new LinearLayout(this);
        layout.addView(row);
        layout.addView(row2);

        int buttonSize = ActivityUtils.dpToPx(this, 40.0F);
        int[] buttonColors = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int c: buttonColors) {
          createTintButton(row, c, buttonSize).setOnClickListener(v -> {
            applyIcon(ActivityUtils.colorToString(c));
          });
        }

        buttonColors = new int[]{Color.MAGENTA, Color.CYAN, Color.BLACK, Color.WHITE};
        for (int c: buttonColors) {
          createTintButton(row2, c, buttonSize).setOnClickListener(v -> {
            applyIcon(ActivityUtils.colorToString(c));
          });
        }

        new AlertDialog.Builder(this)
            .setTitle("")
            .setView(layout)
            .setPositiveButton(R.string.tint_other, (dialog, which) -> {
              Map<String, Object> para = currentShortcut.getIconPara();
              // The picker starts from the current "tint" in the icon parameters, or white when it
              // has none.
              ColorPickerDialog cpd = new ColorPickerDialog(this, ActivityUtils.toColor(para.get("tint"), Color.WHITE), App.getStringRes(R.string.tint));
              cpd.setOnColorSelectedListener(newColor -> applyIcon(ActivityUtils.colorToString(newColor)));
              cpd.setAlphaVisible(true);
              cpd.show();
            })
            .setNegativeButton(R.string.tint_none, (dialog, which) -> applyIcon(""))
            .show();
      } else if ("shortcut_ui_para".equals(key)) {
        // Request 4 sends the UI-parameter definitions for the current action as meta and the
        // entry's current UI parameters as value.
        startActivityForResult(ActivityUtils.createIntent(
            this, ParaEditActivity.class,
            0,
            "meta", ActivityUtils.toJson(App.getUiParas(action), ""), "value", ActivityUtils.toJson(currentShortcut.getUiPara(), ""),
            "source", ObjectUtils.firstNotEmpty(currentShortcut.getLabel(), getString(R.string.undefined))), 4);
      }
    }
    // Every key returns false, so the preference's own click handling still runs.
    return false;
  }
}
