/*
 * Value object for one bus line, built either empty and filled through setters or directly from a
 * JSON object. Identity rests on busLineId alone: equals and hashCode both use it, so two
 * instances with the same id but different titles or colours count as one line in sets and maps.
 * It is Serializable so it can travel inside intent extras within the transit models that hold it.
 */
package com.miraren.ygnbusguide.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BusLine implements Serializable {

    private int busLineId;
    private String title;
    private String subTitle;
    private int lineColor;
    private int serialNo;
    private int status;

    public BusLine() {

    }

    /**
     * Every key is required; a missing key makes the JSONObject getter throw JSONException, so no
     * half-filled object reaches the caller.
     */
    public BusLine(JSONObject jsonObject) throws JSONException {
        this.busLineId = jsonObject.getInt("bus_line_id");
        this.title = jsonObject.getString("title");
        this.subTitle = jsonObject.getString("sub_title");
        this.lineColor = jsonObject.getInt("color");
        this.serialNo = jsonObject.getInt("serial_number");
        this.status = jsonObject.getInt("status");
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

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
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

    /**
     * Two lines are equal only when their ids match. Any argument that is not a BusLine, including
     * null, is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BusLine)) {
            return false;
        }
        BusLine busLine = (BusLine) o;
        return busLine.getBusLineId() == this.busLineId;
    }

    @Override
    public int hashCode() {
        // Returning the id itself gives equal lines equal hashes, as equals requires.
        return busLineId;
    }

    /**
     * Integer codes for the lineColor field; the list screen passes lineColor to ColorUtil to get
     * the colour it draws.
     */
    public static class LineColor {
        public static final int BROWN = 1;
        public static final int RED = 2;
        public static final int VIOLET = 3;
        public static final int BLUE = 4;
        public static final int GREEN = 5;
        public static final int ORANGE = 6;
    }
}
