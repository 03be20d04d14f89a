/*
 * Typed readers for org.json objects that share one rule, set in getOrThrow. When the key is
 * present, the value is parsed. When it is absent, the given default is returned, and a null
 * default makes the key required by throwing MissingPropertyException. Each typed getter supplies
 * a small Parser that reads its key from the whole object.
 */
package com.garrotor.advert.mraid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * A parser receives the enclosing object, not the value, and must look up its own key.
     */
    public interface Parser<T> {
        T parse(JSONObject o) throws JSONException;
    }

    public static <T> T getOrThrow(JSONObject input,
                                   String key, T defaultValue, Parser<T> parser) throws MissingPropertyException, JSONException {
        // Only presence is checked here. A present key whose value has the wrong type still fails
        // inside the parser with a JSONException.
        if (input.has(key)) {
            return parser.parse(input);
        } else if (defaultValue == null) {
            throw new MissingPropertyException(key);
        }

        return defaultValue;
    }

    /**
     * A null default makes the key mandatory. The value is never null when it reaches int
     * unboxing, because a missing key throws first.
     */
    public static int getInt(JSONObject input, String key) throws JSONException, MissingPropertyException {
        return getInt(input, key, null);
    }

    public static int getInt(JSONObject input, final String key, Integer defaultValue) throws JSONException, MissingPropertyException {
        return getOrThrow(input, key, defaultValue, new Parser<Integer>() {
            @Override public Integer parse(JSONObject o) throws JSONException {
                return o.getInt(key);
            }
        });
    }

    private static class IntArrayParser implements Parser<int[]> {
        private final String name;

        public IntArrayParser(String name) {
            this.name = name;
        }

        /**
         * Every element must convert to int, or array.getInt throws a JSONException. An empty JSON
         * array yields an empty int array.
         */
        @Override public int[] parse(JSONObject o) throws JSONException {
            final JSONArray array = o.getJSONArray(name);
            final int count = array.length();

            final int[] result = new int[count];
            for (int i = 0; i < count; i++) {
                result[i] = array.getInt(i);
            }

            return result;
        }
    }

    public static int[] getIntArray(JSONObject input, String key) throws JSONException, MissingPropertyException {
        // The default is a non-null empty array, so a missing key returns int[0] and never throws
        // MissingPropertyException.
        return JsonUtils.<int[]>getOrThrow(input, key, new int[0], new IntArrayParser(key));
    }

    /**
     * Required variant, so a missing key throws instead of returning null.
     */
    public static String getString(JSONObject input, String key) throws JSONException, MissingPropertyException {
        return getString(input, key, null);
    }

    public static String getString(JSONObject input, final String key, String defaultValue) throws JSONException, MissingPropertyException {
        return getOrThrow(input, key, defaultValue, new Parser<String>() {
            @Override public String parse(JSONObject o) throws JSONException {
                return o.getString(key);
            }
        });
    }

    /**
     * Returns a primitive boolean. Unboxing is never handed null, because a missing key throws
     * MissingPropertyException first.
     */
    public static boolean getBoolean(JSONObject input, String key) throws JSONException, MissingPropertyException {
        return getBoolean(input, key, null);
    }

    public static Boolean getBoolean(JSONObject input, final String key, Boolean defaultValue) throws JSONException, MissingPropertyException {
        return getOrThrow(input, key, defaultValue, new Parser<Boolean>() {
            @Override public Boolean parse(JSONObject o) throws JSONException {
                return o.getBoolean(key);
            }
        });
    }
}
