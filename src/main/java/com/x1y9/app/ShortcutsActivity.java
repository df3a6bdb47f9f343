/*
 * Lets the user manage one list of shortcut entries, chosen by the "source" extra (popup panel,
 * quick tiles, home menu or home icons), shown in a swipe-to-delete list. Each entry is a map that
 * Action.create turns into a runnable action, and the list is saved through App.saveList after
 * every change and reloaded from App.loadList on create and resume. New entries come back from
 * SelectActionActivity through onActivityResult, clicks open ShortcutEditActivity, and drag and
 * drop reorders only the home menu and popup panel lists. isShortcutSupported must run first,
 * because it both gates the whole screen and sets the ShortcutManager that the add limit for the
 * home menu reads.
 */
package com.x1y9.app;

import com.x1y9.action.Action;
import com.x1y9.action.TileEntry;
import lib.views.swipe.RowMenu;
import lib.views.swipe.RowMenuItem;
import lib.views.swipe.MenuListView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list behind the adapter is the shortcuts field itself, so every edit below changes that list
 * in place and then notifies the adapter.
 */
public class ShortcutsActivity extends Activity implements AdapterView.OnItemClickListener, MenuListView.OnMenuItemClickListener, MenuListView.OnDragDropListener {
    private List<Map<String, Object>> shortcuts = new ArrayList<Map<String, Object>>();
    private Map<String, Object> currentShortcut;
    private SimpleAdapter adapter;
    private String source;
    private ShortcutManager shortcutManager;
    private int verticalPadding;
    private int indentPadding;

    /**
     * Runs the entries in list order, skipping maps that give no Action, and stops at the first
     * action whose apply returns false, so later entries are not applied.
     */
    private void applyShortcuts() {
        for (Map<String, Object> s : shortcuts) {
            Action action = Action.create(s);
            if (action != null && !action.apply(this)) break;
        }
    }

    /**
     * Besides answering, this stores the ShortcutManager on API 25 and later; the add limit for
     * "home_menu" reads it, so it must run before the options menu is used. "popup_panel" is
     * accepted on every API level; any unknown source returns false.
     */
    private boolean isShortcutSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager = getSystemService(ShortcutManager.class);
        }

        if ("popup_panel".equals(source)) {
            return true;
        } else if ("quick_tiles".equals(source) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // quick tile
            return true;
        } else if ("home_menu".equals(source) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && shortcutManager != null) {
            // dynamic shortcut
            return true;
        } else if ("home_icon".equals(source) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
            // icon shortcut
            return true;
        }
        return false;
    }

    @Override
    public int onMenuItemClick(View view, int position, int itemIndex, int buttonIndex) {
        // Item 0 is the only row-menu button, the red delete button built in onCreate.
        if (itemIndex == 0) {
            // Home icons and quick tiles may only lose their last entry. With 3 entries, deleting
            // position 2 goes ahead, while position 0 or 1 only shows the delete_from_end toast.
            if (position != shortcuts.size() - 1 && ObjectUtils.isOneOf(source, "home_icon", "quick_tiles")) {
                ActivityUtils.showToast(this, R.string.delete_from_end);
            } else {
                shortcuts.remove(position);
                App.saveList(source, shortcuts);
                adapter.notifyDataSetChanged();
                if (ObjectUtils.isOneOf(source, "home_icon", "quick_tiles")) {
                    // The tip string is looked up by name, e.g. "quick_tiles_delete_tip".
                    Toast.makeText(App.getAppContext(), App.getStringByName(source + "_delete_tip"), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return 0;
    }

    @Override
    public void onDragStart(int position) {
        // Keeps the dragged map so onDrop can put it into its final slot.
        currentShortcut = shortcuts.get(position);
    }

    @Override
    public void onDragMove(int from, int to) {
        // Each move removes and reinserts the map, so the list order follows the drag step by
        // step; nothing is saved until the drop.
        Map<String, Object> item = shortcuts.remove(from);
        shortcuts.add(to, item);
    }

    @Override
    public void onDrop(int position) {
        // The order is saved only on drop.
        shortcuts.set(position, currentShortcut);
        App.saveList(source, shortcuts);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the SelectActionActivity started from the add menu item; its "meta" extra
        // picks the action and "value" holds its settings.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // get action
            Action action = Action.resolve(ActivityUtils.parseJson(data.getStringExtra("meta")));
            if (action != null) {
                TileEntry te = TileEntry.create();
                te.setAction(action, ActivityUtils.parseJson(data.getStringExtra("value")), true);
                // The new entry is appended at the end, saved, shown, and applied at once.
                shortcuts.add(te.toMap());
                App.saveList(source, shortcuts);
                adapter.notifyDataSetChanged();

                action.apply(this);
            }
        } else if (requestCode == 8) {
            // apply the shortcuts again
            applyShortcuts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, -1, -1);
        source = ActivityUtils.getExtra(this, "source");
        setTitle(App.getStringByName(source));

        verticalPadding = ActivityUtils.dpToPx(this, 10.0F);
        indentPadding = ActivityUtils.dpToPx(this, 50.0F);

        // When the source is unsupported no adapter is created, which is why onResume checks
        // adapter for null.
        if (isShortcutSupported()) {
            // The field is replaced before the adapter is built, so the adapter wraps the loaded
            // list.
            shortcuts = App.loadList(source, 0);
            adapter = new SimpleAdapter(this,
                    shortcuts,
                    R.layout.list_simple,
                    new String[] { "icon" },
                    new int[] { R.id.list_icon }) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // An item counts as inside a group when an earlier group action spans it. With
                    // a group at index 1 of 2 rows and 2 columns, i jumps to 5, so positions 2 to
                    // 5 are indented; the jump also skips the spanned items, so nothing inside a
                    // group is checked as a group itself.
                    Map<String, Object> shortcut = shortcuts.get(position);
                    boolean indent = false;
                    // items that fall inside a preceding group are indented
                    for (int i=0; i<position; i++) {
                        TileEntry te = new TileEntry(shortcuts.get(i));
                        Action action = Action.create(shortcuts.get(i));
                        if (action != null) {
                            if (action.isGroup()) {
                                i += te.getRows() * te.getColumns();
                                if (i >= position) {
                                    indent = true;
                                    break;
                                }
                            }
                        }
                    }
                    // indent the item
                    v.setPadding(indent ? indentPadding : 0, verticalPadding, 0, verticalPadding);

                    // caption
                    String title = ObjectUtils.asString(ObjectUtils.getValue(shortcut, "label"), "");

                    TextView t = v.findViewById(R.id.list_title);
                    t.setText(title);

                    // message
                    title = ObjectUtils.asString(ObjectUtils.getValue(shortcut, "action", "label"),
                                                 getString(R.string.undefined));
                    t = v.findViewById(R.id.list_summary);
                    t.setText(title);
                    return v;
                }
            };

            Action.bindIcons(adapter, R.id.list_icon);
            MenuListView lv = new MenuListView(this);

            // setup menu
            final RowMenu menu = new RowMenu(true, 0);
            RowMenuItem.Builder builder = new RowMenuItem.Builder();
            builder.setWidth(ActivityUtils.dpToPx(this, 50.0F));
            builder.setColor(0xffff0000);
            builder.setTitle(this.getString(R.string.delete));
            menu.addItem(builder.build());
            lv.setMenu(menu);
            lv.setDivider(new ColorDrawable(Color.LTGRAY));
            lv.setDividerHeight(1);
            lv.setAdapter(adapter);

            // register menu item clicked listener
            lv.setOnMenuItemClickListener(this);

            lv.setOnItemClickListener(this);

            // Reordering is offered only for home_menu and popup_panel, the two sources whose
            // deletes are not limited to the last entry.
            if (ObjectUtils.isOneOf(source, "home_menu", "popup_panel")) {
                lv.setOnDragDropListener(this);
            }

            setContentView(lv);

            // An empty list opens the help for that source; otherwise every saved entry is applied
            // as soon as the screen opens.
            if (shortcuts.size() ==0) {
                ActivityUtils.showHelp(this, App.getStringByName(source), App.getStringByName(source + "_add_tip"));
            } else {
                applyShortcuts();
            }
        } else {
            ActivityUtils.showNotice(this, App.getStringRes(R.string.android_version_not_support), true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shortcuts, menu);
        // Preview and settings only make sense for the popup panel, so other sources lose those
        // items.
        if (!"popup_panel".equals(source)) {
            menu.removeItem(R.id.shortcuts_setting);
            menu.removeItem(R.id.shortcuts_preview);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = ActivityUtils.createIntent(this, ShortcutEditActivity.class, 0,
                "source", source, "id", ObjectUtils.asText(position + 1));
        startActivity(intent);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.shortcuts_add:
                // Quick tiles stop at 10 entries; the home menu stops at the per-activity maximum
                // reported by ShortcutManager.
                if (("quick_tiles".equals(source) && shortcuts.size() >= 10) ||
                        ("home_menu".equals(source) && shortcuts.size() >= shortcutManager.getMaxShortcutCountPerActivity())) {
                    // max shortcuts limit
                    ActivityUtils.showToast(this, R.string.max_shortcuts_limit);
                } else if ("home_icon".equals(source) && !App.hasHomeIconPermission()) {
                    // For home icons without the needed permission, a dialog offers the system
                    // settings instead of the action picker.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.home_icon_permission_miui)
                            .setPositiveButton(R.string.goto_setting,
                                    (dialog, which) -> {
                                        try {
                                            ActivityUtils.openSettings(App.getAppContext());
                                        } catch (Exception e) {
                                        }
                                    }).show();
                } else {
                    intent = ActivityUtils.createIntent(this, SelectActionActivity.class, 0, "source", source);
                    startActivityForResult(intent, 1);
                }
                return true;
            case R.id.shortcuts_preview:
                // preview
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.shortcuts_setting:
                // show settings
                intent = new Intent(this, PanelSettingActivity.class);
                startActivity(intent);
                return true;
            case R.id.shortcuts_help:
                // show help
                ActivityUtils.showHelp(this, App.getStringByName(source), App.getStringByName(source + "_add_tip"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // The list is refilled in place rather than replaced, because the adapter holds this
            // same list object; this picks up edits saved by ShortcutEditActivity.
            shortcuts.clear();
            shortcuts.addAll(App.loadList(source, 0));
            adapter.notifyDataSetChanged();
        }
    }
}
