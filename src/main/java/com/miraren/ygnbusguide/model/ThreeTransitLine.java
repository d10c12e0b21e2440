/*
 * Route that uses three bus lines. The first and last lines come from TransitLine and the middle
 * one is held here, with two lists of stops where a rider can change between lines. Its stop count
 * is stored directly, unlike in TwoTransitLine, where it is derived.
 */
package com.miraren.ygnbusguide.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ThreeTransitLine extends TransitLine implements Serializable {

    private BusLine secondBusLine;
    /**
     * Kept in the order given, because its setter does not sort.
     */
    private List<TransitBusStop> firstTransitStops;
    private List<TransitBusStop> secondTransitStops;
    private int nobs; //no of busStops

    public BusLine getSecondBusLine() {
        return secondBusLine;
    }

    public void setSecondBusLine(BusLine secondBusLine) {
        this.secondBusLine = secondBusLine;
    }

    public List<TransitBusStop> getFirstTransitStops() {
        return firstTransitStops;
    }

    public void setFirstTransitStops(List<TransitBusStop> firstTransitStops) {
        this.firstTransitStops = firstTransitStops;
    }

    public List<TransitBusStop> getSecondTransitStops() {
        return secondTransitStops;
    }

    public void setSecondTransitStops(List<TransitBusStop> secondTransitStops) {
        this.secondTransitStops = secondTransitStops;
        // Sorts in place by nobs in ascending order, which also reorders the caller's list; the
        // list must be non-null and mutable. For example, stops with nobs 7 and 3 become 3 and 7,
        // so index 0 holds the 3.
        Collections.sort(this.secondTransitStops);
    }

    public void setNobs(int nobs) {
        this.nobs = nobs;
    }

    @Override
    public int getNobs() {
        return nobs;
    }
}
