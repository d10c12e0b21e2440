package com.miraren.ygnbusguide.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.rabbitconverter.rabbit.Rabbit;

public class FontUtil {

    /**
     * When this is false, forDisplay converts Unicode to Zawgyi for output and fromInput converts
     * Zawgyi to Unicode for input. When it is true, both methods return the string unchanged.
     */
    public static boolean isUnicodeFont;

    /**
     * Replaces each ASCII digit with its Myanmar digit. A minus sign passes through unchanged, so
     * -12 becomes "-၁၂".
     */
    public static String convertNumberToMMCharacter(int number) {
        String mmNumber = String.valueOf(number)
                .replaceAll("1", "၁")
                .replaceAll("2", "၂")
                .replaceAll("3", "၃")
                .replaceAll("4", "၄")
                .replaceAll("5", "၅")
                .replaceAll("6", "၆")
                .replaceAll("7", "၇")
                .replaceAll("8", "၈")
                .replaceAll("9", "၉")
                .replaceAll("0", "၀");
        return mmNumber;
    }

    public static String getMMDateString() {
        // Only the pattern letters are formatted. The month name and AM/PM marker follow the
        // device locale, not Myanmar.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy ခုနှစ်၊ MMMMလ dd ရက် a hh နာရီ mm မိနစ်", Locale.getDefault());
        String dateInMM = formatter.format(new Date());
        return dateInMM;
    }

    public static String forDisplay(String string) {
        return !isUnicodeFont ? Rabbit.uni2zg(string) : string;
    }

    public static String fromInput(String string) {
        return !isUnicodeFont ? Rabbit.zg2uni(string) : string;
    }
}
