/*
 * Models a stored record as a JSON map with two views: the map holds the full current state, while
 * data holds only the changes to send. Until an object id is known, put records fields directly in
 * data; after that it records them under $set. save sends data to the class endpoint, and
 * SaveCallback then clears data and merges the response back through applyJSON. Fields that hold
 * other objects become pointer descriptors tracked in pointers, and the object can be written to a
 * Parcel.
 */
package com.obbelix.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CloudObject extends JSONObject implements Parcelable {
    protected String className;

    /**
     * Holds the pending changes for the next request; the response callbacks clear it before
     * applyJSON.
     */
    protected JSONObject data;

    /**
     * Maps a field name to its pointed object, so later responses can update that object in place.
     */
    protected Map<String, CloudObject> pointers;

    protected String objectId;

    public CloudObject(String className) {
        super();
        this.data = new JSONObject();
        this.pointers = new HashMap<String, CloudObject>();
        this.className = className;
        // super.put skips the override, so the shared timestamp stays out of data and is not sent.
        super.put("createAt", new Date(System.currentTimeMillis()));
        super.put("updateAt", super.get("createAt"));
    }

    public void setObjectId(String objectId) {
        // The id is also stored only in the map, not in data, and later puts then go under $set.
        super.put("_id", objectId);
        this.objectId = objectId;
    }

    public CloudObject getPointer(String name) {
        if (this.pointers.containsKey(name)) {
            return this.pointers.get(name);
        }

        return null;
    }

    @Override
    public Object put(String key, Object value) {
        JSONObject ptData;
        // Once an id exists, changes are nested as an update: a put of score 5 leaves data as
        // {$set: {score: 5}}.
        if (objectId != null && !data.containsKey("$set")) {
            data.put("$set", new JSONObject());
        }
        if (value instanceof CloudObject) {
            pointers.put(key, (CloudObject) value);
            ptData = new JSONObject();
            ptData.put("_type", "pointer");
            ptData.put("_class", ((CloudObject) value).className);
            if(((CloudObject) value).objectId != null) {
                ptData.put("_id", ((CloudObject) value).objectId);
            }
            // The same descriptor goes into both maps, so the _content added next shows in each.
            super.put(key, ptData);
            // _content is the pointed object's pending data, not its full state.
            ptData.put("_content", ((CloudObject) value).data);
            if (objectId == null) {
                data.put(key, ptData);
            } else {
                data.getJSONObject("$set").put(key, ptData);
            }
        } else {
            super.put(key, value);
            if (objectId == null) {
                data.put(key, value);
            } else {
                data.getJSONObject("$set").put(key, value);
            }
        }
        return this;
    }

    public static CloudObject create(String className, String objectId) {
        CloudObject object = new CloudObject(className);
        object.setObjectId(objectId);
        return object;
    }

    public void save(ObjectCallback callback) {
        SaveCallback saveCallback = new SaveCallback(this, callback);
        // With an id, sends to classes/<class>/<id> through CloudClient.post; without one, sends
        // to classes/<class> through CloudClient.get. Either way, only data goes out.
        if (objectId != null) {
            CloudClient.post(CloudClient.getClassesUrl() + this.className + "/" + this.objectId, data.toJSONString(), saveCallback);
        } else {
            CloudClient.get(CloudClient.getClassesUrl() + this.className, data.toJSONString(), saveCallback);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // CloudObjectCreator reads these four values back in exactly this order. The pointers map
        // is not written, so a read object starts without pointers.
        parcel.writeString(className);
        parcel.writeString(objectId);
        parcel.writeMap(this);
        parcel.writeMap(data);
    }

    protected void applyJSON(JSONObject jo) {
        // Sets objectId directly, so later puts go under $set; the loop below stores the _id key
        // itself.
        if(jo.containsKey("_id")) {
            objectId = jo.getString("_id");
        }
        for(Map.Entry<String, Object> e : jo.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            // Date strings become Date objects. An unparsable string stores null. The six-digit
            // fraction is microseconds, so its first three digits are the milliseconds.
            if ((key.equals("createAt") || key.equals("updateAt")) && e.getValue() instanceof String) {
                super.put(key, CloudObject.parseDate(((String) e.getValue()).replaceFirst("(\\.\\d{3})\\d{3}$", "$1"), "yyyy-MM-dd HH:mm:ss.SSS"));
                continue;
            }
            // A pointer that is already tracked is updated in place. Its pending data is dropped,
            // the response's _content is applied to it, and its id fills the descriptor if that is
            // missing.
            if(pointers.containsKey(key)) {
                CloudObject ptObj = getPointer(key);
                ptObj.data.clear();
                ptObj.applyJSON(jo.getJSONObject(key).getJSONObject("_content"));
                if(!this.getJSONObject(key).containsKey("_id")) {
                    this.getJSONObject(key).put("_id", ptObj.objectId);
                }
            } else if(v instanceof JSONObject && ((JSONObject)v).containsKey("_type")
                    && "pointer".equals(((JSONObject) v).getString("_type")) && ((JSONObject) v).containsKey("_id")) {
                // For a new pointer descriptor with an _id, builds a full object from _content
                // when present, or an id-only reference otherwise.
                JSONObject ptDesc = (JSONObject)v;
                if(ptDesc.containsKey("_content")) {
                    CloudObject ptObj = new CloudObject(ptDesc.getString("_class"));
                    ptObj.applyJSON(ptDesc.getJSONObject("_content"));
                    pointers.put(key, ptObj);
                } else {
                    CloudObject ptObj = CloudObject.create(ptDesc.getString("_class"), ptDesc.getString("_id"));
                    pointers.put(key, ptObj);
                }
                super.put(key, ptDesc);
                this.getJSONObject(key).put("_id", ptDesc.getString("_id"));
            } else {
                // Any other value is copied into the map only, and data is not touched.
                super.put(key, e.getValue());
            }
        }
    }

    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        for(Map.Entry<String, Object> e : entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            // Writes the six-digit microsecond fraction that applyJSON parses, so dates round-trip
            // through this text.
            if(v instanceof Date) {
                // For example, 12:30:45.123 prints as 12:30:45.123000.
                jObj.put(key, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'").format((Date) v));
            } else if(pointers.containsKey(key)) {
                CloudObject ptObj = getPointer(key);
                JSONObject ptContentDesc = new JSONObject();
                ptContentDesc.put("_type", "pointer");
                ptContentDesc.put("_class", ptObj.className);
                // _content is the pointed object's own toString text, so it nests as a string
                // rather than an object.
                ptContentDesc.put("_content", ptObj.toString());
                jObj.put(key, ptContentDesc);
            } else {
                jObj.put(key, v);
            }
        }
        return jObj.toJSONString();
    }

    public static final Creator CREATOR = new CloudObjectCreator();

    /**
     * Returns null when the text does not match the format; the exception is only printed.
     */
    public static Date parseDate(String dateStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
