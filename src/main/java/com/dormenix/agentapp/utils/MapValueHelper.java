/*
 * Wraps a loosely typed map, such as a parsed server response, and reads values by key with
 * lenient conversion. Each getter accepts the expected type or a convertible one. A missing or
 * mismatched value yields a default (0, false, null or an empty collection) instead of throwing.
 */
package com.dormenix.agentapp.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapValueHelper {
    private Map map;

    public MapValueHelper(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * Strings are trimmed and numbers go through toString, so a Double 3.0 gives "3.0"; anything
     * else, including a missing key, gives null.
     */
    public String getString(String key) {
        Object obj = this.map.get(key);
        String res;
        if (obj instanceof String) {
            res = ((String) this.map.get(key)).trim();
        } else if (obj instanceof Number) {
            res = obj.toString();
        } else {
            res = null;
        }

        return res;
    }

    /**
     * A string is trimmed before parsing, so " 2.5 " gives 2.5f; text that cannot be parsed gives
     * 0.
     */
    public float getFloat(String key) {
        Object obj = this.map.get(key);
        float result = 0;
        if (obj instanceof Number) {
            result = ((Number) obj).floatValue();
        } else if (obj instanceof String) {
            try {
                result = Float.valueOf(((String) obj).trim());
            } catch (Exception e) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3, but the string "3.9" fails Integer
     * parsing and gives 0.
     */
    public int getInt(String key){
        Object obj = this.map.get(key);
        int result = 0;
        if(obj instanceof Number) {
            result = ((Number) obj).intValue();
        }
        else if (obj instanceof String) {
            try{
                result = Integer.valueOf(((String) obj).trim());
            } catch (Exception e){
                result = 0;
            }
        }

        return result;
    }

    /**
     * Unlike getInt(key), the string is not trimmed here, so " 7" returns defaultValue.
     */
    public int getInt(String key, int defaultValue){
        Object obj = this.map.get(key);
        int result = defaultValue;
        if(obj instanceof Number) {
            result = ((Number) obj).intValue();
        }
        else if (obj instanceof String) {
            try{
                result = Integer.valueOf((String) obj);
            } catch (Exception e){
                result = defaultValue;
            }
        }

        return result;
    }

    public BigDecimal getBigDecimal(String key){
        Object obj = this.map.get(key);
        BigDecimal result;
        if (obj instanceof String) {
            try{
                result = new BigDecimal(((String) obj).trim());
            } catch (Exception e){
                result = new BigDecimal(0);
            }
        } else if(obj instanceof Number) {
            // Going through toString keeps the decimal text, so a Double 0.1 becomes exactly 0.1
            // and not its binary expansion.
            result = new BigDecimal(obj.toString());
        } else {
            result = new BigDecimal(0);
        }

        return result;
    }

    /**
     * Only a real Boolean counts; the string "true" or the number 1 gives false.
     */
    public boolean getBool(String key){
        Object obj = this.map.get(key);
        boolean result;
        if (obj instanceof Boolean) {
            result = (boolean) obj;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the stored map itself, so changes to the result change the wrapped data.
     */
    public Map<String, Object> getMap(String key) {
        Object obj = this.map.get(key);
        Map<String, Object> result;
        if (obj instanceof Map) {
            result = (Map) obj;
        } else{
            result = new HashMap<>();
        }
        return result;
    }

    /**
     * The element types of the stored list are not checked here.
     */
    public List<Map<String, Object>> getList(String key){
        Object obj = this.map.get(key);
        List result;
        if (obj instanceof List) {
            result = (List) obj;
        } else{
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * A comma string is split without trimming, so "a, b" gives ["a", " b"]; the Arrays.asList
     * result has a fixed size.
     */
    public List<String> getStringList(String key){
        Object obj = this.map.get(key);
        List result;
        if (obj instanceof List) {
            result = (List) obj;
        } else if (obj instanceof String) {
            String str = (String) obj;
            if (str.length() == 0) {
                result = new ArrayList<>();
            } else {
                result = Arrays.asList(str.split(","));
            }
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    public long getLong(String key){
        Object obj = this.map.get(key);
        long result = 0;
        if(obj instanceof Number) {
            result = ((Number) obj).longValue();
        }
        else if (obj instanceof String) {
            try{
                result = Long.valueOf(((String) obj).trim());
            } catch (Exception e){
                result = 0;
            }
        }

        return result;
    }

    /**
     * Treats the value as epoch milliseconds and formats it in the default time zone; 0, a missing
     * key or text that cannot be parsed gives null.
     */
    public String getDate(String key){
        long ts = getLong(key);
        if (ts == 0) {
            return null;
        }

        Date date = new Date(ts);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
}
