/*
 * Holds one bus stop as plain fields: its id, parent id, title, coordinates and status. A caller
 * fills them one by one through the setters or all at once from a JSON object.
 */
package com.miraren.ygnbusguide.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bus stop record, serializable so it can travel in intents and bundles.
 */
public class BusStop implements Serializable {

    /**
     * Callers look stops up by this id, as the tests do through DatabaseAdapter.getBusStopById.
     */
    private int busStopId;
    private int parentId;
    private String title;
    /**
     * Latitude and longitude are kept as float, so values read as double are narrowed.
     */
    private float latitude;
    private float longitude;
    private int status;

    /**
     * Leaves the ints at 0 and the title null until the setters fill them.
     */
    public BusStop() {

    }

    /**
     * Reads the same keys as the bus_stop columns; a missing key throws JSONException.
     */
    public BusStop(JSONObject jsonObject) throws JSONException {
        this.busStopId = jsonObject.getInt("bus_stop_id");
        this.parentId = jsonObject.getInt("parent_id");
        this.title = jsonObject.getString("title");
        // The float cast keeps about 7 significant digits, so a latitude of 16.84091234 is stored
        // as about 16.84091.
        this.latitude = (float) jsonObject.getDouble("latitude");
        this.longitude = (float) jsonObject.getDouble("longitude");
        this.status = jsonObject.getInt("status");
    }

    public int getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(int busStopId) {
        this.busStopId = busStopId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
