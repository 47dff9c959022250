/*
 * Turns a Gson JSON tree into plain Java values by recursion. Arrays become ArrayLists, objects
 * become LinkedTreeMaps that iterate in insertion order, and primitives become Boolean, String,
 * Long or Double. deserialize is the entry point Gson calls; it passes the whole element to read
 * and casts the result to a map.
 */
package com.syvonix.finochat.components.utils.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Deserializes JSON into maps, returning whole numbers as longs instead of doubles.
 */
public class MapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {

    @SuppressWarnings("unchecked")
    public Object read(JsonElement in) {

        if(in.isJsonArray()){
            List<Object> list = new ArrayList<Object>();
            JsonArray arr = in.getAsJsonArray();
            for (JsonElement anArr : arr) {
                list.add(read(anArr));
            }
            return list;
        }else if(in.isJsonObject()){
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            JsonObject obj = in.getAsJsonObject();
            Set<Entry<String, JsonElement>> entitySet = obj.entrySet();
            for(Map.Entry<String, JsonElement> entry: entitySet){
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }else if( in.isJsonPrimitive()){
            JsonPrimitive prim = in.getAsJsonPrimitive();
            if(prim.isBoolean()){
                return prim.getAsBoolean();
            }else if(prim.isString()){
                return prim.getAsString();
            }else if(prim.isNumber()){
                Number num = prim.getAsNumber();
                // whole numbers such as 3.0 are returned as long values
                if(num.doubleValue() == num.longValue())
                    return num.longValue();
                else{
                    return num.doubleValue();
                }
            }
        }
        // JSON null, and any primitive that none of the checks above match, gives null.
        return null;
    }

    @Override
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {
        // If the top-level JSON is an array or a primitive, read returns a List or a scalar, and
        // this cast throws ClassCastException.
        return (Map<String, Object>) read(json);
    }
}
