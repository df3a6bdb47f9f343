/*
 * Overrides nothing and inherits all behavior from ActionBase unchanged.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

public class PlaceHolder extends ActionBase {
}
