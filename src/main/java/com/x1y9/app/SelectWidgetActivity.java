/*
 * Lists every installed app widget provider with a preview image, its app's label and its own
 * label, filters them by search text, and returns the picked provider. The result carries the
 * provider's flattened component name, its app label and the caller's "id" and "source" extras. A
 * worker thread builds the full entry list once, in onCreate. The main looper then adds it to
 * allWidgets, and filterWidgets rebuilds filteredWidgets, which backs the adapter. Search edits
 * only rerun filterWidgets over allWidgets; nothing is reloaded.
 */
package com.x1y9.app;

import com.x1y9.action.Action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectWidgetActivity extends Activity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
  /**
   * Every provider entry, filled once from the worker's result.
   */
  private List<Map<String, Object>> allWidgets = new ArrayList<>();
  /**
   * The adapter's list, so list positions index into this list, not into allWidgets.
   */
  private List<Map<String, Object>> filteredWidgets = new ArrayList<>();
  private SimpleAdapter adapter;
  private String query = "";
  private ProgressDialog progressDialog;

  /**
   * Rebuilds filteredWidgets from allWidgets. An empty query keeps everything; otherwise an entry
   * stays when its label or summary contains the query, case-sensitively. It notifies the adapter,
   * so it must run on the main thread after the adapter exists.
   */
  private void filterWidgets() {
    filteredWidgets.clear();
    for (Map<String, Object> widget : allWidgets) {
      // Missing values default to the empty string so that contains never meets null.
      String label = ObjectUtils.asString(widget.get("label"), "");
      String summary = ObjectUtils.asString(widget.get("summary"), "");
      if (ObjectUtils.isEmpty(query) || label.contains(query) || summary.contains(query)) {
        filteredWidgets.add(widget);
      }
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActivityUtils.setupActivity(this, true, R.string.select_widget, -1);

    progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
    Handler handler = new Handler(Looper.getMainLooper());

    progressDialog.show();
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      List<Map<String, Object>> temp = new ArrayList<>();
      for (AppWidgetProviderInfo provider : App.widgetManager.getInstalledProviders()) {
        // "label" is the owning app's label and "summary" the provider's own label. "preview" is
        // the preview image at density 240, falling back to the provider icon when that is null,
        // and "provider" is kept for onItemClick.
        temp.add(ObjectUtils.mapOf(
            "label", App.getAppLabel(provider.provider.getPackageName()),
            "summary", provider.loadLabel(App.packageManager),
            "preview", ObjectUtils.firstNonNull(
                provider.loadPreviewImage(SelectWidgetActivity.this, 240),
                provider.loadIcon(SelectWidgetActivity.this, 240)
            ),
            "provider", provider
        ));
      }

      // allWidgets and the adapter are only touched on the main looper, after onCreate has
      // assigned the adapter below, so a search while loading never reads a list being filled.
      handler.post(() -> {
        // A finishing activity drops the loaded list without touching the adapter or the dialog.
        if (!isFinishing()) {
          allWidgets.addAll(temp);
          filterWidgets();
          progressDialog.cancel();
        }
      });
    });
    // The worker's thread ends once the list is loaded.
    worker.shutdown();

    adapter = new SimpleAdapter(this, filteredWidgets, R.layout.list_widgets, new String[]{"preview", "label", "summary"}, new int[]{R.id.list_icon, R.id.list_title, R.id.list_summary});
    Action.bindIcons(adapter, R.id.list_icon);

    ListView listView = new ListView(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    setContentView(listView);
  }

  private SearchView searchView;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.search, menu);

    searchView = (SearchView)menu.findItem(R.id.icon_search).getActionView();
    searchView.setOnQueryTextListener(this);

    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Map<String, Object> item = filteredWidgets.get(position);
    // The provider stored under "provider" by the loader.
    AppWidgetProviderInfo info = (AppWidgetProviderInfo) item.get("provider");

    // An entry without a component is ignored, and the activity stays open.
    if (info != null && info.provider != null) {
      Intent intent = new Intent();
      // id and source are copied from the launching intent so the caller can match the result to
      // the slot it asked about.
      intent.putExtra("id", ActivityUtils.getExtra(this, "id"));
      intent.putExtra("source", ActivityUtils.getExtra(this, "source"));
      intent.putExtra("value", info.provider.flattenToString());
      intent.putExtra("label", ObjectUtils.asText(item.get("label")));
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public boolean onNavigateUp() {
    finish();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only default handling; Up navigation is handled by onNavigateUp.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    query = newText;
    filterWidgets();
    return true;
  }
}
