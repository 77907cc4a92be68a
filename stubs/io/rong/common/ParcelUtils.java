// Stand-in for the RongCloud IM SDK's ParcelUtils: writes and reads nullable values of a Parcel.
package io.rong.common;

import android.os.Parcel;

public class ParcelUtils {
    public static void writeToParcel(Parcel out, String value) {
        out.writeValue(value);
    }

    public static void writeToParcel(Parcel out, Long value) {
        out.writeValue(value);
    }

    public static void writeToParcel(Parcel out, Integer value) {
        out.writeValue(value);
    }

    public static String readFromParcel(Parcel in) {
        return (String) in.readValue(null);
    }

    public static Long readLongFromParcel(Parcel in) {
        return (Long) in.readValue(null);
    }

    public static Integer readIntFromParcel(Parcel in) {
        return (Integer) in.readValue(null);
    }
}
