package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.x1y9.action.Action;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picks an installed app, sorted by label, and returns its package and label with the caller's
 * "id" echoed back.
 */
public class SelectAppActivity extends Activity implements AdapterView.OnItemClickListener {
    private List<Map<String, Object>> apps = new ArrayList<>();
    private ProgressDialog progressDialog;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, R.string.select_app, -1);
        progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        progressDialog.show();
        ExecutorService backgroundThread = Executors.newSingleThreadExecutor();
        backgroundThread.execute(() -> {
            List<Map<String, Object>> installed = ActivityUtils.getInstalledApps(App.getAppContext());
            Collections.sort(installed, (first, second) -> {
                // Chinese collation so labels sort in that locale's order rather than by raw
                // character codes.
                return Collator.getInstance(Locale.CHINESE).compare(first.get("label"), second.get("label"));
            });
            mainHandler.post(() -> {
                // Skips the UI update if the activity is already finishing.
                if (!isFinishing()) {
                    // Items are added to the adapter's list in one step, on the main thread, once
                    // sorting is done.
                    apps.addAll(installed);
                    adapter.notifyDataSetChanged();
                    progressDialog.cancel();
                }
            });
        });
        // The worker's thread ends once the list is loaded.
        backgroundThread.shutdown();
        adapter = new SimpleAdapter(this, apps, R.layout.list_simple, new String[]{"icon", "label", "package"}, new int[]{R.id.list_icon, R.id.list_title, R.id.list_summary});
        Action.bindIcons(adapter, R.id.list_icon);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Echoes the "id" extra unchanged so the caller can find the row that asked.
        intent.putExtra("id", ActivityUtils.getExtra(this, "id"));
        intent.putExtra("value", ObjectUtils.asText(apps.get(position).get("package")));
        intent.putExtra("label", ObjectUtils.asText(apps.get(position).get("label")));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
