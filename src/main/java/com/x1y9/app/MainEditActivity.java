/*
 * Runs the main settings screen: four buttons open ShortcutsActivity for one shortcut list each,
 * and preferences open the FAQ, export and import. Export asks for a scope and has the user create
 * a zip document (request 12); a worker thread then writes the preferences to faces.json in app
 * storage and zips that directory into it. Import picks a file (request 11), asks for a scope, and
 * on a worker thread unzips it, writes the chosen preferences and copies matching files. Workers
 * report through importStatus and mainHandler; a successful import then binds panel widgets one at
 * a time through bindNextPanel and requests 15 and 14 before saving the panels.
 */
package com.x1y9.app;

import com.x1y9.action.TileEntry;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.FileUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainEditActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Popup panel entries being imported; filled on the import worker thread, walked by
     * bindNextPanel on the main thread and finally saved as "popup_panel".
     */
    private List<TileEntry> panels;
    /**
     * Panel whose widget is being bound; set by bindNextPanel and given its widget id, or -1 on
     * cancel, by bindWidgetResult.
     */
    private TileEntry pendingPanel;
    private ProgressDialog progressDialog;
    /**
     * Checked row of the export dialog: 0 is settings only, which makes prepareBackup drop
     * "actions", and 1 is everything.
     */
    private int exportScope;
    /**
     * Result shared by the export and import workers and read by showResult: 0 success, 1 an
     * export failure or a backup without faces.json, 2 an IOException during import.
     */
    private int importStatus;

    /**
     * Lets the worker threads run showResult on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainEditActivity() {
        super();
        panels = new ArrayList<>();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_edit);
        setContentView(R.layout.activity_main);
        ActivityUtils.setupActivity(this, false, -1, -1);

        Preference ver = findPreference("app_version");
        ver.setSummary("4.0.4");

        findPreference("help_ack").setOnPreferenceClickListener(this);

        // shortcuts
        int[] btns = {R.id.quick_tiles, R.id.home_menu, R.id.home_icon, R.id.popup_panel};
        for (int id : btns) {
            findViewById(id).setOnClickListener(this);
            findViewById(id).setBackground(ActivityUtils.createShape(GradientDrawable.RECTANGLE, Color.parseColor("#f0f0f0"), 20, 0, Color.TRANSPARENT));
        }

        // backup and restore
        findPreference("export").setOnPreferenceClickListener(this);
        findPreference("import").setOnPreferenceClickListener(this);

        // initialize progress dialog
        progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
        checkPendingLabel();
    }

    private void checkPendingLabel() {
        String label = ActivityUtils.getExtra(this, "label");
        if (!ObjectUtils.isEmpty(label)) {
            ActivityUtils.applyLabel(this, "", label);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if ("help_ack".equals(key)) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if ("export".equals(key)) {
            String[] typs = {getString(R.string.export_setting), getString(R.string.export_all)};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.export_select)
                    .setSingleChoiceItems(typs, 0, null)
                    .setPositiveButton(android.R.string.ok, (dlg, i) -> {
                        String fname = getString(R.string.app_name) + new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + ".zip";
                        exportScope = ((AlertDialog) dlg).getListView().getCheckedItemPosition();
                        // Request 12 returns the created document's Uri; the suggested name is the
                        // app name, a yyyyMMddHHmm timestamp and ".zip".
                        startActivityForResult(ActivityUtils.createDocumentIntent(fname), 12);
                    }).show();
        } else if ("import".equals(key)) {
            // Request 11 lets the user pick a file of any type; its Uri is handed to the scope
            // dialog in onActivityResult.
            startActivityForResult(ActivityUtils.buildPickIntent("android.intent.action.GET_CONTENT", "*/*"), 11);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        App.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any id other than the first three maps to "popup_panel".
        String source = (id == R.id.quick_tiles) ? "quick_tiles" : (id == R.id.home_menu) ? "home_menu" : (id == R.id.home_icon) ? "home_icon" : "popup_panel";
        startActivity(ActivityUtils.createIntent(this, ShortcutsActivity.class, 0, "source", source));
    }

    /**
     * show execution result for export and import
     */
    private void showResult(boolean export) {
        progressDialog.dismiss();
        int msg;
        if (export) {
            // For export, importStatus 0 means success and any other value an error.
            msg = (importStatus == 0) ? R.string.export_success : R.string.export_error;
        } else {
            if (importStatus == 0) {
                // A successful import shows no message yet; bindNextPanel shows import_success
                // once no panel is left to bind.
                bindNextPanel();
                return;
            } else if (importStatus == 1) {
                msg = R.string.import_invalid;
            } else {
                msg = R.string.import_error;
            }
        }
        ActivityUtils.showMessage(this, msg);
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // A canceled picker or a result without data ends here; only requests 14 and 15 do
        // anything further.
        if (res != RESULT_OK || data == null) {
            // continue binding the remaining panels when the current one was canceled
            if ((req == 15 || req == 14) && res != RESULT_OK) {
                Toast.makeText(App.getAppContext(), App.format(R.string.widget_import_error, pendingPanel.getLabel()), Toast.LENGTH_LONG).show();
                Intent canceled = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
                // Widget id -1 marks the panel as having no widget, and bindWidgetResult then
                // moves on to the next panel.
                canceled.putExtra("appWidgetId", -1);
                bindWidgetResult(canceled);
            }
        } else if (req == 12) {
            progressDialog.show();
            ExecutorService worker = Executors.newSingleThreadExecutor();
            worker.execute(() -> {
                importStatus = 0;
                try {
                    // prepareBackup removes and replaces keys, so it is given the copyMap result
                    // rather than the map getAll returns, which Android says must not be modified.
                    Map<String, Object> cfg = ActivityUtils.copyMap((Map<String, Object>) App.getPrefs().getAll());
                    prepareBackup(cfg);
                    // Written into the storage directory so it lands inside the zip; import treats
                    // its presence as the mark of a valid backup.
                    File prefFile = new File(App.getStorageDir(), "faces.json");
                    FileUtils.writeText(prefFile, ActivityUtils.toJson(cfg, "{}"), false);
                    // Waits one second before writing when the destination host name starts with
                    // the prefix checked here, otherwise not at all.
                    Thread.sleep(data.getData().getHost().startsWith("nutstore") ? 1000 : 0);
                    try {
                        // Mode "wt" truncates an existing document; if opening or zipping throws,
                        // the whole zip is written again with mode "w".
                        try (OutputStream fos = App.getAppContext().getContentResolver().openOutputStream(data.getData(), "wt")) {
                            ActivityUtils.zip(App.getStorageDir(), fos);
                        }
                    } catch (Exception e) {
                        // retry in plain write mode
                        try (OutputStream fos = App.getAppContext().getContentResolver().openOutputStream(data.getData(), "w")) {
                            ActivityUtils.zip(App.getStorageDir(), fos);
                        }
                    }
                } catch (Exception e) {
                    Log.d("beautifylog", "export error:", e);
                    // Any failure, including one in the retry, reports export_error through
                    // importStatus 1.
                    importStatus = 1;
                }
                mainHandler.post(() -> showResult(true));
            });
            // The worker's thread ends once the export is done.
            worker.shutdown();
        } else if (req == 11) {
            String[] typs = {getString(R.string.all), getString(R.string.quick_tiles), getString(R.string.home_menu),
                    getString(R.string.home_icon), getString(R.string.popup_panel)};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.import_select)
                    .setSingleChoiceItems(typs, 0, null)
                    .setPositiveButton(android.R.string.ok, (dlg, i) -> {
                        progressDialog.show();
                        ExecutorService worker = Executors.newSingleThreadExecutor();
                        worker.execute(() -> {
                            int scope = ((AlertDialog) dlg).getListView().getCheckedItemPosition();
                            importStatus = 0;
                            importFromUri(scope, data.getData());
                            mainHandler.post(() -> showResult(false));
                        });
                        worker.shutdown();
                    }).show();
        } else if (req == 14 || req == 15) {
            if (req == 15) {
                // The id comes from the system bind dialog's result or, after a direct bind, from
                // the intent bindNextPanel built.
                int wid = data.getIntExtra("appWidgetId", -1);
                AppWidgetProviderInfo info = App.widgetManager.getAppWidgetInfo(wid);
                // Widgets that have a configure activity are configured first; its result returns
                // as request 14 and is then stored like a plain bind.
                if (info.configure != null) {
                    // start the configuration activity for the appWidget
                    Intent intent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
                    intent.setComponent(info.configure);
                    intent.putExtra("appWidgetId", wid);
                    startActivityForResult(intent, 14);
                    return;
                }
                // no activity to configure, fall through
            }
            bindWidgetResult(data);
        }
    }

    // store the bound widget id and continue with the next panel
    private void bindWidgetResult(Intent data) {
        pendingPanel.setWidgetId(data.getIntExtra("appWidgetId", -1));
        bindNextPanel();
    }

    private void bindNextPanel() {
        // Scans from the start of panels on every call and handles only the first entry with a
        // provider; each later result calls back in here.
        boolean done = true;
        Iterator<TileEntry> pi = panels.iterator();
        while (pi.hasNext()) {
            TileEntry p = pi.next();
            ComponentName cn = p.getProvider();
            if (cn == null) {
                continue;
            }
            pendingPanel = p;
            // A new widget id is allocated on this device for the stored provider.
            int appWidgetId = App.widgetHost.allocateAppWidgetId();
            Intent pickIntent = new Intent("android.appwidget.action.APPWIDGET_BIND");
            pickIntent.putExtra("appWidgetId", appWidgetId);
            // If the app may already bind widgets, the bind happens at once; otherwise the system
            // bind dialog asks the user and answers as request 15.
            if (!App.widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, cn)) {
                pickIntent.putExtra("appWidgetProvider", cn);
                startActivityForResult(pickIntent, 15);
            } else {
                // bound directly, handle the result here
                onActivityResult(15, RESULT_OK, pickIntent);
            }
            done = false;
            break;
        }
        // When no panel with a provider is found, the panels are saved and success is shown.
        if (done) {
            App.saveEntries("popup_panel", panels);
            // import done
            ActivityUtils.showMessage(this, R.string.import_success);
        }
    }

    /**
     * import settings and files from an exported zip
     */
    private void importFromUri(int scope, Uri uri) {
        try {
            // Panels outside the chosen scope are saved back unchanged when binding ends.
            panels = App.loadEntries("popup_panel", 0);
            // Maps the dialog rows: 0 all, 1 quick_tiles, 2 home_menu, 3 home_icon, 4 popup_panel;
            // the empty prefix for 0 is never used because scope 0 skips every filter.
            String prefix = new String[]{"", "quick_tiles", "home_menu", "home_icon", "popup_panel"}[scope];

            File tmp = App.getTempDir(true);
            // The backup is unpacked into a temporary directory first; only files that pass the
            // scope filter reach app storage.
            ActivityUtils.unzip(uri, tmp);
            // read prefers
            File cfg = new File(tmp, "faces.json");
            if (cfg.isFile()) {
                // read exported config file
                Map<String, Object> all = ActivityUtils.parseJson(FileUtils.readText(cfg));
                SharedPreferences.Editor editor = App.getPrefs().edit();
                for (String key : all.keySet()) {
                    // With a scope, only the preference named after it is imported, plus every key
                    // starting with "panel" for popup_panel; scope 4 takes "popup_panel" and
                    // "panel_bg_picture" but skips "home_menu".
                    if (scope != 0 && !key.equals(prefix) && !("popup_panel".equals(prefix) && key.startsWith("panel"))) {
                        continue;
                    }
                    putPreferenceValue(editor, key, all.get(key));
                }
                editor.apply();

                // prepare file copy
                for (File customFile : tmp.listFiles()) {
                    // Files are matched by name prefix, so scope 4 copies "popup_panel-bg.jpg",
                    // while scope 0 copies every entry, faces.json included.
                    if (scope != 0 && !customFile.getName().startsWith(prefix)) {
                        continue;
                    }
                    // copy imported file into app storage
                    FileUtils.copy(customFile, new File(App.getStorageDir(), customFile.getName()));
                }

                if ((scope == 0 || "popup_panel".equals(prefix))) {
                    // validate panel widget and do the bind later
                    panels = App.loadEntries("popup_panel", 0);
                }
            } else {
                // Without faces.json the zip is not a backup, and showResult reports
                // import_invalid.
                importStatus = 1;
            }
        } catch (IOException e) {
            Log.d("beautifylog", "import error:", e);
            importStatus = 2;
        }
    }

    /**
     * Writes only String, Boolean and Integer values; a value of any other type, or null, is left
     * out.
     */
    private void putPreferenceValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
    }

    private void prepareBackup(Map<String, Object> cfg) {
        // Keys removed here never reach the backup, so an import cannot overwrite them on the
        // target.
        cfg.remove("policy_agree");
        cfg.remove("install_ts");
        // 40004 corresponds to the app_version summary 4.0.4.
        cfg.put("ver", 40004);
        // settings-only export drops the actions
        if (exportScope == 0) {
            cfg.remove("actions");
        }
        // store each panel widget's provider
        List<Map<String, Object>> panels = ActivityUtils.parseList(ObjectUtils.asText(cfg.get("popup_panel")));
        for (Map ps : panels) {
            TileEntry p = new TileEntry(ps);
            try {
                // A widget id whose info lookup throws leaves that panel as it was.
                p.setProvider(App.widgetManager.getAppWidgetInfo(p.getWidgetId()).provider);
            } catch (Exception e) {
                // ignore missing widget
            }
        }
        cfg.put("popup_panel", ActivityUtils.toJson(panels, "[]"));
    }

}
