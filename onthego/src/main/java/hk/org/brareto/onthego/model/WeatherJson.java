/*
 * Gson model for a weather reading whose JSON uses one-letter keys, mapped here to temperature,
 * humidity, icon, warning icons and UV index. Missing numeric keys leave 0, and toString prints
 * the warning array through Arrays.toString, which shows "null" when it is absent.
 */
package hk.org.brareto.onthego.model;

import java.util.Arrays;

import com.google.gson.annotations.SerializedName;

public class WeatherJson {
    @SerializedName("t")
    public int temperature;
    @SerializedName("h")
    public int humidity;
    @SerializedName("i")
    public String weatherIcon;
    @SerializedName("w")
    public String[] warningIcons;
    @SerializedName("u")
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
