/*
 * Quick settings tile 1; TileBase reads its entry index from this class name.
 */
package com.x1y9.app.tile;

public class Tile1 extends TileBase {}
