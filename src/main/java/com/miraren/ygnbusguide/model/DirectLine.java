/*
 * Holds one direct ride: a single bus line between two stops, with the number of stops in nobs.
 * Ordering compares nobs only, so sorting a list puts the shortest rides first.
 */
package com.miraren.ygnbusguide.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class DirectLine implements Serializable, Comparable<DirectLine> {

    private BusStop fromBusStop;
    private BusStop toBusStop;
    private BusLine busLine;
    private int nobs; //no of busStops

    public BusStop getFromBusStop() {
        return fromBusStop;
    }

    public void setFromBusStop(BusStop fromBusStop) {
        this.fromBusStop = fromBusStop;
    }

    public BusStop getToBusStop() {
        return toBusStop;
    }

    public void setToBusStop(BusStop toBusStop) {
        this.toBusStop = toBusStop;
    }

    public BusLine getBusLine() {
        return busLine;
    }

    public void setBusLine(BusLine busLine) {
        this.busLine = busLine;
    }

    public int getNobs() {
        return nobs;
    }

    public void setNobs(int nobs) {
        this.nobs = nobs;
    }

    @Override
    public int compareTo(@NonNull DirectLine o) {
        // Ascending by nobs: a ride of 5 stops against one of 8 gives -1, and equal counts give 0
        // even when the lines differ.
        return nobs > o.getNobs() ? 1 : nobs < o.getNobs() ? -1 : 0;
    }
}
