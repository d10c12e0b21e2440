/*
 * A bus stop extended with a stop count nobs, ordered by that count in ascending order, which the
 * transit line setters rely on when they sort.
 */
package com.miraren.ygnbusguide.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class TransitBusStop extends BusStop implements Serializable, Comparable<TransitBusStop> {

    private int nobs; //no of busStops

    public int getNobs() {
        return nobs;
    }

    public void setNobs(int nobs) {
        this.nobs = nobs;
    }

    @Override
    public int compareTo(@NonNull TransitBusStop o) {
        // Equal counts compare as 0, so sorting keeps such stops in their given order.
        return nobs > o.getNobs() ? 1 : nobs < o.getNobs() ? -1 : 0;
    }
}
