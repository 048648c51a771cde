/*
 * Converts between JSON descriptions of Android intents and real Intent and Bundle objects, and
 * passes activity results back to script callbacks. The constructor registers five script-callable
 * names, each bound to a LauncherMethod that carries this launcher. parseIntent reads a JSON
 * object into an Intent and hands each entry of its "extras" array to putJsonExtra, which picks an
 * IntentExtraType from the entry's "type" string and stores a checked, converted value. On the way
 * back, bundleToList turns a result Bundle into a list of {type, name, value} maps that use the
 * same type names. ActivityResultHandler and WebViewResultHandler receive an activity's outcome
 * and report it through dispatchEvent, sendError or the bridge.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部アプリケーション(Activity)に関するAPI。
 */
public class Launcher extends ApiExecutor
{
    /**
     * コンストラクタ。
     *
     * @param context コンテキスト。
     */
    public Launcher(Context context)
    {
        super(context);

        // Each script-visible name maps to a LauncherMethod holding this launcher and an integer
        // index. The indexes are not in registration order: openUrl gets 3 and canOpenUrl gets 2.
        // Renaming a key here changes the name scripts must call.
        registerObjectArgs("startActivity", new LauncherMethod(this, 0));
        registerObjectArgs("webView", new LauncherMethod(this, 1));
        registerObjectArgs("openUrl", new LauncherMethod(this, 3));
        registerObjectArgs("canOpenUrl", new LauncherMethod(this, 2));
        registerObjectArgs("canStartActivity", new LauncherMethod(this, 4));
    }

    /**
     * 指定されたBundleを結果用のオブジェクトに変換します。
     *
     * @param bundle Intentの追加データ。
     * @return 結果用のオブジェクト。
     */
    public static ArrayList bundleToList(Bundle bundle)
    {
        // A null Bundle yields null rather than an empty list, so callers can tell "no extras"
        // from "extras present but none convertible".
        if (bundle == null) {
            return null;
        }

        ArrayList<Map> extraList = new ArrayList<Map>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            IntentExtraType type = null;
            // Scalars and nulls go through typeOf. A null value, or an object of a type typeOf
            // does not know (for example a Parcelable), throws IllegalArgumentException; the catch
            // leaves type null, and the entry is silently dropped.
            if (value == null || !value.getClass().isArray()) {
                try {
                    type = IntentExtraType.typeOf(value);
                    if (IntentExtraType.BUNDLE == type) {
                        // Nested Bundles are converted recursively, so the "value" of a BUNDLE
                        // entry is itself a list of {type, name, value} maps.
                        value = bundleToList((Bundle) value);
                    }
                } catch (IllegalArgumentException e) {
                    // doNothing
                }
            } else {
                // For arrays the element class name is matched. Primitive arrays report names such
                // as "int", while object arrays report the fully qualified class name. A String[]
                // matches only the STRING branch, because its component class is String, not
                // CharSequence. Arrays of any other element type leave type null and are skipped.
                Class cls = value.getClass().getComponentType();
                if (cls != null) {
                    String className = cls.getName();
                    if (className.equals("double")) {
                        type = IntentExtraType.DOUBLE;
                    } else if (className.equals("int")) {
                        type = IntentExtraType.INT;
                    } else if (className.equals("byte")) {
                        type = IntentExtraType.BYTE;
                    } else if (className.equals("char")) {
                        type = IntentExtraType.CHAR;
                    } else if (className.equals("long")) {
                        type = IntentExtraType.LONG;
                    } else if (className.equals("boolean")) {
                        type = IntentExtraType.BOOLEAN;
                    } else if (className.equals("float")) {
                        type = IntentExtraType.FLOAT;
                    } else if (className.equals("short")) {
                        type = IntentExtraType.SHORT;
                    } else if (CharSequence.class.getName().equals(className)) {
                        type = IntentExtraType.CHAR_SEQUENCE;
                    } else if (String.class.getName().equals(className)) {
                        type = IntentExtraType.STRING;
                    }
                }
            }

            // Only entries with a recognised type are emitted. Each becomes a map whose "type" is
            // the same name putJsonExtra accepts, so a result can be described in the same shape
            // as a request.
            if (type != null) {
                Map<String, Object> table = new HashMap<String, Object>();
                table.put("type", type.typeName);
                table.put("name", key);
                table.put("value", value);
                extraList.add(table);
            }
        }

        return extraList;
    }

    /**
     * アクティビティ終了イベントハンドラ。結果のデータと追加データをコールバックへ渡します。
     */
    static final class ActivityResultHandler implements ApiExecutor.ActivityResultCallback
    {
        /**
         * Identifies the script callback that receives this activity's outcome.
         */
        public final String callbackId;
        /**
         * The launcher that owns the callback and dispatches events and errors for it.
         */
        public final Launcher launcher;

        /**
         * コンストラクタ。
         *
         * @param callbackId 結果を出力するコールバックのID。
         */
        public ActivityResultHandler(Launcher launcher, String callbackId)
        {
            this.launcher = launcher;
            this.callbackId = callbackId;
        }

        @Override
        public final void onResult(Intent result)
        {
            Map<String, Object> resultObj;
            // A non-null result becomes a map that may be empty. "data" and "extras" are added
            // only when present, so the script must treat both keys as optional.
            if (result != null) {
                resultObj = new HashMap<String, Object>();

                String data = result.getDataString();
                if (data != null) {
                    resultObj.put("data", data);
                }

                ArrayList extras = Launcher.bundleToList(result.getExtras());
                if (extras != null) {
                    resultObj.put("extras", extras);
                }
            } else {
                // A null result Intent is reported as a null payload, the same as a cancellation.
                resultObj = null;
            }
            launcher.dispatchEvent(callbackId, resultObj);
        }

        @Override
        public final void onCancel()
        {
            // 結果なし。
            launcher.dispatchEvent(callbackId, (Object) null);
        }

        @Override
        public final void onError()
        {
            // Any launch error is reported to the callback with error code 1002.
            launcher.sendError(1002, callbackId);
        }

        @Override
        public final void onStarted()
        {
            // doNothing.
        }
    }

    /**
     * アクティビティ終了イベントハンドラ。結果のURIをブリッジへ渡します。
     */
    static final class WebViewResultHandler implements ApiExecutor.ActivityResultCallback
    {
        public final String callbackId;
        public final Launcher launcher;

        /**
         * コンストラクタ。
         *
         * @param callbackId 結果を出力するコールバックのID。
         */
        public WebViewResultHandler(Launcher launcher, String callbackId)
        {
            this.launcher = launcher;
            this.callbackId = callbackId;
        }

        @Override
        public final void onResult(Intent result)
        {
            // The URI is taken only from the result Intent's data. Extras are ignored, and a
            // missing result or data gives null.
            final String uri = result != null && result.getData() != null ? result.getData().toString() : null;

            // The returned URI is loaded into the bridge only when a bridge reference exists and
            // still yields a bridge. Otherwise the result is dropped without notifying the script.
            if (uri != null && launcher.bridgeRef != null) {
                ApiBridge bridge = launcher.bridgeRef.get();
                if (bridge != null) {
                    bridge.loadUrl(uri);
                }
            }
        }

        @Override
        public final void onCancel()
        {
            // doNothing.
        }

        @Override
        public final void onError()
        {
            // Uses the same 1002 error code as ActivityResultHandler.
            launcher.sendError(1002, callbackId);
        }

        @Override
        public final void onStarted()
        {
            // The script callback fires as soon as the activity starts, not when it finishes.
            // Later results only affect the bridge, through loadUrl.
            launcher.dispatchEvent(callbackId);
        }
    }

    /**
     * Intentの追加データを出力します。
     *
     * @param bundle 出力先。
     * @param jsonBundleParam 追加データ。
     */
    public static void putJsonExtra(Bundle bundle, JSONObject jsonBundleParam) throws JSONException
    {
        // The descriptor must hold "type", "name" and "value". getString and get throw
        // JSONException when any of these is absent, and an unknown "type" throws
        // IllegalArgumentException. parseIntent turns both kinds of exception into a null Intent.
        String typeName = jsonBundleParam.getString("type");

        IntentExtraType type;
        if ("Boolean".equals(typeName)) {
            type = IntentExtraType.BOOLEAN;
        } else if ("Byte".equals(typeName)) {
            type = IntentExtraType.BYTE;
        } else if ("Char".equals(typeName)) {
            type = IntentExtraType.CHAR;
        } else if ("Short".equals(typeName)) {
            type = IntentExtraType.SHORT;
        } else if ("Integer".equals(typeName)) {
            type = IntentExtraType.INT;
        } else if ("Long".equals(typeName)) {
            type = IntentExtraType.LONG;
        } else if ("Float".equals(typeName)) {
            type = IntentExtraType.FLOAT;
        } else if ("Double".equals(typeName)) {
            type = IntentExtraType.DOUBLE;
        } else if ("CharSequence".equals(typeName)) {
            type = IntentExtraType.CHAR_SEQUENCE;
        } else if ("String".equals(typeName)) {
            type = IntentExtraType.STRING;
        } else if ("Bundle".equals(typeName)) {
            type = IntentExtraType.BUNDLE;
        } else {
            throw new IllegalArgumentException();
        }

        String key = jsonBundleParam.getString("name");
        Object value = jsonBundleParam.get("value");

        // The JSON shape of "value" chooses the branch. A JSONArray becomes a typed array extra, a
        // JSONObject is allowed only for Bundle, and anything else is a single value. Every
        // element must convert, or the whole extra fails with IllegalArgumentException.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int size = array.length();
            switch (type) {
            case BOOLEAN:
                boolean[] bArray = new boolean[size];
                for (int i = 0; i < size; i++) {
                    // asBoolean accepts true or false, or an integer where zero is false. For
                    // example, [true, 0, 5] becomes {true, false, true}.
                    bArray[i] = type.asBoolean(array.get(i));
                }
                bundle.putBooleanArray(key, bArray);
                break;
            case BYTE:
                byte[] bytes = new byte[size];
                for (int i = 0; i < size; i++) {
                    value = array.get(i);
                    // Byte values must be JSON integers and are narrowed by byteValue without a
                    // range check. For example, 300 is stored as 44 (300 - 256), and 200 is stored
                    // as -56.
                    if ("Byte".equals(typeName) && value instanceof Integer) {
                        bytes[i] = ((Integer) value).byteValue();
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                bundle.putByteArray(key, bytes);
                break;
            case CHAR:
                char[] chars = new char[size];
                for (int i = 0; i < size; i++) {
                    chars[i] = type.asChar(array.get(i));
                }
                bundle.putCharArray(key, chars);
                break;
            case SHORT:
                short[] shorts = new short[size];
                for (int i = 0; i < size; i++) {
                    value = array.get(i);
                    if ("Short".equals(typeName) && value instanceof Integer) {
                        // Short values are narrowed the same way. For example, 70000 becomes 4464
                        // (70000 - 65536).
                        shorts[i] = ((Integer) value).shortValue();
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                bundle.putShortArray(key, shorts);
                break;
            case INT:
                int[] ints = new int[size];
                for (int i = 0; i < size; i++) {
                    value = array.get(i);
                    if ("Integer".equals(typeName) && value instanceof Integer) {
                        ints[i] = ((Integer) value).intValue();
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                bundle.putIntArray(key, ints);
                break;
            case LONG:
                long[] longs = new long[size];
                for (int i = 0; i < size; i++) {
                    // Long arrays take Integer or Long elements. A fractional number such as 1.5
                    // arrives as a Double and is rejected.
                    longs[i] = type.asLong(array.get(i));
                }
                bundle.putLongArray(key, longs);
                break;
            case FLOAT:
                float[] floats = new float[size];
                for (int i = 0; i < size; i++) {
                    // Float arrays also accept Double elements, since JSON decimals are read as
                    // Double. For example, 0.1 is narrowed to the nearest float.
                    floats[i] = type.asFloat(array.get(i));
                }
                bundle.putFloatArray(key, floats);
                break;
            case DOUBLE:
                double[] doubles = new double[size];
                for (int i = 0; i < size; i++) {
                    doubles[i] = type.asDouble(array.get(i));
                }
                bundle.putDoubleArray(key, doubles);
                break;
            case CHAR_SEQUENCE:
                CharSequence[] charSequences = new CharSequence[size];
                for (int i = 0; i < size; i++) {
                    value = array.get(i);
                    if ("CharSequence".equals(typeName) && value instanceof String) {
                        // CharSequence elements must be JSON strings. They are stored as a
                        // CharSequence[], which bundleToList reports back as CharSequence only
                        // when the array's component class is exactly CharSequence.
                        charSequences[i] = (String) value;
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                bundle.putCharSequenceArray(key, charSequences);
                break;
            case STRING:
                String[] strings = new String[size];
                for (int i = 0; i < size; i++) {
                    value = array.get(i);
                    if ("String".equals(typeName) && value instanceof String) {
                        strings[i] = (String) value;
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                bundle.putStringArray(key, strings);
                break;
            case BUNDLE:
            // Arrays of Bundles cannot be expressed, so a JSONArray value with type "Bundle" is
            // rejected.
            default:
                throw new IllegalArgumentException();
            }

        } else if (value instanceof JSONObject) {
            // A Bundle value is a JSON object whose property values are each full extra
            // descriptors. The property keys themselves are ignored, and each inner "name" becomes
            // the key. For example, {"a": {"type":"Integer","name":"n","value":1}} yields a nested
            // Bundle holding n=1.
            if (IntentExtraType.BUNDLE == type) {
                Bundle bundleValue = new Bundle();
                JSONObject jsonObjectValue = (JSONObject) value;
                for (Iterator<String> i = jsonObjectValue.keys(); i.hasNext(); ) {
                    // The recursion propagates both exception types, so one bad nested descriptor
                    // rejects the outer extra too.
                    putJsonExtra(bundleValue, jsonObjectValue.getJSONObject(i.next()));
                }
                bundle.putBundle(key, bundleValue);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            // A single value that is neither an array nor an object lands here. JSONObject.NULL
            // matches no accepted Java type in any branch, so a null value always throws.
            switch (type) {
            case BOOLEAN:
                bundle.putBoolean(key, type.asBoolean(value));
                break;
            case BYTE:
                if ("Byte".equals(typeName) && value instanceof Integer) {
                    bundle.putByte(key, ((Integer) value).byteValue());
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            case CHAR:
                // asChar accepts a code number or a one-character string. For example, 65 and "A"
                // both store 'A', while "AB" or "" throws.
                bundle.putChar(key, type.asChar(value));
                break;
            case SHORT:
                if ("Short".equals(typeName) && value instanceof Integer) {
                    bundle.putShort(key, ((Integer) value).shortValue());
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            case INT:
                if ("Integer".equals(typeName) && value instanceof Integer) {
                    // Integer accepts only JSON integers. A value like 3.0 is parsed as a Double
                    // and rejected, not truncated.
                    bundle.putInt(key, (Integer) value);
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            case LONG:
                // A whole-number JSON value may arrive as Integer or Long depending on its
                // magnitude, and asLong accepts both.
                bundle.putLong(key, type.asLong(value));
                break;
            case FLOAT:
                bundle.putFloat(key, type.asFloat(value));
                break;
            case DOUBLE:
                bundle.putDouble(key, type.asDouble(value));
                break;
            case CHAR_SEQUENCE:
                if ("CharSequence".equals(typeName) && value instanceof String) {
                    bundle.putCharSequence(key, (String) value);
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            case STRING:
                if ("String".equals(typeName) && value instanceof String) {
                    bundle.putString(key, (String) value);
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            case BUNDLE:
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * 指定されたJSONオブジェクトからIntentを生成します。
     *
     * @param jsonIntentParam アクティビティ起動パラメータ。
     * @return 生成したIntent。生成に失敗した場合は{@code null}を返します。
     */
    public final Intent parseIntent(JSONObject jsonIntentParam)
    {
        String packageName;
        String className;
        String action;
        String uri;
        String type;
        JSONArray jsonCategories;
        String[] categories;
        JSONArray jsonExtras;
        Bundle extras;
        JSONArray jsonFlags;
        int flags;

        try {
            // All fields are optional. The JSONUtilities helpers yield null through getOrNull when
            // a key is absent, and any JSONException or NoSuchElementException from them makes the
            // whole parse return null.
            packageName = (String) JSONUtilities.getOptionalStringOption("package", jsonIntentParam).getOrNull();
            className = (String) JSONUtilities.getOptionalStringOption("class", jsonIntentParam).getOrNull();
            action = (String) JSONUtilities.getOptionalStringOption("action", jsonIntentParam).getOrNull();
            uri = (String) JSONUtilities.getOptionalStringOption("data", jsonIntentParam).getOrNull();
            type = (String) JSONUtilities.getOptionalStringOption("type", jsonIntentParam).getOrNull();
            jsonCategories = (JSONArray) JSONUtilities.getArrayOption("categories", jsonIntentParam).getOrNull();
            jsonExtras = (JSONArray) JSONUtilities.getArrayOption("extras", jsonIntentParam).getOrNull();
            jsonFlags = (JSONArray) JSONUtilities.getArrayOption("flags", jsonIntentParam).getOrNull();
        } catch (JSONException e) {
            return null;
        } catch (NoSuchElementException e) {
            return null;
        }

        if (jsonCategories != null) {
            // Every category must be a JSON string. A single non-string element rejects the intent
            // instead of skipping that category.
            if (JSONUtilities.allElementsOfType(jsonCategories, String.class)) {
                try {
                    categories = JSONUtilities.toStringArray(jsonCategories);
                } catch (JSONException e) {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            categories = null;
        }

        if (jsonExtras != null) {
            extras = new Bundle();
            // Extras are applied in array order into one Bundle, so a later entry with the same
            // name overwrites an earlier one. Any malformed entry, including a non-object element
            // (getJSONObject throws JSONException), returns null for the whole intent.
            for (int i = 0, s = jsonExtras.length(); i < s; i++) {
                try {
                    putJsonExtra(extras, jsonExtras.getJSONObject(i));
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (JSONException e) {
                    return null;
                }
            }
        } else {
            extras = null;
        }

        if (jsonFlags != null) {
            flags = 0;
            for (int i = 0, s = jsonFlags.length(); i < s; i++) {
                try {
                    // Flag names are OR-ed together. For example, ["ACTIVITY_NEW_TASK",
                    // "ACTIVITY_CLEAR_TOP"] gives FLAG_ACTIVITY_NEW_TASK |
                    // FLAG_ACTIVITY_CLEAR_TOP. An unknown or null name makes fromName throw
                    // IllegalArgumentException, which rejects the intent.
                    flags |= IntentFlag.fromName(jsonFlags.getString(i)).value;
                } catch (JSONException e) {
                    return null;
                } catch (NoSuchElementException | IllegalArgumentException e) {
                    return null;
                }
            }
        } else {
            // With no flags array, or an empty one, flags stays 0 and addFlags is skipped below.
            flags = 0;
        }

        Uri parsedUri;
        // The "data" string is parsed only after every other field has validated, so a URI problem
        // cannot leave a half-built Intent behind.
        if (uri != null) {
            parsedUri = Uri.parse(uri);
            if (parsedUri == null) {
                return null;
            }
        } else {
            parsedUri = null;
        }

        Intent intent = new Intent();

        // The class name takes priority. With a package it names an explicit component in that
        // package. Without one it resolves against this app's own package through the context. A
        // package alone only restricts which apps may handle an implicit intent.
        if (className != null) {
            if (packageName != null) {
                intent.setClassName(packageName, className);
            } else {
                intent.setClassName(context, className);
            }
        } else if (packageName != null){
            intent.setPackage(packageName);
        }

        if (action != null) {
            intent.setAction(action);
        }
        if (parsedUri != null) {
            intent.setData(parsedUri);
        }
        if (type != null) {
            intent.setType(type);
        }

        // Categories are added in order. Intent stores them as a set, so duplicates collapse.
        if (categories != null) {
            for (String category : categories) {
                intent.addCategory(category);
            }
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (flags != 0) {
            intent.addFlags(flags);
        }
        return intent;
    }

    /**
     * インテントに追加されたデータの型。
     */
    public enum IntentExtraType
    {
        /** Boolean */
        BOOLEAN("Boolean"),

        /** Byte */
        BYTE("Byte"),

        /** Char */
        CHAR("Char"),

        /** Short */
        SHORT("Short"),

        /** Int */
        INT("Integer"),

        /** Long */
        LONG("Long"),

        /** Float */
        FLOAT("Float"),

        /** Double */
        DOUBLE("Double"),

        /** CharSequence */
        CHAR_SEQUENCE("CharSequence"),

        /** String */
        STRING("String"),

        /** Bundle */
        BUNDLE("Bundle");

        /** 型名。 */
        public final String typeName;

        /**
         * コンストラクタ。
         *
         * @param typeName 型名。
         */
        IntentExtraType(String typeName)
        {
            // The type name is the exact string used in the JSON "type" field and in bundleToList
            // output.
            this.typeName = typeName;
        }

        /**
         * 指定されたオブジェクトからこれに対応するIntentType を返します。
         *
         * @param object 型を特定するオブジェクト。
         * @return 対応するIntentType 。
         * @throws IllegalArgumentException 対応するIntentType が存在しない場合に送出されます。
         */
        public static IntentExtraType typeOf(Object object)
        {
            // String is tested before CharSequence, so a plain String reports STRING. Only other
            // CharSequence implementations report CHAR_SEQUENCE. Null fails every instanceof test
            // and throws.
            if (object instanceof Boolean) {
                return BOOLEAN;
            } else if (object instanceof Byte) {
                return BYTE;
            } else if (object instanceof Character) {
                return CHAR;
            } else if (object instanceof Short) {
                return SHORT;
            } else if (object instanceof Integer) {
                return INT;
            } else if (object instanceof Long) {
                return LONG;
            } else if (object instanceof Float) {
                return FLOAT;
            } else if (object instanceof Double) {
                return DOUBLE;
            } else if (object instanceof String) {
                return STRING;
            } else if (object instanceof CharSequence) {
                return CHAR_SEQUENCE;
            } else if (object instanceof Bundle) {
                return BUNDLE;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * 指定されたオブジェクトを{@code boolean}として返します。
         *
         * @param obj オブジェクト。
         * @return {@code boolean}形式の結果。
         * @throws IllegalArgumentException 対応するIntentType が存在しない場合に送出されます。
         */
        public final boolean asBoolean(Object obj)
        {
            // Each as* conversion checks its own constant's name first, so calling it on a
            // different constant always throws. Putting the check here keeps the conversion rules
            // next to their type.
            if ("Boolean".equals(typeName)) {
                if (obj instanceof Boolean) {
                    return ((Boolean) obj).booleanValue();
                } else if (obj instanceof Integer) {
                    // Any non-zero Integer is true. For example, -1 and 2 both give true, and 0
                    // gives false.
                    return !Integer.valueOf(0).equals(obj);
                }
            }
            throw new IllegalArgumentException();
        }

        /**
         * 指定されたオブジェクトを{@code char}として返します。
         *
         * @param obj オブジェクト。
         * @return {@code char}形式の結果。
         * @throws IllegalArgumentException 対応するIntentType が存在しない場合に送出されます。
         */
        public final char asChar(Object obj)
        {
            if ("Char".equals(typeName)) {
                if (obj instanceof Integer) {
                    // The integer is cast to char, keeping its low 16 bits. For example, 65
                    // becomes 'A', and 65601 also becomes 'A' (65601 - 65536 = 65).
                    return (char) ((Integer) obj).intValue();
                } else if (obj instanceof String) {
                    String strValue = (String) obj;
                    // Only a string of exactly one char is accepted. A character outside the Basic
                    // Multilingual Plane is two chars long and is rejected.
                    if (strValue.length() == 1) {
                        return strValue.charAt(0);
                    }
                }
            }
            throw new IllegalArgumentException();
        }

        /**
         * 指定されたオブジェクトを{@code long}として返します。
         *
         * @param obj オブジェクト。
         * @return {@code long}形式の結果。
         * @throws IllegalArgumentException 対応するIntentType が存在しない場合に送出されます。
         */
        public final long asLong(Object obj)
        {
            if ("Long".equals(typeName)) {
                // Accepts Integer or Long only, because org.json yields Integer for small whole
                // numbers and Long for larger ones.
                if (obj instanceof Integer) {
                    return ((Integer) obj).longValue();
                } else if (obj instanceof Long) {
                    return ((Long) obj).longValue();
                }
            }
            throw new IllegalArgumentException();
        }

        /**
         * 指定されたオブジェクトを{@code float}として返します。
         *
         * @param obj オブジェクト。
         * @return {@code float}形式の結果。
         * @throws IllegalArgumentException 対応するIntentType が存在しない場合に送出されます。
         */
        public final float asFloat(Object obj)
        {
            if ("Float".equals(typeName)) {
                if (obj instanceof Integer) {
                    return ((Integer) obj).floatValue();
                } else if (obj instanceof Long) {
                    // Converting a Long or Double to float can lose precision. For example,
                    // 16777217 (2^24 + 1) becomes 16777216.0f.
                    return ((Long) obj).floatValue();
                } else if (obj instanceof Float) {
                    return ((Float) obj).floatValue();
                } else if (obj instanceof Double) {
                    return ((Double) obj).floatValue();
                }
            }
            throw new IllegalArgumentException();
        }

        /**
         * 指定されたオブジェクトを{@code double}として返します。
         *
         * @param obj オブジェクト。
         * @return {@code double}形式の結果。
         * @throws IllegalArgumentException 対応するIntentType が存在しない場合に送出されます。
         */
        public final double asDouble(Object obj)
        {
            if ("Double".equals(typeName)) {
                // Float is not accepted here, because org.json parses decimal numbers as Double.
                if (obj instanceof Integer) {
                    return ((Integer) obj).doubleValue();
                } else if (obj instanceof Long) {
                    return ((Long) obj).doubleValue();
                } else if (obj instanceof Double) {
                    return ((Double) obj).doubleValue();
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * アプリケーション起動時のFlags。
     */
    public enum IntentFlag
    {
        /** FLAG_ACTIVITY_CLEAR_TASK */
        ACTIVITY_CLEAR_TASK(Intent.FLAG_ACTIVITY_CLEAR_TASK),

        /** FLAG_ACTIVITY_CLEAR_TOP */
        ACTIVITY_CLEAR_TOP(Intent.FLAG_ACTIVITY_CLEAR_TOP),

        /** FLAG_ACTIVITY_MULTIPLE_TASK */
        ACTIVITY_MULTIPLE_TASK(Intent.FLAG_ACTIVITY_MULTIPLE_TASK),

        /** FLAG_ACTIVITY_NEW_DOCUMENT */
        ACTIVITY_NEW_DOCUMENT(Intent.FLAG_ACTIVITY_NEW_DOCUMENT),

        /** FLAG_ACTIVITY_NEW_TASK */
        ACTIVITY_NEW_TASK(Intent.FLAG_ACTIVITY_NEW_TASK),

        /** FLAG_ACTIVITY_NO_ANIMATION */
        ACTIVITY_NO_ANIMATION(Intent.FLAG_ACTIVITY_NO_ANIMATION),

        /** FLAG_ACTIVITY_SINGLE_TOP */
        ACTIVITY_SINGLE_TOP(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        /** フラグの値。 */
        public final int value;

        /**
         * コンストラクタ。
         *
         * @param value 値。
         */
        IntentFlag(int value)
        {
            // The value is the matching Intent flag bit, which parseIntent ORs into a single mask.
            this.value = value;
        }

        /**
         * 名前からフラグを取得します。
         *
         * @param name フラグ名。
         * @return 取得できたフラグ。該当するフラグが存在しない場合は{@link IllegalArgumentException}を送出します。
         * @throws IllegalArgumentException 該当するフラグが存在しない場合に送出されます。
         */
        public static IntentFlag fromName(String name)
        {
            // Matching is exact and case-sensitive on the enum-style names, without the "FLAG_"
            // prefix. For example, "activity_new_task" or "FLAG_ACTIVITY_NEW_TASK" throws.
            if (name != null) {
                switch (name) {
                case "ACTIVITY_CLEAR_TASK":
                    return ACTIVITY_CLEAR_TASK;
                case "ACTIVITY_CLEAR_TOP":
                    return ACTIVITY_CLEAR_TOP;
                case "ACTIVITY_MULTIPLE_TASK":
                    return ACTIVITY_MULTIPLE_TASK;
                case "ACTIVITY_NEW_DOCUMENT":
                    return ACTIVITY_NEW_DOCUMENT;
                case "ACTIVITY_NEW_TASK":
                    return ACTIVITY_NEW_TASK;
                case "ACTIVITY_NO_ANIMATION":
                    return ACTIVITY_NO_ANIMATION;
                case "ACTIVITY_SINGLE_TOP":
                    return ACTIVITY_SINGLE_TOP;
                default:
                    // go Through
                }
            }
            // Reached for null or any unmatched name, so callers receive an exception rather than
            // a null flag.
            throw new IllegalArgumentException();
        }
    }
}
