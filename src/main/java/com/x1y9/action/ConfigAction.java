package com.x1y9.action;

import com.x1y9.app.App;

/**
 * Configured action whose data comes from the cached action whose id is the string resource named
 * after this class.
 */
public class ConfigAction extends Action {

    public ConfigAction() {
        // If no string resource carries the class name, the class name itself is used as the
        // lookup id.
        data = App.getAction(App.getStringByName(getClass().getName()));
    }

}
