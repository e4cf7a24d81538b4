package com.bridenia.goedustar.Helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list of JSONObjects. getItem and getCount read the list passed to the constructor
 * directly, so the adapter shows that same list rather than a copy.
 */
public class BasicJSONListAdapter extends ArrayAdapter<JSONObject> {
    protected ArrayList<JSONObject> jsonObjects;
    protected final Context context;

    public BasicJSONListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<JSONObject> jsonObjects) {
        super(context, resource, jsonObjects);
        this.jsonObjects = jsonObjects;
        this.context = context;
    }

    @Override
    public @Nullable JSONObject getItem(int position) {
        return jsonObjects.get(position);
    }

    @Override
    public int getCount() {
        return jsonObjects.size();
    }

    /**
     * Helper function to extract an array of JSONObjects from a JSONArray.
     * @param baseArray JSONArray to extract from
     * @return An ArrayList of JSONObjects, any non-JSONObjects found in the baseArray are omitted.
     */
    public static ArrayList<JSONObject> GetArrayList(JSONArray baseArray) {
        // The capacity is only the input length; the result can be shorter because entries that
        // are not objects are skipped.
        ArrayList<JSONObject> newArray = new ArrayList<JSONObject>(baseArray.length());
        for(int i = 0; i < baseArray.length(); i++) {
            try {
                // getJSONObject throws for any entry that is not an object, so that entry is
                // dropped without notice and the loop goes on.
                JSONObject currObject = baseArray.getJSONObject(i);
                newArray.add(currObject);
            } catch (JSONException e) { }
        }

        return newArray;
    }
}
