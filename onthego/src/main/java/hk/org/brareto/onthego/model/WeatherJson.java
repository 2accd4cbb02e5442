package hk.org.brareto.onthego.model;

import java.util.Arrays;

import unnamed.JsonName;

/**
 * Single-letter JSON keys map to descriptive fields; the ints read 0 when absent.
 */
public class WeatherJson {
    @JsonName("t")
    public int temperature;
    @JsonName("h")
    public int humidity;
    @JsonName("i")
    public String weatherIcon;
    /**
     * This can be null if "w" is missing; Arrays.toString then prints "null".
     */
    @JsonName("w")
    public String[] warningIcons;
    @JsonName("u")
    public int uvIndex;

    @Override
    public String toString() {
        return "WeatherJson{" +
            "temperature=" + temperature +
            ", humidity=" + humidity +
            ", weatherIcon='" + weatherIcon + '\'' +
            ", warningIcons=" + Arrays.toString(warningIcons) +
            ", uvIndex=" + uvIndex +
            '}';
    }
}
