/*
 * Holds one route of a bus line: its own id, the owning line's id, a title, a serial number and a
 * status. A caller fills these through the setters or from a JSON object. RouteListFragment shows
 * the titles of the routes it gets for one line id.
 */
package com.miraren.ygnbusguide.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named route of a bus line.
 */
public class Route implements Serializable {

    private int routeId;
    /**
     * The owning line's id; RouteListFragment asks for the routes of one line by this value.
     */
    private int busLineId;
    private String title;
    private int serialNo;
    private int status;

    /**
     * Leaves the ints at 0 and the title null until the setters fill them.
     */
    public Route() {

    }

    /**
     * Reads the same keys as the route columns; a missing key throws JSONException.
     */
    public Route(JSONObject jsonObject) throws JSONException {
        this.routeId = jsonObject.getInt("route_id");
        this.busLineId = jsonObject.getInt("bus_line_id");
        this.title = jsonObject.getString("title");
        // The field is serialNo but the JSON key is serial_number, so the two names do not match
        // one to one.
        this.serialNo = jsonObject.getInt("serial_number");
        this.status = jsonObject.getInt("status");
    }

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public int getBusLineId() {
        return busLineId;
    }

    public void setBusLineId(int busLineId) {
        this.busLineId = busLineId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
