/*
 * Maps a bus line color constant from BusLine.LineColor to an Android color int using fixed hex
 * shades, so every line of one color is drawn with the same shade; an unrecognised value gives
 * black.
 */
package com.miraren.ygnbusguide.util;

import android.graphics.Color;

import com.miraren.ygnbusguide.model.BusLine;

public class ColorUtil {

    public static int convertToAndroidColorCode(int busLineColor) {
        // Black is the starting value, so an unmatched constant returns black even without the
        // default branch.
        int color = Color.BLACK;
        switch (busLineColor) {
            case BusLine.LineColor.BROWN:
                // Six-digit hex strings carry no alpha, so parseColor returns a fully opaque
                // color, here 0xFF6C4E2C.
                color = Color.parseColor("#6C4E2C"); //Brown
                break;
            case BusLine.LineColor.RED:
                color = Color.parseColor("#C44139"); //Red
                break;
            case BusLine.LineColor.VIOLET:
                color = Color.parseColor("#7B388C"); //Purple
                break;
            case BusLine.LineColor.BLUE:
                color = Color.parseColor("#364299"); //Blue
                break;
            case BusLine.LineColor.GREEN:
                color = Color.parseColor("#2C6F51"); //Green
                break;
            case BusLine.LineColor.ORANGE:
                color = Color.parseColor("#CB6A0B"); //Tangerine
                break;
            default:
                color = Color.BLACK;
                break;
        }
        return color;
    }
}
