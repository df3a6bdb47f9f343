/*
 * Shows a six-column grid of SVG icons and returns the tapped one as JSON in the "value" result
 * extra. loadIcons reads a JSON list from a cache file named by the "source" extra. It downloads
 * the list when that file is empty or a refresh is asked for, and writes any non-empty list back
 * to the cache. Then, on the main looper, it rebuilds the shared icons list, filtered by the
 * current search text, and notifies the adapter. Every search change and the refresh menu item
 * rerun the whole load. The first load's result is posted to the main looper, so it runs only
 * after onCreate has built the adapter.
 */
package com.x1y9.app;

import com.github.kevinsawicki.http.HttpRequest;
import com.x1y9.action.Action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.FileUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectSvgIconActivity extends Activity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
  /**
   * Backing list of the adapter. It is only cleared and refilled inside the main-thread post, each
   * entry holding one map under "icon".
   */
  private List<Map<String, Object>> icons = new ArrayList<>();
  private SimpleAdapter adapter;
  private Handler handler;
  /**
   * An empty query means no filtering, so the first load shows every icon.
   */
  private String source, query = "";
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActivityUtils.setupActivity(this, true, R.string.select_icon, -1);

    progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
    source = ActivityUtils.getExtra(this, "source");
    handler = new Handler(Looper.getMainLooper());

    loadIcons(false);

    adapter = new SimpleAdapter(this, icons, R.layout.grid_icon, new String[]{"icon"}, new int[]{R.id.grid_icon});
    Action.bindIcons(adapter, R.id.grid_icon);

    GridView gridView = new GridView(this);
    gridView.setNumColumns(6);
    gridView.setVerticalSpacing(ActivityUtils.dpToPx(this, 10.0F));
    gridView.setGravity(Gravity.CENTER);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(this);
    setContentView(gridView);
  }

  private SearchView searchView;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.svg_icons, menu);

    searchView = (SearchView)menu.findItem(R.id.icon_search).getActionView();
    searchView.setOnQueryTextListener(this);

    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Intent intent = new Intent();
    // The "icon" value is the map built in loadIcons, with type "svg" and the SVG text, serialized
    // here for the caller.
    intent.putExtra("value", ActivityUtils.toJson(ObjectUtils.asMap(icons.get(position).get("icon")), ""));
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public boolean onNavigateUp() {
    finish();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.icon_refresh) {
      loadIcons(true);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Filtering already runs on every text change, so submitting has nothing more to do.
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Each keystroke starts a full load again, reading the cache file rather than refiltering
    // icons held in memory.
    query = newText;
    loadIcons(false);
    return true;
  }

  private void loadIcons(boolean refresh) {
    progressDialog.show();
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      // A refresh uses an empty string, so the emptiness check below forces a download and
      // bypasses the cache.
      String json = refresh ? "" : FileUtils.readText(new File(App.getAppContext().getCacheDir(), source));

      if (ObjectUtils.isEmpty(json)) {
        try {
          // The base URL can be overridden by the "icon_url" system property, and source is
          // appended as the file name. A failed request is swallowed, leaving json as it was
          // before.
          HttpRequest httpClient = HttpRequest.get(System.getProperty("icon_url", "https://assets.example/probe/icon/") + source);
          json = httpClient.body();
        } catch (Exception e) {
        }
      }

      List<Map<String, Object>> temp = ActivityUtils.parseList(json);
      // Only a non-empty list is written, so a failed download never overwrites a good cache. A
      // list read from the cache is rewritten too.
      if (temp.size() > 0) {
        // cache it
        FileUtils.writeText(new File(App.getAppContext().getCacheDir(), source), json, false);
      }

      // The list is replaced on the main thread with the query current then, so the grid never
      // sees it change unnotified and loads running side by side cannot mix their icons.
      handler.post(() -> {
        // On an empty result, icons is left as it was, so the grid keeps its previous contents
        // behind the error toast.
        if (temp.size() == 0) {
          Toast.makeText(App.getAppContext(), R.string.icon_load_error, Toast.LENGTH_SHORT).show();
        } else {
          icons.clear();
          for (Map<String, Object> icon : temp) {
            String title = ObjectUtils.asString(icon.get("title"), "");
            // A plain case-sensitive substring match on the title. For example, query "arr" keeps
            // "arrow" but not "Arrow".
            if (ObjectUtils.isEmpty(query) || title.contains(query)) {
              icons.add(ObjectUtils.mapOf(
                  "icon", ObjectUtils.mapOf(
                      "type", "svg",
                      "svg", ObjectUtils.asText(icon.get("svg"))
                  )
              ));
            }
          }
        }

        // Once the activity is finishing, neither the adapter nor the dialog is touched.
        if (!isFinishing()) {
          adapter.notifyDataSetChanged();
          progressDialog.cancel();
        }
      });
    });
    // The worker's thread ends once this load is done.
    worker.shutdown();
  }
}
