/*
 * Jackson target for a response whose data field is a map. Unknown fields are ignored, and each
 * getMapValueHelper call wraps whatever map was set last.
 */
package com.dormenix.agentapp.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dormenix.agentapp.utils.MapValueHelper;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetData {
    private Map<String, Object> data = new HashMap<>();

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public MapValueHelper getMapValueHelper() {
        return new MapValueHelper(data);
    }
}
