// Stand-in for Google Maps' Marker; not the real library. Made by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;  // the owning map's live marker list
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    public Marker(List<Marker> mapMarkers, LatLng position, String title) {
        this.mapMarkers = mapMarkers;
        this.position = position;
        this.title = title;
    }

    /** Shows this marker's info window and hides any other on the same map. */
    public void showInfoWindow() {
        if (!mapMarkers.contains(this)) {
            return;
        }
        for (Marker other : mapMarkers) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
