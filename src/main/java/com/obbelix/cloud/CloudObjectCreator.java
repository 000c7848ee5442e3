/*
 * Rebuilds a CloudObject from a Parcel in the order writeToParcel wrote it: class name, id, map
 * entries, then pending data.
 */
package com.obbelix.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

final class CloudObjectCreator implements Parcelable.Creator {
    public CloudObject[] createArray(int size) {
        return new CloudObject[size];
    }

    public CloudObject readObject(Parcel parcel) {
        // The parcelled map values read next replace the constructor's fresh createAt and
        // updateAt.
        CloudObject object = new CloudObject(parcel.readString());
        object.objectId = parcel.readString();
        parcel.readMap(object, JSONObject.class.getClassLoader());
        parcel.readMap(object.data, JSONObject.class.getClassLoader());
        return object;
    }

    @Override
    public Object[] newArray(int i) {
        return createArray(i);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readObject(parcel);
    }
}
