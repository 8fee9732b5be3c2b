package com.galdazo.firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between the Maps and Lists that the Realtime Database reads and writes and the JSON
 * that native code sends and receives.
 */
public class DataToData
{
    /**
     * Nested Maps and Lists become JSONObjects and JSONArrays. No checked exception is thrown, so
     * callers may use it outside a try.
     */
    public static JSONObject MapToJson(Map<String, Object> map)
    {
        return new JSONObject(map);
    }

    /**
     * Nested JSONObjects and JSONArrays become Maps and Lists, and JSON null becomes null, as
     * setValue takes them.
     */
    public static Map<String, Object> JsonToMap(JSONObject object) throws JSONException
    {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, JsonToData(object.get(key)));
        }
        return map;
    }

    static Object JsonToData(Object value) throws JSONException
    {
        if (value instanceof JSONObject)
            return JsonToMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++)
                list.add(JsonToData(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
