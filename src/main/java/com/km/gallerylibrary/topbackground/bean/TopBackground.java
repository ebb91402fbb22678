package com.km.gallerylibrary.topbackground.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One category of top backgrounds. It travels inside the category pages' arguments, so it goes
 * through a Parcel (or Java serialization) whole when the pager's state is saved.
 */
public class TopBackground implements Parcelable, Serializable {

    public String type;
    public String baseUrl;
    public ArrayList<TopBackgroundImage> images;

    public TopBackground(Parcel parcel) {
        type = parcel.readString();
        baseUrl = parcel.readString();
        images = (ArrayList<TopBackgroundImage>) parcel.readSerializable();
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(baseUrl);
        dest.writeSerializable(images);
    }

    public TopBackground() {

    }

    public static final Parcelable.Creator<TopBackground> CREATOR = new Parcelable.Creator<TopBackground>() {
        @Override
        public TopBackground createFromParcel(Parcel in) {
            return new TopBackground(in);
        }

        @Override
        public TopBackground[] newArray(int size) {
            return new TopBackground[size];
        }
    };

}
