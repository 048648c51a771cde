/*
 * Reads typed values out of org.json objects into Option results, parses loose JSON text into Java
 * values, and converts JSON trees into Bundles, Lists, Maps and JSON strings. The typed getters
 * share one shape: fetch the raw value, accept only certain boxed classes, narrow or widen
 * numbers, and throw JSONException for anything else. The Optional and OrDefault variants test
 * has() first, so only a missing key yields EmptyOption or the default, while a present key of the
 * wrong type still throws. toBundle, toList and toMap recurse through nested objects and arrays,
 * and toBundle relies on allElementsOfType to choose a typed array.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONオブジェクトに関するユーティリティです。
 */
public final class JSONUtilities {
    /**
     * The (?i) flag after the leading spaces makes the words case-insensitive, so " TRUE " matches
     * and yields true.
     */
    private final static Pattern booleanPattern = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
    /**
     * Allows an optional sign and digits with spaces around them; " -42 " gives the group "-42".
     */
    private final static Pattern intPattern = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
    /**
     * Every part is optional, so the empty string also matches, with an empty group. An exponent
     * must be a lowercase e followed by a sign, so "1e+5" matches and "1e5" does not.
     */
    private final static Pattern doublePattern = Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:e[+\\-]\\d+)?)\\s*$");
    /**
     * Group 1 is the text between the outer double quotes; an inner quote must be written as \" to
     * stay inside the match.
     */
    private final static Pattern stringPattern = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");
    /**
     * Locale.US keeps the formatted digits and names independent of the device locale; this one
     * instance is shared by all callers.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * BooleanのJSON値を取得します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     * @return 指定したキーの値。
     *
     * @exception JSONException 値が不正もしくはキーが存在しない場合に発生します。
     */
    public final static Option/*<Boolean>*/ getBooleanOption(String name, JSONObject json) throws JSONException {
        // org.json's get throws JSONException when the key is missing, so absence and a wrong type
        // both end in an exception.
        Object value = json.get(name);
        // Only a real Boolean passes; the string "true" is rejected rather than coerced.
        if (value instanceof Boolean) {
            return OptionFactory.of(value);
        }

        throw new JSONException("invalid value.");
    }

    /**
     * IntegerのJSON値を取得します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     * @return 指定したキーの値。
     *
     * @exception JSONException 値が不正もしくはキーが存在しない場合に発生します。
     */
    public final static Option/*<Integer>*/ getIntOption(String name, JSONObject json) throws JSONException {
        Object value = json.get(name);
        // An Integer passes unchanged, while a Long or a Double is narrowed with intValue.
        if (value instanceof Integer) {
            return OptionFactory.of(value);
        }
        else if (value instanceof Long) {
            // Long.intValue keeps the low 32 bits, so 4294967297 becomes 1.
            return new PresentOption<>(((Long)value).intValue());
        }
        else if (value instanceof Double) {
            // Double.intValue truncates toward zero, so 3.9 gives 3 and -2.7 gives -2.
            return new PresentOption<>(((Double)value).intValue());
        }

        throw new JSONException("invalid value.");
    }

    /**
     * StringのJSON値を取得します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     * @return 指定したキーの値。
     *
     * @exception JSONException 値が不正もしくはキーが存在しない場合に発生します。
     */
    public final static Option/*<String>*/ getStringOption(String name, JSONObject json) throws JSONException {
        Object value = json.get(name);
        // Only a String passes; a number stored under the key is not turned into text.
        if (value instanceof String) {
            return OptionFactory.of(value);
        }

        throw new JSONException("invalid value.");
    }

    /**
     * 指定したキーが存在した場合にIntegerのJSON値を取得します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     * @return 指定したキーの値。
     *
     * @exception JSONException 値が不正な場合に発生します。
     */
    public final static Option/*<Integer>*/ getOptionalIntOption(String name, JSONObject json) throws JSONException {
        // has() guards only against absence: a present key of the wrong type still throws from
        // getIntOption.
        if (json.has(name)) {
            return getIntOption(name, json);
        }

        return EmptyOption.EMPTY;
    }

    /**
     * 指定したキーが存在した場合にStringのJSON値を取得します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     * @return 指定したキーの値。
     *
     * @exception JSONException 値が不正な場合に発生します。
     */
    public final static Option/*<String>*/ getOptionalStringOption(String name, JSONObject json) throws JSONException {
        if (json.has(name)) {
            return getStringOption(name, json);
        }

        return EmptyOption.EMPTY;
    }

    /**
     * ArrayのJSON値を取得します。キーが存在しない場合は空のOptionを返します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     * @return 指定したキーの値。
     */
    public final static Option/*<JSONArray>*/ getArrayOption(String name, JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when the value exists but is not an array, so only a
        // missing key gives the empty result.
        if (json.has(name))
            return OptionFactory.ofNullable(json.getJSONArray(name));
        return EmptyOption.EMPTY;
    }

    /**
     * JSONObjectのJSON値を取得します。このメソッドは、指定したキーが存在しない場合に空のOptionを返します。
     * @param name キー名。
     * @param json JSONオブジェクト。
     *
     * @return 指定したキーの値。
     */
    public final static Option/*<JSONObject>*/ getObjectOption(String name, JSONObject json) throws JSONException {
        // Same rule as getArrayOption: a present value that is not an object throws rather than
        // giving an empty result.
        if (json.has(name)) {
            return OptionFactory.ofNullable(json.getJSONObject(name));
        }
        return EmptyOption.EMPTY;
    }

    /**
     * IntegerのJSON値を取得します。このメソッドは、キーが存在しない場合にdefaultValueを返します。
     * @param json JSONオブジェクト。
     * @param name キー名。
     * @param defaultValue キーが存在しない場合にリターンする値。
     *
     * @return 指定したキーが存在する場合は指定したキーの値。それ以外の場合はdefaultValue。
     */
    public final static Option/*<Integer>*/ getIntOrDefault(JSONObject json, String name, Integer defaultValue) throws JSONException {
        if (json.has(name)) {
            return getIntOption(name, json);
        }

        // The default is wrapped without any check; per PresentOption, a null default yields an
        // option whose isPresent is false.
        return new PresentOption<>(defaultValue);
    }

    /**
     * LongのJSON値を取得します。このメソッドは、キーが存在しない場合にdefaultValueを返します。
     * @param json JSONオブジェクト。
     * @param name キー名。
     * @param defaultValue キーが存在しない場合にリターンする値。
     *
     * @return 指定したキーが存在する場合は指定したキーの値。それ以外の場合はdefaultValue。
     */
    public final static Option/*<Long>*/ getLongOrDefault(JSONObject json, String name, long defaultValue) throws JSONException {
        if (json.has(name)) {
            Object value = json.get(name);
            // A Long passes unchanged, an Integer is widened, and a Double is truncated, so 2.5
            // gives 2.
            if (value instanceof Long) {
                return OptionFactory.of(value);
            }
            else if (value instanceof Integer) {
                return new PresentOption<>(((Integer) value).longValue());
            }
            else if (value instanceof Double) {
                return new PresentOption<>(((Double) value).longValue());
            }

            throw new JSONException("invalid value.");
        }

        // The primitive default is boxed, so this path always returns a present option.
        return new PresentOption<>(defaultValue);
    }

    /**
     * BooleanのJSON値を取得します。このメソッドは、キーが存在しない場合にdefaultValueを返します。
     * @param json JSONオブジェクト。
     * @param name キー名。
     * @param defaultValue キーが存在しない場合にリターンする値。
     *
     * @return 指定したキーが存在する場合は指定したキーの値。それ以外の場合はdefaultValue。
     */
    public final static Option/*<Boolean>*/ getBooleanOrDefault(JSONObject json, String name, Boolean defaultValue) throws JSONException {
        if (json.has(name)) {
            return getBooleanOption(name, json);
        }

        // As with the other defaults, a null defaultValue gives an option that is not present.
        return new PresentOption<>(defaultValue);
    }

    /**
     * DoubleのJSON値を取得します。このメソッドは、キーが存在しない場合にdefaultValueを返します。
     * @param json JSONオブジェクト。
     * @param name キー名。
     * @param defaultValue キーが存在しない場合にリターンする値。
     *
     * @return 指定したキーが存在する場合は指定したキーの値。それ以外の場合はdefaultValue。
     */
    public final static Option/*<Double>*/ getDoubleOrDefault(JSONObject json, String name, Double defaultValue) throws JSONException {
        if (json.has(name)) {
            Object value = json.get(name);
            // An Integer or a Long is widened; a Long above 2^53 can round, e.g. 9007199254740993
            // becomes 9007199254740992.0.
            if (value instanceof Double) {
                return OptionFactory.of(value);
            }
            else if (value instanceof Long) {
                return new PresentOption<>(((Long)value).doubleValue());
            }
            else if (value instanceof Integer) {
                return new PresentOption<>(((Integer)value).doubleValue());
            }

            throw new JSONException("invalid value.");
        }

        return new PresentOption<>(defaultValue);
    }

    /**
     * ディスク上のファイルを含むか否かを表す設定を取得します。
     * @param json JSONオブジェクト。
     *
     * @return キーが存在した場合は値。それ以外の場合は空のOption。
     */
    public final static Option/*<Boolean>*/ getIncludeDiskFilesOption(JSONObject json) throws JSONException {
        // The key name is fixed; a missing key gives EmptyOption and a value that is not a Boolean
        // throws.
        if (json.has("includeDiskFiles")) {
            return getBooleanOption("includeDiskFiles", json);
        }

        return EmptyOption.EMPTY;
    }

    /**
     * JSON文字列を抽象値に変換します。
     * @param json JSON文字列。
     * @return 抽象値。
     */
    public final static Object parseValue(String json) {
        // Patterns are tried in a fixed order (boolean, integer, decimal, quoted string, object,
        // array) and the first success wins, so "42" becomes the Long 42, never a Double. Text
        // that fits none of them gives null; e.g. "" matches the decimal pattern with an empty
        // group, parseDouble throws, and every later step fails.
        Matcher matcher;

        matcher = booleanPattern.matcher(json);
        if (matcher.matches()) {
            // parseBoolean accepts only the bare word; with surrounding spaces, which the pattern
            // allows, the group holds the word alone.
            return Boolean.parseBoolean(matcher.group(1));
        }

        matcher = intPattern.matcher(json);
        if (matcher.matches() && matcher.groupCount() > 0) {
            String strValue = matcher.group(1);
            if (strValue == null) {
                return null;
            }

            // Long.parseLong throws beyond the long range; the catch then falls through to the
            // decimal pattern, so "9223372036854775808" comes back as a Double.
            try {
                return Long.parseLong(strValue);
            }
            catch (NumberFormatException exception) {
                // Overflow => Corrupted.
            }
        }

        matcher = doublePattern.matcher(json);
        if (matcher.matches() && matcher.groupCount() > 0) {
            String strValue = matcher.group(1);
            if (strValue == null) {
                return null;
            }

            try {
                // Reached for fractions, exponents and integers too large for long, e.g. " 2.5 "
                // gives 2.5; a lone "." matches the pattern but fails to parse and falls through.
                return Double.parseDouble(strValue);
            }
            catch (NumberFormatException exception) {
            }
        }

        matcher = stringPattern.matcher(json);
        if (matcher.matches() && matcher.groupCount() > 0) {
            String strValue = matcher.group(1);
            if (strValue == null) {
                return null;
            }

            // Only two escapes are undone, \" first and then \\, so the content a\"b gives a"b,
            // while sequences such as \n stay as a backslash and a letter.
            return strValue.replace("\\\"", "\"").replace("\\\\", "\\");
        }

        try {
            // Brace-delimited text becomes a JSONObject; on failure the array attempt follows.
            return new JSONObject(json);
        }
        catch (JSONException exception) {
        }

        try {
            return new JSONArray(json);
        }
        catch (JSONException exception) {
        }

        // Corrupted.
        return null;
    }

    /**
     * JSONオブジェクトをBundleに変換します。
     * @param json JSONオブジェクト。
     *
     * @return JSONObjectに相当するBundle。
     */
    public final static Bundle toBundle(JSONObject json) throws JSONException {
        // A null object gives null rather than an empty Bundle.
        if (json == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A JSON null comes back as JSONObject.NULL, which matches none of the checks below,
            // so that key is left out of the Bundle.
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject)value));
                continue;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray)value;
                // The order matters because allElementsOfType widens: [1, 2] becomes int[], an
                // array holding an Integer and a Long fails the Integer test and becomes long[],
                // and [1, 2.5] becomes double[]. An empty array passes the first test and is
                // stored as an empty boolean[].
                if (allElementsOfType(array, Boolean.class)) {
                    final int length = array.length();
                    boolean[] values = new boolean[length];
                    for (int x=0; x<length; x++) {
                        values[x] = array.getBoolean(x);
                    }
                    bundle.putBooleanArray(key, values);
                }
                else if (allElementsOfType(array, Integer.class)) {
                    final int length = array.length();
                    int[] values = new int[length];
                    for (int x=0; x<length; x++) {
                        values[x] = array.getInt(x);
                    }
                    bundle.putIntArray(key, values);
                }
                else if (allElementsOfType(array, Long.class)) {
                    final int length = array.length();
                    long[] values = new long[length];
                    for (int x=0; x<length; x++) {
                        values[x] = array.getLong(x);
                    }
                    bundle.putLongArray(key, values);
                }
                else if (allElementsOfType(array, Double.class)) {
                    final int length = array.length();
                    double[] values = new double[length];
                    for (int x=0; x<length; x++) {
                        values[x] = array.getDouble(x);
                    }
                    bundle.putDoubleArray(key, values);
                }
                else if (allElementsOfType(array, String.class)) {
                    bundle.putStringArray(key, toStringArray(array));
                }
                else if (allElementsOfType(array, JSONObject.class)) {
                    final int length = array.length();
                    Bundle[] values = new Bundle[length];
                    for (int x=0; x<length; x++) {
                        // Each element goes through the same recursion, so objects inside arrays
                        // become nested Bundles.
                        values[x] = toBundle(array.getJSONObject(x));
                    }
                    bundle.putParcelableArray(key, values);
                }
                // An array that fits no single type, such as one mixing strings and numbers or
                // holding a JSON null, is dropped without an error.
                continue;
            }
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)value);
                continue;
            }
            // Each scalar keeps its boxed type through the matching put call, so Integer and Long
            // land under different Bundle types.
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer)value);
                continue;
            }
            if (value instanceof Long) {
                bundle.putLong(key, (Long)value);
                continue;
            }
            if (value instanceof Double) {
                bundle.putDouble(key, (Double)value);
                continue;
            }
            if (value instanceof String) {
                bundle.putString(key, (String)value);
                continue;
            }
        }

        return bundle;
    }

    /**
     * JSON配列をString配列に変換します。
     * @param array 変換するJSON配列。
     *
     * @return String配列。arrayがnullの場合はnull。
     */
    public final static String[] toStringArray(JSONArray array) throws JSONException {
        // A null array gives null rather than an empty array.
        if (array == null) {
            return null;
        }

        final int length = array.length();
        String[] values = new String[length];
        for (int x=0; x<length; x++) {
            values[x] = array.getString(x);
        }
        return values;
    }

    /**
     * オブジェクトをJSON文字列に変換します。
     * @param object 変換するオブジェクト。
     *
     * @return JSON文字列。objectがnullの場合は"null"。
     */
    public final static String toJsonString(Object object) {
        // A null object gives the JSON literal null; JSONObject.NULL reaches the final toString,
        // which also prints null.
        if (object == null)
            return "null";

        if (object instanceof Map) {
            try {
                // If building the JSONObject throws NullPointerException, the Map falls through
                // the Collection and String tests to toString, giving Java's own map text rather
                // than JSON.
                return new JSONObject((Map)object).toString();
            }
            catch (NullPointerException exception) {
                // ignore.
            }
        }

        if (object instanceof Collection) {
            return new JSONArray((Collection)object).toString();
        }

        if (object instanceof String) {
            // Quotes, backslashes and control characters are escaped, so the page gets the same
            // string.
            return JSONObject.quote((String)object);
        }

        // Numbers and booleans print as their JSON literals, e.g. 42 or true.
        return object.toString();
    }

    /**
     * JSON配列をListに変換します。
     * @param array 変換するJSON配列。
     *
     * @return 変換したList。arrayがnullの場合はnull。
     */
    public final static ArrayList toList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        // Nested arrays and objects are converted recursively; other values, JSONObject.NULL
        // included, are added unchanged.
        ArrayList list = new ArrayList();
        final int length = array.length();
        for (int x=0; x<length; x++) {
            Object value = array.get(x);
            if (value instanceof JSONArray) {
                value = toList((JSONArray)value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }

            list.add(value);
        }
        return list;
    }

    /**
     * JSONオブジェクトをJava Mapに変換します。
     * @param json 変換するJSONオブジェクト。
     *
     * @return 変換したMap。jsonがnullの場合はnull。
     */
    public final static HashMap toMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        // A HashMap does not keep the JSON key order.
        HashMap map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray)value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * 配列のデータ型を判断します。
     * @param array 配列。
     * @param clazz 配列の型。
     *
     * @return 引数の型と配列のオブジェクトの型が一致した場合はtrue。nullの場合はfalse。
     */
    public final static boolean allElementsOfType(JSONArray array, Class clazz) {
        if (array == null) {
            return false;
        }

        // An empty array gives 0 matches out of 0 and so counts as all of any type; a null array
        // gives false.
        int matchCount = 0;
        final int length = array.length();
        for (int x=0; x<length; x++) {
            // A JSONObject.NULL element has its own class and never matches; an exact class test
            // is used, so a Long does not match Integer.
            // A whole number also counts as Long, and any number as Double, so an array that mixes
            // them is widened rather than left out.
            Object element = array.opt(x);
            // Trace for [1, 2.5]: with Long.class only the Integer counts, 1 of 2, so false; with
            // Double.class both elements are Numbers, so true.
            if (element.getClass() == clazz || (Long.class == clazz && element instanceof Integer)
                    || (Double.class == clazz && element instanceof Number)) {
                ++matchCount;
            }
        }
        return length == matchCount;
    }
}
