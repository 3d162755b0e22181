/*
 * Creator behind WidgetCard.CREATOR that rebuilds cards through the Parcel constructor and
 * allocates typed WidgetCard arrays.
 */
package com.jalrenix.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class WidgetCardCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new WidgetCard(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new WidgetCard[size];
    }
}
