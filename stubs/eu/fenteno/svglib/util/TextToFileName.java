/*
 * Stand-in for the maker's svg library, which no registry serves: only what the app calls.
 */
package eu.fenteno.svglib.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns speech texts into sound file names. A "|" marks where the supplier joined words.
 */
public class TextToFileName {

    /**
     * One path per word of the text: split on white space and "|", lower case, without
     * punctuation, with ä ö ü ß written as ae oe ue ss.
     */
    public static List<String> toSingleTokens(String prefix, String text, String suffix) {
        List<String> files = new ArrayList<String>();
        for (String token : text.split("[\\s|]+")) {
            String name = token.toLowerCase(Locale.GERMAN)
                    .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                    .replaceAll("[^\\p{L}\\p{N}_-]", "");
            if (!name.isEmpty()) {
                files.add(prefix + name + suffix);
            }
        }
        return files;
    }

    /** The text as it is spoken: without the "|" marks. */
    public static String toResourceString(String text) {
        return text.replace("|", "");
    }
}
