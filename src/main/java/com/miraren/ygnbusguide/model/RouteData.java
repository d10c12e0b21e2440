/*
 * Holds one coordinate of a bus line's drawn path with the owning line's id, a position number and
 * a status. A caller fills these through the setters or from a JSON object. A line's path is the
 * set of these points that share one busLineId, put in order by serialNo.
 */
package com.miraren.ygnbusguide.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a bus line's drawn route; serial_number gives the drawing order.
 */
public class RouteData implements Serializable {

    private int routeDataId;
    /**
     * Groups points by line: every point of one path carries the same bus line id.
     */
    private int busLineId;
    private float latitude;
    private float longitude;
    /**
     * Read from the JSON key serial_number; this class does not sort, so whoever draws must order
     * the points by this value.
     */
    private int serialNo;
    private int status;

    /**
     * Leaves every field at 0 until the setters fill it.
     */
    public RouteData() {

    }

    /**
     * Reads the same keys as the route_data columns; a missing key throws JSONException.
     */
    public RouteData(JSONObject jsonObject) throws JSONException {
        this.routeDataId = jsonObject.getInt("route_data_id");
        this.busLineId = jsonObject.getInt("bus_line_id");
        // Coordinates arrive as double and are narrowed to float, keeping about 7 significant
        // digits.
        this.latitude = (float) jsonObject.getDouble("latitude");
        this.longitude = (float) jsonObject.getDouble("longitude");
        this.serialNo = jsonObject.getInt("serial_number");
        this.status = jsonObject.getInt("status");
    }

    public int getRouteDataId() {
        return routeDataId;
    }

    public void setRouteDataId(int routeDataId) {
        this.routeDataId = routeDataId;
    }

    public int getBusLineId() {
        return busLineId;
    }

    public void setBusLineId(int busLineId) {
        this.busLineId = busLineId;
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
