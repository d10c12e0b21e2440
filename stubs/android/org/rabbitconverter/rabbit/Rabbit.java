// Stand-in for the Rabbit Zawgyi converter; not the real library. Hands on to ICU4J.
package org.rabbitconverter.rabbit;

import com.ibm.icu.text.Transliterator;

/**
 * Converts through ICU transliterators, not Rabbit's own regex replacement rules, in both
 * directions.
 */
public final class Rabbit {

    private static Transliterator toZawgyi;
    private static Transliterator toUnicode;

    private Rabbit() {
    }

    public static synchronized String uni2zg(String input) {
        if (input == null) {
            return null;
        }
        if (toZawgyi == null) {
            toZawgyi = Transliterator.getInstance("my-Zawgyi");
        }
        return toZawgyi.transliterate(input);
    }

    public static synchronized String zg2uni(String input) {
        if (input == null) {
            return null;
        }
        if (toUnicode == null) {
            toUnicode = Transliterator.getInstance("Zawgyi-my");
        }
        return toUnicode.transliterate(input);
    }
}
