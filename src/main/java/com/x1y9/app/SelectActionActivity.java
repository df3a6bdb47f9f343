package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists built-in actions and actions published by other apps' services and returns the picked one
 * as JSON.
 */
public class SelectActionActivity extends Activity implements AdapterView.OnItemClickListener {
    private List<Map<String, Object>> actions = new ArrayList<>();
    private SimpleAdapter adapter;
    private ProgressDialog progressDialog;

    private List<Map<String, Object>> loadActions() {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> action : App.getActions()) {
            found.add(action);
        }
        PackageManager pm = getPackageManager();
        // Other apps expose actions through a service answering this intent action, with a JSON
        // list in its "meta" metadata entry.
        for (ResolveInfo service : pm.queryIntentServices(new Intent("com.x1y9.beautify"), PackageManager.GET_META_DATA)) {
            // Services without metadata are skipped instead of failing the scan.
            if (service.serviceInfo == null || service.serviceInfo.metaData == null) continue;
            for (Map<String, Object> action : ActivityUtils.parseList(service.serviceInfo.metaData.getString("meta"))) {
                found.add(action);
            }
        }
        return found;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, R.string.select_action, -1);
        progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
        // The list is loaded on a background thread; it is handed to the adapter on the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        progressDialog.show();
        ExecutorService backgroundThread = Executors.newSingleThreadExecutor();
        backgroundThread.execute(() -> {
            List<Map<String, Object>> loaded = loadActions();
            mainHandler.post(() -> {
                // Skips touching views and the dialog once the activity is finishing.
                if (!isFinishing()) {
                    actions.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    progressDialog.cancel();
                }
            });
        });
        // The worker's thread ends once the list is loaded.
        backgroundThread.shutdown();

        adapter = new SimpleAdapter(this, actions, R.layout.list_simple, new String[]{"icon", "label", "desc"}, new int[]{R.id.list_icon, R.id.list_title, R.id.list_summary});
        Action.bindIcons(adapter, R.id.list_icon);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Returns the chosen action map serialized to JSON in "meta".
        intent.putExtra("meta", ActivityUtils.toJson(ObjectUtils.asMap(actions.get(position)), ""));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
