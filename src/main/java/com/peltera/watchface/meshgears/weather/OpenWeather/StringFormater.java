package com.peltera.watchface.meshgears.weather.OpenWeather;

/**
 * Only static helpers that reshape text for display.
 */
public class StringFormater {

    /*
     * Takes a String and return splitted string with first character upper-case and the rest lower-case.
     * Input: "TOUGH CHOICES"
     * Output: "Tough Choices"
     */
    public static String capitalize (String str) {
        // The result is rebuilt word by word, so runs of spaces survive as runs of spaces, e.g. "A
        // B" gives "A  B".
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, so trailing spaces are lost: "rain " gives "Rain". A
        // null str throws here.
        String[] words = str.split(" ");

        // If the text starts with a space the first word is empty and the whole result is "", even
        // when later words exist.
        if (words[0].length() > 0) {
            sb.append(Character.toUpperCase(words[0].charAt(0)));
            // Lowercasing the tail makes "HEAVY rain" come out as "Heavy Rain".
            sb.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());

            for (int i=1;i<words.length;i++) {
                sb.append(" ");
                // consecutive spaces leave empty words
                if (words[i].length() > 0) {
                    sb.append(Character.toUpperCase(words[i].charAt(0)));
                    sb.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }
        }
        return sb.toString();
    }
}
