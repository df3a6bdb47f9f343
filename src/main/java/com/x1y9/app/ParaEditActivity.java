package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.x1y9.action.Action;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.beautify.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits action parameters described by the "meta" intent extra, starting from the JSON in the
 * "value" extra, and returns them as JSON.
 */
public class ParaEditActivity extends Activity implements AdapterView.OnItemClickListener {
    private final String iconKey = "icon";
    private final String valueKey = "value";
    private final String displayKey = "display";
    private List<Map<String, Object>> items = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * Set on any item tap, even without an actual change, so leaving asks whether to save.
     */
    private boolean changed = false;

    public static Drawable getToggleIcon(boolean on) {
        return App.getAppContext().getDrawable(on ? R.drawable.check : R.drawable.close);
    }

    /**
     * Entries without a name are dropped from the result.
     */
    private void saveResult() {
        Intent intent = new Intent();
        Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> item : items) {
            ObjectUtils.putIfNotNull(result, ObjectUtils.asText(item.get("name")), item.get(valueKey));
        }
        intent.putExtra("value", ActivityUtils.toJson(result, ""));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void setValue(Map<String, Object> item, Object value) {
        setValue(item, value, value);
    }

    private void setValue(Map item, Object value, Object display) {
        item.put(valueKey, value);
        item.put(displayKey, display);
        adapter.notifyDataSetChanged();
    }

    /**
     * Every item gets a string value (empty when missing), a display text, a label defaulting to
     * the name, and an icon chosen by type.
     */
    private void loadItems() {
        items = ActivityUtils.parseList(ActivityUtils.getExtra(this, "meta"));
        Map<String, Object> current = ActivityUtils.parseJson(ActivityUtils.getExtra(this, "value"));
        for (Map<String, Object> item : items) {
            String type = ObjectUtils.asText(item.get("type"));
            String value = ObjectUtils.asString(current.get(item.get("name")), "");
            item.put(valueKey, value);
            item.put(displayKey, value);
            item.put("label", ObjectUtils.asString(item.get("label"), item.get("name")));
            if ("app".equals(type)) {
                item.put(iconKey, ObjectUtils.mapOf("type", "external", "id", value));
            } else if ("text".equals(type)) {
                item.put(iconKey, R.drawable.text);
            } else if ("switch".equals(type)) {
                // The icon follows the parsed boolean, while the display text only changes for
                // exactly "true" or "false".
                item.put(iconKey, getToggleIcon(NumberUtils.toBoolean(value)));
                if ("true".equals(value)) {
                    value = App.getStringRes(R.string.on);
                } else if ("false".equals(value)) {
                    value = App.getStringRes(R.string.off);
                }
                item.put(displayKey, value);
            } else if ("number".equals(type)) {
                item.put(iconKey, R.drawable.number);
            } else if ("choice".equals(type)) {
                item.put(iconKey, R.drawable.choice);
                List<Object> labels = ObjectUtils.asList(ObjectUtils.getValue(item, "choices", "label"));
                List<Object> values = ObjectUtils.asList(ObjectUtils.getValue(item, "choices", "value"));
                // Values compared as strings, so a non-string choice value never matches; a value
                // without a label keeps its raw display.
                for (int i = 0; i < values.size(); i++) {
                    if (value.equals(values.get(i)) && i < labels.size()) {
                        item.put(displayKey, labels.get(i));
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 4 is the app picker started from onItemClick; the "id" extra carries the
        // row position back.
        if (resultCode == RESULT_OK && requestCode == 4) {
            int position = NumberUtils.toInt(intent.getStringExtra("id"));
            String value = intent.getStringExtra("value");
            String label = intent.getStringExtra("label");
            // Guards against a position that no longer fits the list, e.g. when the item list was
            // reloaded.
            if (position < 0 || position >= items.size()) return;
            Map item = items.get(position);
            item.put(iconKey, ObjectUtils.mapOf("type", "external", "id", value));
            setValue(item, value, label);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save prompt as the up button.
        onNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, R.string.para_edit, -1);
        String source = ActivityUtils.getExtra(this, "source");
        if (!ObjectUtils.isEmpty(source)) {
            setTitle(source);
        }
        loadItems();

        // Columns map icon, label and display text to the icon, title and summary views of each
        // row.
        adapter = new SimpleAdapter(this, items, R.layout.list_simple, new String[]{iconKey, "label", displayKey}, new int[]{R.id.list_icon, R.id.list_title, R.id.list_summary});
        Action.bindIcons(adapter, R.id.list_icon);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> item = items.get(position);
        String type = ObjectUtils.asText(item.get("type"));

        changed = true;

        if ("app".equals(type)) {
            // The row position travels as a string extra so the result can be routed back to this
            // item.
            startActivityForResult(ActivityUtils.createIntent(this, SelectAppActivity.class, 0, "id", "" + position), 4);
        } else if ("text".equals(type)) {
            EditText editText = new EditText(this);

            new AlertDialog.Builder(this)
                    .setView(editText)
                    .setTitle(ObjectUtils.asText(item.get("label")))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> setValue(item, editText.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if ("number".equals(type)) {
            EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            new AlertDialog.Builder(this)
                    .setView(editText)
                    .setTitle(ObjectUtils.asText(item.get("label")))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> setValue(item, editText.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if ("switch".equals(type)) {
            // Flips the current value; the stored value is the boolean's string form, the display
            // the localized on/off text.
            boolean newValue = !NumberUtils.toBoolean(item.get(valueKey));
            item.put(iconKey, getToggleIcon(newValue));
            setValue(item, ObjectUtils.asText(newValue), newValue ? App.getStringRes(R.string.on) : App.getStringRes(R.string.off));
        } else if ("choice".equals(type)) {
            List<Object> labels = ObjectUtils.asList(ObjectUtils.getValue(item, "choices", "label"));
            List<Object> values = ObjectUtils.asList(ObjectUtils.getValue(item, "choices", "value"));
            // A choice item without values cannot be edited and shows an error instead.
            if (values.size() > 0) {
                CharSequence[] ls = new CharSequence[values.size()];
                for (int i = 0; i < ls.length; i++) {
                    // Missing labels fall back to the value, and null entries show as "undefined".
                    Object l = i >= labels.size() ? values.get(i) : labels.get(i);
                    ls[i] = ObjectUtils.asString(l, "undefined");
                }
                new AlertDialog.Builder(this)
                        .setSingleChoiceItems(ls, values.indexOf(item.get(valueKey)), null)
                        .setTitle(ObjectUtils.asText(item.get("label")))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                // nothing selected
                                if (position < 0) return;
                                setValue(item, values.get(position), position < labels.size() ? labels.get(position) : values.get(position));
                            }
                        })
                        .show();
            } else {
                ActivityUtils.showMessage(this, R.string.para_meta_error);
            }
        }
    }

    @Override
    public boolean onNavigateUp() {
        if (changed) {
            new AlertDialog.Builder(this).
                    setMessage(R.string.save_all_para).
                    setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        saveResult();
                    }).
                    setNegativeButton(android.R.string.no, (dialog, which) -> finish()).
                    show();
            // Returning false keeps the activity until the dialog decides between saving and
            // discarding.
            return false;
        } else {
            finish();
            return true;
        }
    }

}
