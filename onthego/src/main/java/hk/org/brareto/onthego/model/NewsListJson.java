package hk.org.brareto.onthego.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * One page of news headlines. Data is Parcelable so the list can be passed to the detail pager.
 */
public class NewsListJson {
    @SerializedName("data")
    public List<Data> data;

    /**
     * liveTime holds seconds since the epoch as a string. isRead is set from the stored read
     * states, never from JSON, and is not parcelled.
     */
    public static class Data implements Parcelable {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("thumbnail")
        public String thumbnail;
        @SerializedName("live_time")
        public String liveTime;

        public transient boolean isRead;

        public Data() {}

        public Data(Parcel parcel) {
            id = parcel.readString();
            title = parcel.readString();
            thumbnail = parcel.readString();
            liveTime = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(id);
            parcel.writeString(title);
            parcel.writeString(thumbnail);
            parcel.writeString(liveTime);
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel parcel) {
                return new Data(parcel);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
