package com.x1y9.action;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base action backed by a string-keyed data map; subclasses fill data, and start, startQuiet and
 * invoke do nothing here.
 */
public class Action {
    protected Map<String, Object> data = new HashMap<>();

    /**
     * Reads the nested "action" entry of the given map and resolves it, so the result is null when
     * that entry has no usable id.
     */
    public static Action create(Map<String, Object> action) {
        return resolve(ObjectUtils.asMap(action.get("action")));
    }

    /**
     * Installs a binder that only handles the view with iconId; returning false for other views
     * leaves them to the adapter's default text binding.
     */
    public static void bindIcons(SimpleAdapter adapter, final int iconId) {
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view.getId() == iconId) {
                    ImageView imageView = (ImageView) view;
                    if (data instanceof Drawable) {
                        imageView.setImageDrawable((Drawable) data);
                    } else if (data instanceof Icon){
                        imageView.setImageIcon((Icon) data);
                    } else if (data instanceof Integer) {
                        imageView.setImageResource((int)data);
                    } else if (data instanceof Map || data == null) {
                        imageView.setImageIcon(buildIcon((Map) data));
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Builds an icon from a map with "type" (default "internal") and "id"; any failure, including
     * a null map, falls through to the generic app icon.
     */
    public static Icon buildIcon(Map<String, Object> iconData) {
        try {
            String type = ObjectUtils.asString(iconData.get("type"), "internal");
            String id = ObjectUtils.asText(iconData.get("id"));
            if ("internal".equals(type)) {
                // An unknown drawable name resolves to R.drawable.app via getDrawableId, so this
                // branch still yields an icon.
                return Icon.createWithResource(App.getAppContext(), App.getDrawableId(id));
            } else if ("external".equals(type)) {
                PackageManager pm = App.getAppContext().getPackageManager();
                try {
                    // Loading the icon of another package can fail if it is not installed or its
                    // icon is not a bitmap; both end up in the apps icon below.
                    Drawable drawable = pm.getApplicationInfo(id, 0).loadIcon(pm);
                    return Icon.createWithBitmap(((BitmapDrawable) drawable).getBitmap());
                } catch (Exception e) {
                    return Icon.createWithResource(App.getAppContext(), R.drawable.apps);
                }
            } else if ("dynamic".equals(type)) {
                return Icon.createWithResource(App.getAppContext(), R.drawable.dynamic);
            } else if ("svg".equals(type)) {
                // The SVG text is drawn once into a bitmap of the launcher icon size.
                Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                SVG.getFromString(ObjectUtils.asText(iconData.get("svg"))).renderToCanvas(new Canvas(bitmap), RenderOptions.create().viewPort(0, 0, 96, 96));
                return Icon.createWithBitmap(bitmap);
            }
        } catch (Exception e) {
            // skip
        }
        return Icon.createWithResource(App.getAppContext(), R.drawable.app);
    }

    /**
     * Ids under this app's own package name are treated as class names and instantiated
     * reflectively; any other id becomes a ServiceAction around the same map.
     */
    public static Action resolve(Map<String, Object> data) {
        String id = ObjectUtils.asText(ObjectUtils.getValue(data, "id"));
        if (ObjectUtils.isEmpty(id)) return null;

        if (id.startsWith(App.getAppContext().getPackageName())) {
            Action r = null;
            try {
                // Needs a public no-argument constructor; any error, including a class that is not
                // an Action, yields null rather than propagating.
                r = (Action) Class.forName(id).newInstance();
            } catch (Throwable e) {
                return null;
            }
            return r;
        } else return new ServiceAction(data);
    }

    public Object invoke(Map<String, Object> env, Map<String, Object> para) {
        return null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getId() {
        return ObjectUtils.asText(getData().get("id"));
    }

    public void start(Map<String, Object> env, Map<String, Object> para) {

    }

    /**
     * Everything before the last dot of the id, e.g. "a.b.C" gives "a.b"; a null id or one without
     * a dot gives null.
     */
    public String getPackageName() {
        String r = null;
        try {
            r = getId().substring(0, getId().lastIndexOf("."));
        } catch (Exception e) {
            // skip
        }
        return r;
    }

    public void startQuiet(Map<String, Object> env, Map<String, Object> para) {

    }

    public String getLabel() {
        return ObjectUtils.asText(getData().get("label"));
    }

    public List getPermissions() {
        return ObjectUtils.asList(getData().get("permission"));
    }

    /**
     * Checks each permission the action needs; a missing one opens its settings screen for result
     * 8, and the action stays unapplied until it is granted.
     */
    public boolean apply(Activity activity) {
        for (Object permission : getPermissions()) {
            if ("write_settings".equals(permission) && !App.checkWriteSettings(activity, getLabel(), true)
                    || "notification_policy".equals(permission) && !App.checkNotificationPolicy(activity, getLabel(), true)
                    || "device_admin".equals(permission) && !App.checkDeviceAdmin(activity, getLabel(), true)) {
                return false;
            }
            if ("overlay".equals(permission) && !App.canDrawOverlays()) {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())), 8);
                return false;
            }
        }
        return true;
    }

    public boolean isMultiLine() {
        return NumberUtils.toBoolean(getData().get("multiline"));
    }

    public boolean isGroup() {
        return NumberUtils.toBoolean(getData().get("group"));
    }

    public boolean hasLongClick() {
        return NumberUtils.toBoolean(getData().get("longclick"));
    }

}
