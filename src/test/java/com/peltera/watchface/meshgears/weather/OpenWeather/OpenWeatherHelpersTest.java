/*
 * Plain JUnit checks of two static helpers. ConvertCondition maps numeric weather condition ids
 * onto the app's own codes, returning 3200 for ids outside the listed ranges, and
 * StringFormater.capitalize rewrites each word of a string.
 */
package com.peltera.watchface.meshgears.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpenWeatherHelpersTest {

    @Test
    public void conditionRangesMapToAppCodes() {
        // Each pair is an id and its expected code, and both ends of each range are listed so that
        // a boundary slip fails; for example, 501 and 502 split into codes 11 and 12.
        int[][] cases = {
                {200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {501, 11}, {502, 12}, {504, 12},
                {511, 10}, {520, 11}, {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41},
                {611, 8}, {612, 8}, {615, 5}, {620, 5}, {621, 10}, {622, 10}, {701, 15}, {771, 15},
                {781, 2}, {800, 32}, {801, 44}, {804, 44}, {900, 2}, {902, 2}, {903, 25}, {904, 36},
                {905, 24}, {906, 17}, {951, 44}, {952, 20}, {955, 20}, {956, 24}, {959, 24}, {960, 37},
                {961, 2}, {962, 2},
                // gaps and anything else: unknown
                {199, 3200}, {233, 3200}, {450, 3200}, {505, 3200}, {510, 3200}, {613, 3200},
                {623, 3200}, {700, 3200}, {782, 3200}, {805, 3200}, {963, 3200}, {-1, 3200},
        };
        for (int[] c : cases) {
            assertEquals("id " + c[0], c[1], ConvertCondition.ConvertConditionResult(c[0]));
        }
    }

    @Test
    public void capitalizeEachWord() {
        // Each word is lower-cased and then given a capital first letter; a trailing space is
        // dropped, a doubled inner space is kept, and a leading space yields an empty string.
        assertEquals("Tough Choices", StringFormater.capitalize("TOUGH CHOICES"));
        assertEquals("Heavy Rain", StringFormater.capitalize("HEAVY rain"));
        assertEquals("A  B", StringFormater.capitalize("a  b"));
        assertEquals("Rain", StringFormater.capitalize("rain "));
        assertEquals("", StringFormater.capitalize(" leading space"));
    }
}
