// Stand-in for Google Maps' Polyline; not the real library. Made by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private int color = 0xFF000000;

    public Polyline(List<LatLng> points) {
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
