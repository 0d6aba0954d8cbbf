/*
 * Checks that JsonUtils.JsonObject2HashMap fills the given map recursively: objects at any depth
 * become maps, arrays become lists, and strings, numbers and booleans keep their Java values.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void nestedObjectsAndArraysBecomeMapsAndLists() throws Exception {
        JSONObject obj = new JSONObject("{\"name\":\"a\",\"role\":{\"lv\":12,\"tags\":[\"x\",{\"k\":true},[1,2]]}}");
        HashMap<String, Object> map = new HashMap<String, Object>();
        JsonUtils.JsonObject2HashMap(obj, map);

        assertEquals("a", map.get("name"));
        Map<?, ?> role = (Map<?, ?>) map.get("role");
        assertEquals(12, role.get("lv"));
        List<?> tags = (List<?>) role.get("tags");
        assertEquals("x", tags.get(0));
        assertEquals(true, ((Map<?, ?>) tags.get(1)).get("k"));
        // The array inside an array also becomes a List, equal to Arrays.asList(1, 2) because List
        // equality compares elements.
        assertEquals(Arrays.asList(1, 2), tags.get(2));
    }
}
