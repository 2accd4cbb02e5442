/*
 * Wraps a list of recommendation items so it can pass between Android components as a Parcelable.
 * writeToParcel writes the list as a typed list, and the Parcel constructor reads it back with the
 * item type's CREATOR, so the two must keep the same order and format.
 */
package hk.org.brareto.onthego.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ShortlistedRecommend implements Parcelable {
    public List<RecommendJson.Item> items;

    public ShortlistedRecommend() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null list is written as a length of -1 and reads back as null.
        parcel.writeTypedList(items);
    }

    public static final Parcelable.Creator<ShortlistedRecommend> CREATOR = new Parcelable.Creator<ShortlistedRecommend>() {
        @Override
        public ShortlistedRecommend createFromParcel(Parcel parcel) {
            return new ShortlistedRecommend(parcel);
        }

        @Override
        public ShortlistedRecommend[] newArray(int i) {
            return new ShortlistedRecommend[i];
        }
    };

    public ShortlistedRecommend(Parcel parcel) {// De-Parcel object
        items = parcel.createTypedArrayList(RecommendJson.Item.CREATOR);
    }
}
