/*
 * Route of two bus lines joined at one of several possible change stops, with its stop count taken
 * from the best of those stops.
 */
package com.miraren.ygnbusguide.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class TwoTransitLine extends TransitLine implements Serializable {

    private List<TransitBusStop> transitBusStops;

    public List<TransitBusStop> getTransitBusStops() {
        return transitBusStops;
    }

    public void setTransitBusStops(List<TransitBusStop> transitBusStops) {
        this.transitBusStops = transitBusStops;
        Collections.sort(this.transitBusStops);
    }

    @Override
    public int getNobs() {
        // The setter sorts in ascending order, so this returns the smallest count: stops with nobs
        // 12, 9 and 15 become 9, 12 and 15, and this returns 9. It fails if the setter was never
        // called or was given an empty list.
        return transitBusStops.get(0).getNobs();
    }

}
