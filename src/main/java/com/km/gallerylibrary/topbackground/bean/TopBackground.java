package com.km.gallerylibrary.topbackground.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Parcelable shell: the parcel constructor reads nothing and writeToParcel writes nothing, so an
 * instance passed through a Parcel arrives with type, baseUrl and images all null.
 */
public class TopBackground implements Parcelable, Serializable {

    public String type;
    public String baseUrl;
    public ArrayList<TopBackgroundImage> images;

    public TopBackground(Parcel parcel) {

    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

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
