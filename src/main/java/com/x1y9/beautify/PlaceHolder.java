package com.x1y9.beautify;

import action.core.base.ActionBase;

/**
 * An action with no behaviour of its own.
 */
public class PlaceHolder extends ActionBase {
}
