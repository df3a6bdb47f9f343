package com.x1y9.action;

import java.util.Map;

/**
 * Base of the built-in actions: start runs the action with the parameters as args and the
 * environment as opts, and invoke reports its state through query.
 */
public class ActionBase extends ConfigAction {

    public void run(Map<String, Object> args, Map<String, Object> opts) {
    }

    /**
     * The state of the action, or null when it has none.
     */
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        return null;
    }

    /**
     * A long click triggers the secondary behaviour.
     */
    public boolean isSecondary(Map<String, Object> opts) {
        // Any other event, or no event at all, counts as primary.
        return "longclick".equals(opts.get("event"));
    }

    @Override
    public void start(Map<String, Object> env, Map<String, Object> para) {
        // The order flips here: start and invoke take the environment first, while run and query
        // take the parameters first as args and the environment as opts.
        run(para, env);
    }

    @Override
    public Object invoke(Map<String, Object> env, Map<String, Object> para) {
        return query(para, env);
    }
}
