/*
 * Gives typed access to one stored shortcut map: its label, widget id and provider, icon and tint,
 * UI parameters, and the action with its parameters. Reads convert raw values with the ObjectUtils
 * and NumberUtils helpers, and writes put values straight back into the map. perform,
 * getDisplayLabel and toIcon each call Action.create on the current map, so they always see the
 * latest action. A null result from Action.create is handled as an entry with no action.
 */
package com.x1y9.action;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One stored shortcut entry. It wraps the stored map by reference, so every change lands in the
 * list that holds the map.
 */
public class TileEntry {
    /**
     * The caller's map, held without copying; every getter reads it and every setter writes it.
     */
    private final Map<String, Object> data;

    public TileEntry(Map<String, Object> data) {
        this.data = data;
    }

    public static TileEntry create() {
        return new TileEntry(new HashMap<>());
    }

    public Map<String, Object> toMap() {
        return data;
    }

    public String getLabel() {
        return ObjectUtils.asText(data.get("label"));
    }

    public void setLabel(String label) {
        data.put("label", label);
    }

    public int getWidgetId() {
        // -1 is the default handed to toInt when the stored widget value can't be read as a
        // number.
        return NumberUtils.toInt(data.get("widget"), -1);
    }

    /**
     * A bound widget no longer needs its provider, so the provider is dropped with it.
     */
    public void setWidgetId(int widgetId) {
        data.put("widget", widgetId);
        data.remove("provider");
    }

    public ComponentName getProvider() {
        // A missing provider becomes "", and unflattenFromString answers a string without "/" with
        // null.
        return ComponentName.unflattenFromString(ObjectUtils.asString(data.get("provider"), ""));
    }

    public void setProvider(ComponentName provider) {
        data.put("provider", provider.flattenToString());
    }

    /**
     * Runs the action with the entry's parameters; the environment names the source, the event and
     * the label. Nothing happens without an action.
     */
    public void perform(String source, String event) {
        Action action = Action.create(data);
        if (action != null) {
            // The environment comes first and the entry's parameters second; ActionBase.start
            // swaps them back into run(para, env).
            action.start(ObjectUtils.mapOf("source", source, "event", event, "label", getLabel()), getActionPara());
        }
    }

    public boolean isHorizontal() {
        return NumberUtils.toBoolean(getUiPara().get("horizontal"));
    }

    public String getDisplayLabel(String source) {
        Action action = Action.create(data);
        // The first non-empty label wins: the entry's own, then the action's, then the app string
        // named by source.
        return ObjectUtils.firstNotEmpty(getLabel(), action == null ? null : action.getLabel(), App.getStringByName(source));
    }

    /**
     * The entry's own icon, else the action's, with the tint applied.
     */
    public Icon toIcon() {
        Map<String, Object> icon = getIconPara();
        Action action = Action.create(data);
        // The action's icon is used only when the entry's icon has no type; a map created only by
        // setTint has no type, so the action's icon is shown with that tint on top.
        if (ObjectUtils.isEmpty(icon.get("type")) && action != null && action.getData().get("icon") != null) {
            icon = ObjectUtils.asMap(action.getData().get("icon"));
        }
        Icon result = Action.buildIcon(icon);
        if (!ObjectUtils.isEmpty(getTint())) {
            // toColor returns its default 0 when the stored tint text is not a color.
            result.setTint(ActivityUtils.toColor(getTint(), 0));
        }
        return result;
    }

    public Drawable getIcon(String source) {
        return toIcon().loadDrawable(App.getAppContext());
    }

    public String getIconType() {
        return ObjectUtils.asText(getIconPara().get("type"));
    }

    public Map<String, Object> getIconPara() {
        return ObjectUtils.asMap(data.get("icon"));
    }

    public void setIcon(Map<String, Object> icon) {
        data.put("icon", icon);
    }

    public String getTint() {
        return ObjectUtils.asText(getIconPara().get("tint"));
    }

    public void setTint(String tint) {
        ((Map<String, Object>) ObjectUtils.getOrPut(data, "icon", new HashMap<String, Object>())).put("tint", tint);
    }

    public boolean isContinuous() {
        return NumberUtils.toBoolean(data.get("continuous"));
    }

    public void setContinuous(boolean continuous) {
        data.put("continuous", continuous);
    }

    public Map<String, Object> getUiPara() {
        return ObjectUtils.asMap(data.get("ui"));
    }

    public void putUiPara(String name, Object value) {
        ((Map<String, Object>) ObjectUtils.getOrPut(data, "ui", new HashMap<String, Object>())).put(name, value);
    }

    public void setUiPara(Map<String, Object> ui) {
        data.put("ui", ui);
    }

    public Map<String, Object> getActionPara() {
        return ObjectUtils.asMap(data.get("para"));
    }

    public void setActionPara(Map<String, Object> para) {
        data.put("para", para);
    }

    /**
     * Stores the action and its parameters; fromAction also takes the label and icon of the
     * action.
     */
    public void setAction(Action action, Map<String, Object> para, boolean fromAction) {
        data.put("action", action.getData());
        data.put("para", para);
        if (fromAction) {
            data.put("label", action.getLabel());
            // When the action has no icon, putIfNotNull leaves the entry's current icon in place.
            ObjectUtils.putIfNotNull(data, "icon", action.getData().get("icon"));
        }
    }

    public int getRows() {
        // Rows and columns are read from the UI parameters, not from the top level of the map.
        return NumberUtils.toInt(getUiPara().get("rows"));
    }

    public int getColumns() {
        return NumberUtils.toInt(getUiPara().get("columns"));
    }
}
