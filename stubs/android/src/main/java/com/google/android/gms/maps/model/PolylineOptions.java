// Stand-in for Play services' PolylineOptions (com.google.android.gms.maps.model): what a new line looks like.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Width and colour default to 0; Google Maps uses 10 and black.
 */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    boolean clickable;
    float width;
    int color;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
