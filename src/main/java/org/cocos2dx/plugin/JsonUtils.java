/*
 * Converts org.json trees into plain Java collections, with JSONObject becoming HashMap and
 * JSONArray becoming ArrayList. The two methods call each other recursively at each nesting level.
 * Every other value, such as a string, number, Boolean or JSONObject.NULL, is stored as is. For
 * example, {"a":{"b":[1,2]}} becomes a map whose key a holds a HashMap with key b holding an
 * ArrayList [1, 2]. Both methods fill the caller's container in place and return nothing.
 */
package org.cocos2dx.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static void JsonObject2HashMap(JSONObject obj , HashMap<String,Object> map){
        // The order of keys follows obj.keys(), so entries reach the HashMap in no defined order.
        Iterator<String> it = obj.keys();

        while(it.hasNext())
        {
            // The try sits inside the loop, so a JSONException on one key is printed and only that
            // key is skipped. The remaining keys are still copied.
            try {
                String key = it.next();

                if(obj.get(key) instanceof JSONObject)
                {
                    HashMap<String,Object> sub = new HashMap<String, Object>();
                    // The empty child map is added before the recursion fills it, so the parent
                    // ends up holding that same map once it is populated.
                    map.put(key,sub);
                    JsonObject2HashMap((JSONObject)obj.get(key),sub);
                }
                else if(obj.get(key) instanceof JSONArray)
                {
                    ArrayList<Object> sub = new ArrayList<Object>();
                    map.put(key,sub);
                    JsonArray2List((JSONArray)obj.get(key),sub);
                }
                else
                {
                    map.put(key,obj.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void JsonArray2List(JSONArray array,ArrayList<Object> list)
    {
        // Indexes run from 0 to length minus 1, so an empty array leaves the list unchanged.
        for(int i = 0 ; i < array.length();i++)
        {
            try {
                if(array.get(i) instanceof JSONObject)
                {
                    HashMap<String, Object> sub = new HashMap<String, Object>();
                    list.add(sub);
                    JsonObject2HashMap((JSONObject)array.get(i),sub);
                }
                else if(array.get(i) instanceof JSONArray)
                {
                    ArrayList<Object> sub = new ArrayList<Object>();
                    list.add(sub);

                    JsonArray2List((JSONArray)array.get(i),sub);
                }
                else
                {
                    // Leaf values are appended in array order, so list positions match array
                    // indexes except where an index threw and was skipped.
                    list.add(array.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
