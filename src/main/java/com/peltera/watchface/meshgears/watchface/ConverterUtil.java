package com.peltera.watchface.meshgears.watchface;

/**
 * Unit conversions for the weather complication.
 */
public class ConverterUtil {

    /**
     * Rounded to the nearest degree, e.g. 50 gives 10 and 33 gives 1.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
