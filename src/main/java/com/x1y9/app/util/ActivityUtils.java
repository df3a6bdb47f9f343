package com.x1y9.app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Toast;

import com.x1y9.app.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the activities: intents, dialogs, JSON, drawing, files and package queries.
 */
public class ActivityUtils {

    /**
     * The named extra of the activity's intent as text, or null when it is absent.
     */
    public static String getExtra(Activity activity, String name) {
        Intent intent = activity.getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        Object value = extras == null ? null : extras.get(name);
        // Extras that are not strings are returned through toString.
        return value == null ? null : value.toString();
    }

    /**
     * Serialises maps, lists and arrays (nested) to JSON text; def when the value is null or can't
     * be serialised.
     */
    public static String toJson(Object o, String def) {
        try {
            Object json = toJsonValue(o);
            // Only an object or an array gives text. A scalar, or a null value turned into
            // JSONObject.NULL, gives def.
            String text = json instanceof JSONObject || json instanceof JSONArray ? json.toString() : null;
            return text == null ? def : text;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Converts a value to what org.json holds: maps to JSONObject, collections and arrays to
     * JSONArray, null to JSONObject.NULL.
     */
    private static Object toJsonValue(Object o) throws JSONException {
        if (o == null) {
            return JSONObject.NULL;
        } else if (o instanceof JSONObject || o instanceof JSONArray) {
            return o;
        } else if (o instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // Keys become text through String.valueOf, so a null key becomes "null". Keys that
                // give the same text overwrite each other.
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return json;
        } else if (o instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) o) {
                json.put(toJsonValue(item));
            }
            return json;
        } else if (o.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                json.put(toJsonValue(Array.get(o, i)));
            }
            return json;
        }
        Object wrapped = JSONObject.wrap(o);
        // A value that wrap cannot convert fails the whole conversion, so toJson returns def
        // instead of dropping the value.
        if (wrapped == null) {
            throw new JSONException("not serialisable: " + o.getClass().getName());
        }
        return wrapped;
    }

    /**
     * Parses a JSON object into a mutable map (nested objects as maps, arrays as lists); an empty
     * map when the text is blank or bad.
     */
    public static Map<String, Object> parseJson(String s) {
        if (ObjectUtils.isEmpty(s)) {
            // LinkedHashMap keeps the key order of the text.
            return new LinkedHashMap<>();
        }
        try {
            return fromJsonObject(new JSONObject(s));
        } catch (JSONException e) {
            // Bad text gives the same empty map as blank text, so callers cannot tell the two
            // apart.
            return new LinkedHashMap<>();
        }
    }

    /**
     * Parses a JSON array of objects into a mutable list of maps; elements that are not objects are
     * left out; an empty list when the text is blank or bad.
     */
    public static List<Map<String, Object>> parseList(String s) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (ObjectUtils.isEmpty(s)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(s);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    list.add(fromJsonObject((JSONObject) item));
                }
            }
            return list;
        } catch (JSONException e) {
            // On a parse error the partly filled list is dropped and a new empty list is returned.
            return new ArrayList<>();
        }
    }

    private static Map<String, Object> fromJsonObject(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return fromJsonObject((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            // JSON null becomes a Java null value, so the key stays present in the map.
            return null;
        }
        return value;
    }

    /**
     * A progress dialog showing the message msgRes.
     */
    public static ProgressDialog createProgressDialog(Context context, boolean cancelable, int msgRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setMessage(context.getString(msgRes));
        return dialog;
    }

    /**
     * Sets the content view and the title unless they are -1; up shows the action bar's up arrow
     * when there is an action bar.
     */
    public static void setupActivity(Activity activity, boolean up, int titleRes, int layoutRes) {
        // -1 means this step is skipped.
        if (layoutRes != -1) {
            activity.setContentView(layoutRes);
        }
        if (titleRes != -1) {
            activity.setTitle(titleRes);
        }
        ActionBar actionBar = activity.getActionBar();
        if (up && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the message msgRes in an alert with an OK button.
     */
    public static void showMessage(Activity activity, int msgRes) {
        new AlertDialog.Builder(activity)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows a help text under a title in an alert with an OK button.
     */
    public static void showHelp(Activity activity, String title, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows text in an alert; when finish, OK also finishes the activity.
     */
    public static void showNotice(final Activity activity, String text, final boolean finish) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (finish) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Shows the string res in a short toast.
     */
    public static void showToast(Context context, int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    /**
     * An explicit intent for cls with the given flags, and string extras from key, value pairs.
     */
    public static Intent createIntent(Context context, Class<?> cls, int flags, String... pairs) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(flags);
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /**
     * An intent picking openable content of the given mime type.
     */
    public static Intent buildPickIntent(String action, String mime) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        return intent;
    }

    /**
     * An intent creating a zip document, proposing fileName as its name.
     */
    public static Intent createDocumentIntent(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        return intent;
    }

    /**
     * Starts the settings screen of action in a new task; a failure to start is thrown to the
     * caller.
     */
    public static void startSettings(String action) {
        Intent intent = new Intent(action);
        // The app context is not an activity, so starting an activity from it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(intent);
    }

    /**
     * Opens the application details settings screen of this app in a new task.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Converts density independent pixels to pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The color as "#AARRGGBB" in upper-case hex.
     */
    public static String colorToString(int color) {
        // A negative int prints as its 8 two's complement digits, so 0xFF336699 gives "#FF336699".
        return String.format("#%08X", color);
    }

    /**
     * An Integer as is, text parsed as a color; def otherwise or when the text is no color.
     */
    public static int toColor(Object o, int def) {
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof CharSequence) {
            // Both exceptions from parsing are caught, and either one gives def.
            try {
                return Color.parseColor(o.toString());
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * A shape drawable with fill color and corner radius; a stroke is drawn when strokeWidth is
     * above zero.
     */
    public static GradientDrawable createShape(int shape, int fill, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Decodes the image behind uri; null when it can't be opened or decoded.
     */
    public static Bitmap loadBitmap(Uri uri) {
        try (InputStream in = App.getAppContext().getContentResolver().openInputStream(uri)) {
            // A null stream and an image that cannot be decoded both give null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compresses the bitmap into file; false when that fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the regular files of dir (no sub-folders) as a zip to out; out is left open.
     */
    public static void zip(File dir, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        // listFiles gives null when dir is missing or unreadable. The zip is then finished with no
        // entries.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Entries are named by the plain file name, so the zip holds no folders.
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        FileUtils.copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
        }
        // finish completes the zip without closing out. The caller closes the stream.
        zip.finish();
    }

    /**
     * Extracts the files of the zip behind uri into dir, each under its plain name.
     */
    public static void unzip(Uri uri, File dir) throws IOException {
        // The result is not checked, because an existing dir is fine.
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(App.getAppContext().getContentResolver().openInputStream(uri))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Only the last name part of each entry is used, so folders in the zip are
                    // flattened. Entries with the same name overwrite one another in zip order.
                    try (OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()))) {
                        FileUtils.copy(zip, out);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * A new map holding the same entries.
     */
    public static Map<String, Object> copyMap(Map<String, Object> map) {
        // The copy is shallow, so nested maps and lists are shared with the original.
        return new HashMap<>(map);
    }

    /**
     * Sets the activity title to prefix followed by label.
     */
    public static void applyLabel(Activity activity, String prefix, String label) {
        activity.setTitle(prefix + label);
    }

    /**
     * Sends a media key press (down, then up) through the audio manager.
     */
    public static void sendKey(int keyCode) {
        AudioManager audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // A down event followed by an up event forms one key press.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * The command without surrounding white space; "" for null.
     */
    public static String prepareCommand(String command) {
        return command == null ? "" : command.trim();
    }

    /**
     * True when the package is installed.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        if (pkg == null) {
            return false;
        }
        try {
            // Flags 0 ask only whether the package exists. The result is not used.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The launchable apps, one map per package with "package", "label" and "icon" (a Drawable).
     */
    public static List<Map<String, Object>> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, Map<String, Object>> apps = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            String pkg = info.activityInfo.packageName;
            // A package can have several launcher activities. Only the first one is kept, in the
            // order the query returns.
            if (!apps.containsKey(pkg)) {
                apps.put(pkg, ObjectUtils.mapOf(
                        "package", pkg,
                        "label", String.valueOf(appInfo.loadLabel(pm)),
                        "icon", appInfo.loadIcon(pm)));
            }
        }
        return new ArrayList<>(apps.values());
    }

    /**
     * Best effort to lift the hidden API restrictions by exempting every signature through
     * VMRuntime, reached by reflection on reflection; any failure is ignored.
     */
    public static void enableHiddenApis() {
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            // getRuntime takes no arguments, hence the empty Class array.
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", new Class<?>[0]);
            Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntime, "setHiddenApiExemptions",
                    new Class<?>[]{String[].class});
            // getRuntime is static, so there is no receiver.
            Object runtime = getRuntime.invoke(null);
            // Every class type descriptor starts with "L", so this one prefix covers all of them.
            setExemptions.invoke(runtime, new Object[]{new String[]{"L"}});
        } catch (Throwable e) {
            // not available on this system: nothing to lift
        }
    }
}
