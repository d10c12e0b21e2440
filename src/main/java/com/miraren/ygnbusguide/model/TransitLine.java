package com.miraren.ygnbusguide.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A trip with one or more changes between the first and the last bus line. The natural order is
 * by stop count, so sorting a list puts the shortest trip first.
 */
public abstract class TransitLine implements Serializable, Comparable<TransitLine> {

    private BusStop fromBusStop;
    private BusStop toBusStop;
    private BusLine firstBusLine;
    private BusLine lastBusLine;
    private int type; // 1: two lines, 2: three lines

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

    public BusLine getFirstBusLine() {
        return firstBusLine;
    }

    public void setFirstBusLine(BusLine firstBusLine) {
        this.firstBusLine = firstBusLine;
    }

    public BusLine getLastBusLine() {
        return lastBusLine;
    }

    public void setLastBusLine(BusLine lastBusLine) {
        this.lastBusLine = lastBusLine;
    }

    public int getType() {
        return type;
    }

    /**
     * Must match the subclass: TransitLineActivity casts by this value.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Stop count of the whole trip, derived by each subclass; it is also the sort key.
     */
    public abstract int getNobs();

    @Override
    public int compareTo(@NonNull TransitLine o) {
        // Compares without subtracting, so counts near the int limits cannot overflow the result.
        return getNobs() > o.getNobs() ? 1 : getNobs() < o.getNobs() ? -1 : 0;
    }
}
