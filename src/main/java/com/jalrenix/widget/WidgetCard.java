/*
 * Parcelable card holding a widget's RemoteViews, an attribute map and a timestamp, so it can
 * travel in intent extras between the animation activity and WidgetService.
 */
package com.jalrenix.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import java.util.Map;

public class WidgetCard implements Parcelable {

    private RemoteViews views;
    /**
     * A raw Map, so writeMap accepts only values that Parcel knows how to write.
     */
    private Map attributes;
    private long timestamp;

    public static final Creator CREATOR = new WidgetCardCreator();

    public WidgetCard() {
        super();
    }

    /**
     * Fields are read in the order writeToParcel writes them (views, map, timestamp); changing one
     * order without the other corrupts every card read back.
     */
    public WidgetCard(Parcel source) {
        views = source.readParcelable(null);
        attributes = source.readHashMap(null);
        timestamp = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(views, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeMap(attributes);
        dest.writeLong(timestamp);
    }

    public final RemoteViews getViews() {
        return views;
    }

    public final void setViews(RemoteViews views) {
        this.views = views;
    }

    public final Map getAttributes() {
        return attributes;
    }

    public final void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
