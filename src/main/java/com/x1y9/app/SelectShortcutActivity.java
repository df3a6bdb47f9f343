/*
 * Lists the apps that create shortcuts and returns one shortcut to the caller. A worker thread
 * queries the activities that handle ACTION_CREATE_SHORTCUT and builds one map per entry. The main
 * thread then adds all of them to the list behind the adapter. Tapping an entry starts that
 * creator (request 16). Its returned shortcut intent is sent back as an intent: URI string in the
 * "value" extra, together with the caller's "source" extra.
 */
package com.x1y9.app;

import com.x1y9.action.Action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectShortcutActivity extends Activity implements AdapterView.OnItemClickListener {
    private SimpleAdapter adapter;
    /**
     * Backing list of the adapter; only changed on the main thread, once, when loading ends.
     */
    private List<Map<String, Object>> shortcutItems;
    private ProgressDialog progressDialog;

    public SelectShortcutActivity() {
        super();
        shortcutItems = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, R.string.select_app, -1);
        progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
        // The block posted here runs on the main thread after onCreate returns, so adapter,
        // assigned further down, is already set by then.
        Handler handler = new Handler(Looper.getMainLooper());
        // list all available shortcuts
        progressDialog.show();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            List<Map<String, Object>> found = new ArrayList<>();
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            List<ResolveInfo> creators = getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo ri : creators) {
                ActivityInfo ai = ri.activityInfo;
                if (ai != null) {
                    String packageName = ai.packageName;
                    // Entries without a package name or without a label are dropped.
                    if (TextUtils.isEmpty(packageName)) {
                        continue;
                    }
                    String label = ri.loadLabel(App.packageManager).toString();
                    if (TextUtils.isEmpty(label)) {
                        continue;
                    }
                    Drawable icon = ri.loadIcon(App.packageManager);
                    // Keys match the adapter's from-array; "activity" is kept only for
                    // onItemClick.
                    found.add(ObjectUtils.mapOf("package", packageName, "activity", ri.activityInfo.name, "label", label, "icon", icon));
                }
            }
            handler.post(() -> {
                // If the activity is finishing, the results are dropped and the dialog is left
                // alone.
                if (isFinishing()) {
                    return;
                }
                // The list is loaded on the worker thread and handed to the adapter here in one
                // step.
                shortcutItems.addAll(found);
                adapter.notifyDataSetChanged();
                progressDialog.cancel();
            });
        });
        // The worker's thread ends once the list is loaded.
        worker.shutdown();

        // Built over shortcutItems itself, so addAll followed by notifyDataSetChanged updates the
        // list.
        adapter = new SimpleAdapter(this, shortcutItems, R.layout.list_simple, new String[]{"icon", "label", "package"},
                new int[]{R.id.list_icon, R.id.list_title, R.id.list_summary});
        Action.bindIcons(adapter, R.id.list_icon);
        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        setContentView(lv);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        try {
            // Any exception while building or starting the intent, such as a creator that cannot
            // be started, shows select_shortcut_error instead.
            ComponentName compName = new ComponentName(ObjectUtils.asText(shortcutItems.get(position).get("package")),
                    ObjectUtils.asText(shortcutItems.get(position).get("activity")));
            intent.setComponent(compName);
            startActivityForResult(intent, 16);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.select_shortcut_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // A creator that answers OK without a shortcut intent is treated like a cancel.
        if (res == RESULT_OK && req == 16 && data != null && data.hasExtra("android.intent.extra.shortcut.INTENT")) {
            Intent shortcut = data.getParcelableExtra("android.intent.extra.shortcut.INTENT");
            // URI_INTENT_SCHEME turns the whole shortcut intent into one "intent:" string.
            String value = shortcut.toUri(Intent.URI_INTENT_SCHEME);

            Intent result = new Intent();
            // The "source" extra this activity was started with is passed back unchanged.
            result.putExtra("source", ActivityUtils.getExtra(this, "source"));
            result.putExtra("value", value);
            setResult(RESULT_OK, result);
            // Only a result with a shortcut finishes; any other result leaves the list open for
            // another choice.
            finish();
        }
    }
}
