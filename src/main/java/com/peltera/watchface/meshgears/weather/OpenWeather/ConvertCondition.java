package com.peltera.watchface.meshgears.weather.OpenWeather;

/**
 * Maps OpenWeather condition ids onto the app's own numeric condition codes; it keeps no state.
 */
public class ConvertCondition {
    /*
     * This takes Weather conditions from OpenWeather API and convert them.
     * Returns the app's condition code, 3200 if the condition is unknown.
     */
    public static int ConvertConditionResult(int currentCondition) {
        // 3200 is the fallback for any id that matches no range below, including gaps such as
        // 400-499, 505-510, 613-614, 623-700, 782-799 and anything negative.
        int convertedID = 3200;
        // Ranges are inclusive and none overlap, so the order of the branches does not change the
        // result; two source groups can share one code, e.g. 500 and 520 both give 11.
        if (currentCondition >= 200 && currentCondition <= 232){
            // Thunderstorm | 200 - 232
            convertedID = 4;
        } else if (currentCondition >= 300 && currentCondition <= 321){
            // Drizzle | 300 - 321
            convertedID = 9;
        } else if (currentCondition >= 500 && currentCondition <= 501){
            // Rain (Light/Moderate) | 500 - 501
            convertedID = 11;
        } else if (currentCondition >= 502 && currentCondition <= 504){
            // Rain (Severe) | 502 - 504
            convertedID = 12;
        } else if (currentCondition == 511){
            // Freezing rain | 511
            convertedID = 10;
        } else if (currentCondition >= 520 && currentCondition <= 521){
            // Shower rain (Light) | 520 - 521
            convertedID = 11;
        } else if (currentCondition >= 522 && currentCondition <= 531){
            // Shower rain (Heavy) | 522 - 531
            convertedID = 12;
        } else if (currentCondition == 600){
            // Snow (Light) | 600
            convertedID = 14;
        } else if (currentCondition == 601){
            // Snow (Regular) | 601
            convertedID = 16;
        } else if (currentCondition == 602){
            // Snow (Heavy) | 602
            convertedID = 41;
        } else if (currentCondition >= 611 && currentCondition <= 612){
            // Sleet | 611 - 612
            convertedID = 8;
        } else if (currentCondition >= 615 && currentCondition <= 620){
            // Rain/Snow mix (Light) | 615 - 620
            convertedID = 5;
        } else if (currentCondition >= 621 && currentCondition <= 622){
            // Snow/Rain mix (Heavy) | 621 - 622
            convertedID = 10;
        } else if (currentCondition >= 701 && currentCondition <= 771){
            // Mist, fog, dust, smoke, volcanic ash, squalls | 701 - 771
            convertedID = 15;
        } else if (currentCondition == 781){
            // Tornado | 781
            convertedID = 2;
        } else if (currentCondition == 800){
            // Clear | 800
            convertedID = 32;
        } else if (currentCondition >= 801 && currentCondition <= 804){
            // Cloudy | 801 - 804
            convertedID = 44;
        } else if (currentCondition >= 900 && currentCondition <= 902){
            // Tornado, Tropical Storm, Hurricane | 900 - 902
            convertedID = 2;
        } else if (currentCondition == 903){
            // Cold | 903
            convertedID = 25;
        } else if (currentCondition == 904){
            // Hot | 904
            convertedID = 36;
        } else if (currentCondition == 905){
            // Windy | 905
            convertedID = 24;
        } else if (currentCondition == 906){
            // Hail | 906
            convertedID = 17;
        } else if (currentCondition == 951){
            // Calm | 951
            convertedID = 44;
        } else if (currentCondition >= 952 && currentCondition <= 955){
            // Breeze | 952 - 955
            convertedID = 20;
        } else if (currentCondition == 956){
            // Windy | 956
            convertedID = 24;
        } else if (currentCondition >= 957 && currentCondition <= 959){
            // Windy | 957 - 959
            convertedID = 24;
        } else if (currentCondition == 960){
            // Thunderstorm | 960
            convertedID = 37;
        } else if (currentCondition == 961 || currentCondition == 962){
            // Tornado, Hurricane | 961 - 962
            convertedID = 2;
        }
        // Every branch only assigns, so exactly one code is returned per call and the method never
        // throws.
        return convertedID;
    }
}
