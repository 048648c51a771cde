/*
 * Turns a JSON contents configuration into typed settings held in public lists and maps. The
 * constructor reads each top-level key on its own, and a key may take a short form (a string or
 * boolean) or a detailed form (an object, or an array of objects). The parse and add helpers turn
 * one object into one rule, and they drop that rule without error when a required field has the
 * wrong type or its regex does not compile. After construction, the status bar and navigation bar
 * maps always hold a ".*" entry, and the orientation and back-key lists always end with a rule
 * matching ".*". The getNotification methods read channel and group rules back, picking text for
 * the device language.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is filled by the constructor and then read directly through public fields. The
 * add...Rule methods are public too, so rules can also be appended later; a map rule whose key
 * already exists replaces the earlier one.
 */
public class ContentsConfig {

    /**
     * rootDir falls back to "./" and entryPath to "index.html" when the JSON lacks a string for
     * them.
     */
    public final String rootDir;
    public final String entryPath;

    /**
     * Keyed by the rule's URL regex text. LinkedHashMap keeps first-insertion order, and a
     * repeated key replaces the value in its original position. The constructor always leaves a
     * ".*" entry here.
     */
    public final LinkedHashMap<String, StatusBarRule> statusBarRules = new LinkedHashMap<>();
    /**
     * Built the same way as statusBarRules, and also always given a ".*" entry.
     */
    public final LinkedHashMap<String, NavigationBarRule> navigationBarRules = new LinkedHashMap<>();
    /**
     * These two lists keep configured rules in JSON order, and each ends with a shared default
     * rule whose pattern is ".*".
     */
    public final ArrayList<OrientationRule> orientationRules = new ArrayList<>();
    public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();
    /**
     * Only rules whose pattern compiled are stored here; urlRedirectRules keeps its pattern as raw
     * text instead.
     */
    public final ArrayList<UrlModifierRule> urlModifierRules = new ArrayList<>();
    public final ArrayList<UrlRedirectRule> urlRedirectRules = new ArrayList<>();
    /**
     * Group id to group rule, and channel id to channel rule; a repeated id overwrites the earlier
     * entry.
     */
    public final LinkedHashMap<String, NotificationChannelGroupRule> notificationChannelGroupRules = new LinkedHashMap<>();
    public final LinkedHashMap<String, NotificationChannelRule> notificationChannelRules = new LinkedHashMap<>();
    public final ArrayList<SecureUrlRule> secureUrlRules = new ArrayList<>();

    /**
     * override stays false unless the object form of customUserAgent sets it; userAgent stays null
     * when no template is given.
     */
    public boolean userAgentOverride = false;
    public String userAgent = null;
    /**
     * Both default to false and are set together by the boolean form of allowAutoPlay.
     */
    public boolean allowAutoPlayAudio = false;
    public boolean allowAutoPlayVideo  = false;

    /**
     * Filled from cacheControl.noCachePath, given as one string or an array.
     */
    public final ArrayList<String> noCachePaths = new ArrayList<>();

    public final ArrayList<OpenTargetBlankRule> openTargetBlankRules = new ArrayList<>();

    public final ArrayList<TextZoomRule> textZoomRules = new ArrayList<>();

    /**
     * A missing or mistyped key leaves its setting at the default. The context supplies package
     * data for user-agent placeholders, the application context for plugin construction, and the
     * context for parsing openTargetBlank webview options.
     */
    public ContentsConfig(Context context, JSONObject json) {

        Object opt;

        // opt is reused as scratch space for every key below.
        opt = json.opt("rootDir");
        if (opt instanceof String) { rootDir = (String) opt; }
        else { rootDir = "./"; }

        opt = json.opt("entryPath");
        if (opt instanceof String) { entryPath = (String) opt; }
        else { entryPath = "index.html"; }

        // The default bar colour comes from the shared ContentsManager instance and is used for
        // short forms and for the fallback rule.
        int statusBarColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
        opt = json.opt("statusBar");
        // Array form: each object becomes one rule through addStatusBarRule, keyed by its url.
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            // The array is used only when JSONUtilities.allElementsOfType accepts it for
            // JSONObject; otherwise no rules come from it and only the fallback below is added.
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {
                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) addStatusBarRule((JSONObject) opt);
                }
            }
        }
        else if (opt instanceof JSONObject)  { this.addStatusBarRule((JSONObject) opt); }
        else {

            // Short forms apply one style to every URL. An unrecognised string keeps NONE, so
            // "foo" acts like false, while true maps to DEFAULT.
            StatusBarStyle style = StatusBarStyle.NONE;

            if (opt instanceof String) {

                switch ((String) opt) {
                    case "dark": style = StatusBarStyle.DARK; break;
                    case "light": style = StatusBarStyle.LIGHT; break;
                    case "default": style = StatusBarStyle.DEFAULT; break;
                }
                this.statusBarRules.put(".*", new StatusBarRule(style, statusBarColor, false, false));
            }
            else if (opt instanceof Boolean) {

                if ((Boolean) opt) { style = StatusBarStyle.DEFAULT; }
                this.statusBarRules.put(".*", new StatusBarRule(style, statusBarColor, false, false));
            }
        }
        // Makes sure a catch-all exists whatever form was used. An absent key gives DEFAULT style
        // here, unlike false, which gave NONE above. An existing ".*" entry from an object rule or
        // a short form is not overwritten.
        if (!this.statusBarRules.containsKey(".*")) {
            this.statusBarRules.put(".*", new StatusBarRule(statusBarColor));
        }

        // Same shapes as statusBar, but "dark" is not a navigation style, so it falls through to
        // NONE.
        int navigationBarColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
        opt = json.opt("navigationBar");
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {
                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) addNavigationBarRule((JSONObject) opt);
                }
            }
        }
        else if (opt instanceof JSONObject)  { this.addNavigationBarRule((JSONObject) opt); }
        else {

            NavigationBarStyle style = NavigationBarStyle.NONE;

            if (opt instanceof String) {

                switch ((String) opt) {
                    case "light": style = NavigationBarStyle.LIGHT; break;
                    case "default": style = NavigationBarStyle.DEFAULT; break;
                }
                this.navigationBarRules.put(".*", new NavigationBarRule(style, navigationBarColor, false, false));
            }
            else if (opt instanceof Boolean) {

                if ((Boolean) opt) { style = NavigationBarStyle.DEFAULT; }
                this.navigationBarRules.put(".*", new NavigationBarRule(style, navigationBarColor, false, false));
            }
        }
        // Catch-all fallback for navigation, added only when no ".*" rule was set above.
        if (!this.navigationBarRules.containsKey(".*")) {
            this.navigationBarRules.put(".*", new NavigationBarRule(navigationBarColor));
        }

        opt = json.opt("orientation");
        // Single string: one rule for every page, with parseOrientation giving 1 for portrait, 2
        // for landscape and 0 otherwise.
        if (opt instanceof String) {
            this.orientationRules.add(new OrientationRule(parseOrientation((String) opt)));
        }
        else if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, String.class)) {

                // Values are bit flags OR-ed together. For example, ["portrait","landscape"] gives
                // 1|2 = 3, so both are allowed, and ["portrait","portrait"] stays 1.
                int orientation = 0;

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {
                    orientation |= parseOrientation(optDetail.optString(ii));
                }
                this.orientationRules.add(new OrientationRule(orientation));
            }
            else if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                // Array of objects: one rule per object, each with its own url pattern, kept in
                // array order.
                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {
                    this.orientationRules.add(parseOrientationRule(optDetail.optJSONObject(ii)));
                }
            }
        }
        else if (opt instanceof JSONObject) {

            JSONObject optDetail = (JSONObject) opt;
            this.orientationRules.add(parseOrientationRule(optDetail));
        }
        // Appended after all configured rules, so the list always ends with orientation 0 on
        // pattern ".*".
        this.orientationRules.add(OrientationRule.defaultRule);

        opt = json.opt("backKey");
        // Boolean form: turns the back key on or off for every page, because the null url becomes
        // ".*".
        if (opt instanceof Boolean) {
            this.backKeyRules.add(new BackKeyRule(null, (boolean) opt));
        }
        else if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0; ii<count; ii++) {
                    this.backKeyRules.add(parseBackKeyRule(optDetail.optJSONObject(ii)));
                }
            }
        }
        else if (opt instanceof JSONObject) {

            JSONObject optDetail = (JSONObject) opt;
            this.backKeyRules.add(parseBackKeyRule(optDetail));
        }
        // The shared default rule, disabled and matching ".*", always closes the list.
        this.backKeyRules.add(BackKeyRule.defaultRule);

        // Modifier rules keep array order; addUrlModifierRule skips entries missing pattern or
        // target, or with an invalid regex.
        opt = json.opt("urlModifier");
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {

                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) addUrlModifierRule((JSONObject) opt);
                }
            }
        }
        else if (opt instanceof JSONObject) { this.addUrlModifierRule((JSONObject) opt);
        }

        // Redirect rules keep array order and need string pattern and target fields.
        opt = json.opt("urlRedirect");
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {

                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) { this.addUrlRedirectRule((JSONObject) opt); }
                }
            }
        }
        else if (opt instanceof JSONObject) { this.addUrlRedirectRule((JSONObject) opt); }

        // Only an object form of notification is read; channels and groups come from its nested
        // keys.
        opt = json.opt("notification");
        if (opt instanceof JSONObject) {

            JSONObject optDetail = (JSONObject) opt;

            // A channel given as one object or as an array of objects is stored with no group.
            opt = optDetail.opt("channel");
            if (opt instanceof JSONObject) {
                addNotificationChannelRule(null, (JSONObject) opt);
            }
            else {

                if (opt instanceof JSONArray) {

                    JSONArray optArray = (JSONArray) opt;
                    if (JSONUtilities.allElementsOfType(optArray, JSONObject.class)) {

                        int count = optArray.length();
                        for (int ii=0 ; ii<count ; ii++) {
                            addNotificationChannelRule(null, optArray.optJSONObject(ii));
                        }
                    }
                }
            }

            // Groups are read whatever form "channel" takes.
            opt = optDetail.opt("group");
            // A single group object registers that group together with the channels nested inside
            // it.
            if (opt instanceof JSONObject) {
                addNotificationChannelGroupRule((JSONObject) opt);
            }
            else {

                if (opt instanceof JSONArray) {

                    JSONArray optArray = (JSONArray) opt;
                    if (JSONUtilities.allElementsOfType(optArray, JSONObject.class)) {

                        int count = optArray.length();
                        for (int ii=0 ; ii<count ; ii++) {
                            addNotificationChannelGroupRule(optArray.optJSONObject(ii));
                        }
                    }
                }

                // When group is not a single object, the notification object itself is also
                // offered as a channel. It becomes an ungrouped channel only if it carries its own
                // id and name; otherwise addNotificationChannelRule ignores it.
                addNotificationChannelRule(null, optDetail);
            }
        }


        // Secure URL rules keep array order; addSecureUrlRule drops invalid entries.
        opt = json.opt("secureUrl");
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {

                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) { this.addSecureUrlRule((JSONObject) opt); }
                }
            }
        }
        else if (opt instanceof JSONObject) { this.addSecureUrlRule((JSONObject) opt); }



        // Reset explicitly, so the string and object forms both start from the same state.
        this.userAgentOverride = false;
        this.userAgent = null;
        opt = json.opt("customUserAgent");
        if (opt != null) {

            // String form sets only the template; override stays false.
            if (opt instanceof String) {
                this.userAgent = (String) opt;
            }
            else if (opt instanceof JSONObject) {
                // Object form supplies the template under userAgent and the override flag.
                JSONObject optDetail = (JSONObject) opt;
                this.userAgent = optDetail.optString("userAgent");
                this.userAgentOverride = optDetail.optBoolean("override");
            }
        }
        // Fills placeholders in the template. replaceAll treats its first argument as a regex,
        // hence the escaped $. Because a match needs the $ right before APP, "$BASE_APP_VERSION"
        // is not consumed by the "$APP_VERSION" replacement.
        if (this.userAgent != null) {
            try {

                Context app = context.getApplicationContext();
                String packageName = app.getPackageName();
                PackageInfo packageInfo = app.getPackageManager().getPackageInfo (packageName, 0);
                // getLongVersionCode exists from API 28 (P); older devices read the int
                // versionCode field.
                long packageBuild = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.getLongVersionCode() : packageInfo.versionCode;

                // Example: template "Hybrid/$APP_VERSION ($PLATFORM_NAME $PLATFORM_VERSION)" with
                // versionName 2.1 on Android 13 becomes "Hybrid/2.1 (Android 13)". If the package
                // is not found, the exception skips this assignment and the raw template is kept.
                this.userAgent = this.userAgent
                        .replaceAll("\\$APP_ID", packageName)
                        .replaceAll("\\$APP_VERSION", packageInfo.versionName)
                        .replaceAll("\\$APP_BUILD", String.valueOf(packageBuild))
                        .replaceAll("\\$APP_UUID", Preferences.getAppUuid(context))
                        .replaceAll("\\$BASE_APP_VERSION", "0.24.8")
                        .replaceAll("\\$DEVICE_NAME", Build.MODEL)
                        .replaceAll("\\$PLATFORM_NAME", "Android")
                        .replaceAll("\\$PLATFORM_VERSION", Build.VERSION.RELEASE);

            } catch (PackageManager.NameNotFoundException e) { }
        }

        // A boolean sets audio and video together. The object form reads each separately, and
        // missing entries default to false.
        opt = json.opt("allowAutoPlay");
        if (opt instanceof Boolean) {

            this.allowAutoPlayAudio = (Boolean) opt;
            this.allowAutoPlayVideo = (Boolean) opt;
        }
        else if (opt instanceof JSONObject) {

            JSONObject optDetail = (JSONObject) opt;
            this.allowAutoPlayAudio = optDetail.optBoolean("audio", false);
            this.allowAutoPlayVideo = optDetail.optBoolean("video", false);
        }

        // Only the keys of the plugin object matter below; its values are not read here.
        JSONObject pluginSpecs = json.optJSONObject("plugin");
        if (pluginSpecs != null) {

            // Any failure leaves the remaining loop: plugins built so far stay registered, and
            // later ones are not built.
            try {

                HashMap plugins = JSONUtilities.toMap(pluginSpecs);
                if (plugins != null) {

                    PluginManager pm = PluginManager.getInstance();
                    // Locks the shared instance map, so the contains check and put for a plugin
                    // are not interleaved with other code locking on it.
                    synchronized (pm.pluginInstances) {

                        // Walks the registered plugin specs rather than the JSON keys, so a
                        // configured name with no registered spec is ignored.
                        for (Map.Entry<String, PluginClassSpec> e : PluginManager.pluginSpecs.entrySet()) {

                            PluginClassSpec p = e.getValue();
                            Objects.requireNonNull(p);
                            // Each plugin that the contents name is made once, for the whole app.
                            if (plugins.containsKey(e.getKey()) && !pm.pluginInstances.containsKey(e.getKey())) {
                                // Built by reflection through a public constructor taking a
                                // Context, with the application context passed in. The cast needs
                                // the class to implement IPluginBase.
                                pm.pluginInstances.put(e.getKey(), (IPluginBase) p.pluginClass.getConstructor(Context.class).newInstance(context.getApplicationContext()));
                            }
                        }
                    }
                }
            }
            catch (JSONException | ReflectiveOperationException e) { }
        }

        // Only the noCachePath entry of cacheControl is read.
        JSONObject cacheControl = json.optJSONObject("cacheControl");
        if (cacheControl != null) {

            // A single string adds one path. In an array, optString turns each element, including
            // non-strings, into text before it is added.
            opt = cacheControl.opt("noCachePath");
            if (opt instanceof String) {
                this.noCachePaths.add((String)opt);
            }
            else if (opt instanceof JSONArray) {
                JSONArray optDetail = (JSONArray)opt;
                int count = optDetail.length();
                for(int ii = 0 ; ii < count ; ii++) {
                    String noCachePath = optDetail.optString(ii);
                    if (noCachePath != null) {
                        this.noCachePaths.add(noCachePath);
                    }
                }
            }
        }

        // Like the other rule keys, but each entry also needs the context so internal-view options
        // can be parsed.
        opt = json.opt("openTargetBlank");
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {

                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) {
                        addOpenTargetBlankRule(context, (JSONObject) opt);
                    }
                }
            }
        }
        else if (opt instanceof JSONObject) { addOpenTargetBlankRule(context, (JSONObject) opt); }

        // Text zoom rules keep array order; addTextZoomRule drops entries without a string url and
        // an integer zoom.
        opt = json.opt("textZoom");
        if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {

                    opt = optDetail.opt(ii);
                    if (opt instanceof JSONObject) { this.addTextZoomRule((JSONObject) opt); }
                }
            }
        }
        else if (opt instanceof JSONObject) { this.addTextZoomRule((JSONObject) opt); }
    }

    // <editor-fold desc="Parsers">

    public static LocalizedString parseLocalizedString(Object opt) {

        // An object maps language codes to text, e.g. {"en":"News","fr":"Actualités"}, and
        // non-string values are skipped. A string gives one text for every language. Anything else
        // returns null, which the channel and group parsers treat as a missing field.
        LocalizedString localizedString = null;

        if (opt instanceof JSONObject) {

            JSONObject detail = (JSONObject) opt;
            HashMap<String, String> translations = new HashMap<>();
            for (Iterator<String> it = detail.keys() ; it.hasNext() ; ) {

                String language = it.next();
                Object translation = detail.opt(language);
                if (translation instanceof String) { translations.put(language, (String) translation); }
            }
            localizedString = new LocalizedString(translations);
        }
        else if (opt instanceof String) { localizedString = new LocalizedString((String) opt); }

        return localizedString;
    }

    private static NotificationChannelImportance parseNotificationChannelImportance(Object opt) {

        // Matching is case-sensitive. Unknown strings, non-strings and a missing value all stay
        // UNSPECIFIED.
        NotificationChannelImportance importance = NotificationChannelImportance.UNSPECIFIED;

        if (opt instanceof String) {

            switch ((String) opt) {
                case "none": importance = NotificationChannelImportance.NONE; break;
                case "min": importance = NotificationChannelImportance.MIN; break;
                case "low": importance = NotificationChannelImportance.LOW; break;
                case "default": importance = NotificationChannelImportance.DEFAULT; break;
                case "high": importance = NotificationChannelImportance.HIGH; break;
                case "max": importance = NotificationChannelImportance.MAX; break;
            }
        }

        return importance;
    }

    public static BackKeyRule parseBackKeyRule(JSONObject backKeySpec) {

        // A missing url stays null, which BackKeyRule turns into ".*"; enabled defaults to false
        // unless given as a boolean.
        String url = null;
        boolean enabled = false;

        Object opt;

        opt = backKeySpec.opt("url");
        if (opt instanceof String) { url = (String) opt; }

        opt = backKeySpec.opt("enabled");
        if (opt instanceof Boolean) { enabled = (Boolean) opt; }

        return new BackKeyRule(url, enabled);
    }

    public static int parseOrientation(String value) {

        // Case-insensitive. The results are bit flags (1 and 2) so callers can OR them, and 0
        // means no preference.
        if ("portrait".equalsIgnoreCase(value)) { return 1; }
        if ("landscape".equalsIgnoreCase(value)) { return 2; }
        return 0;
    }

    public static OrientationRule parseOrientationRule(JSONObject orientationSpec) {

        // preferred may be one string or an array of strings OR-ed together. Any other form, or an
        // array holding non-strings, leaves 0.
        String url = null;
        int orientation = 0;

        Object opt = orientationSpec.opt("url");
        if (opt instanceof String) { url = (String)opt; }

        opt = orientationSpec.opt("preferred");
        if (opt instanceof String) {

            orientation = parseOrientation((String)opt);
        }
        else if (opt instanceof JSONArray) {

            JSONArray optDetail = (JSONArray) opt;
            if (JSONUtilities.allElementsOfType(optDetail, String.class)) {

                orientation = 0;

                int count = optDetail.length();
                for (int ii=0 ; ii<count ; ii++) {
                    orientation |= parseOrientation(optDetail.optString(ii));
                }
            }
        }

        // A null url becomes ".*" inside OrientationRule.
        return new OrientationRule(orientation, url);
    }

    // </editor-fold>


    public final void addStatusBarRule(JSONObject optChild) {

        // Defaults: shared bar colour, not hidden, not overlaid.
        int color = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
        boolean hidden = false;
        boolean overlay = false;

        Object opt;

        // A missing style means DEFAULT, but any unrecognised style string means NONE.
        StatusBarStyle style = StatusBarStyle.DEFAULT;
        opt = optChild.opt("style");
        if (opt instanceof String) {

            switch ((String) opt) {
                case "dark": style = StatusBarStyle.DARK; break;
                case "light": style = StatusBarStyle.LIGHT; break;
                case "default": style = StatusBarStyle.DEFAULT; break;
                default: style = StatusBarStyle.NONE;
            }
        }

        // Without a url, the rule takes the ".*" key and becomes the catch-all.
        String url = ".*";
        opt = optChild.opt("url");
        if (opt instanceof String) { url = (String) opt; }


        opt = optChild.opt("background");
        if (opt instanceof String) {
            // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB; an unparsable value
            // throws and keeps the default colour.
            try { color = Color.parseColor((String) opt); } catch (IllegalArgumentException ei) { }
        }

        opt = optChild.opt("hidden");
        if (opt instanceof Boolean) { hidden = (Boolean) opt; }

        opt = optChild.opt("overlay");
        if (opt instanceof Boolean) { overlay = (Boolean) opt; }

        // Keyed by url, so a later rule with the same pattern replaces an earlier one.
        this.statusBarRules.put(url, new StatusBarRule(style, color, hidden, overlay));
    }

    /**
     * Mirrors addStatusBarRule, but only "light" and "default" are named styles; any other string
     * gives NONE.
     */
    public final void addNavigationBarRule(JSONObject optChild) {

        int color = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
        boolean hidden = false;
        boolean overlay = false;

        Object opt;

        NavigationBarStyle style = NavigationBarStyle.DEFAULT;
        opt = optChild.opt("style");
        if (opt instanceof String) {

            switch ((String) opt) {
                case "light": style = NavigationBarStyle.LIGHT; break;
                case "default": style = NavigationBarStyle.DEFAULT; break;
                default: style = NavigationBarStyle.NONE;
            }
        }

        String url = ".*";
        opt = optChild.opt("url");
        if (opt instanceof String) { url = (String) opt; }


        opt = optChild.opt("background");
        if (opt instanceof String) {
            try { color = Color.parseColor((String) opt); } catch (IllegalArgumentException ei) { }
        }

        opt = optChild.opt("hidden");
        if (opt instanceof Boolean) { hidden = (Boolean) opt; }

        opt = optChild.opt("overlay");
        if (opt instanceof Boolean) { overlay = (Boolean) opt; }

        this.navigationBarRules.put(url, new NavigationBarRule(style, color, hidden, overlay));
    }

    /**
     * id, name and channel must all be present, with a string id and a name that
     * parseLocalizedString accepts; otherwise nothing is stored.
     */
    public final void addNotificationChannelGroupRule(JSONObject optChild) {

        if (optChild.has("id") && optChild.has("name") && optChild.has("channel")) {

            Object opt;

            String groupId;
            opt = optChild.opt("id");
            if (opt instanceof String) { groupId = (String) opt; }
            else { return; }

            LocalizedString groupName = parseLocalizedString(optChild.opt("name"));
            if (groupName == null) { return; }

            LocalizedString description = parseLocalizedString(optChild.opt("description"));

            // The group is stored before its channels, even if channel yields no valid entries.
            NotificationChannelGroupRule groupRule = new NotificationChannelGroupRule(groupName, description);
            this.notificationChannelGroupRules.put(groupId, groupRule);


            // Nested channels, given as one object or an array of objects, are stored with this
            // group's id.
            opt = optChild.opt("channel");
            if (opt instanceof JSONObject) {
                addNotificationChannelRule(groupId, (JSONObject) opt);
            }
            else if (opt instanceof JSONArray) {

                JSONArray optDetail = (JSONArray) opt;
                if (JSONUtilities.allElementsOfType(optDetail, JSONObject.class)) {

                    int count = optDetail.length();
                    for (int ii=0 ; ii<count ; ii++) {
                        addNotificationChannelRule(groupId, optDetail.optJSONObject(ii));
                    }
                }
            }
        }
    }

    /**
     * groupId is null for ungrouped channels. id must be a string and name must parse, while
     * importance and description are optional.
     */
    public final void addNotificationChannelRule(String groupId, JSONObject optChild) {

        if (optChild.has("id") && optChild.has("name")) {

            Object opt;

            String id;
            opt = optChild.opt("id");
            if (opt instanceof String) { id = (String) opt; }
            else { return; }

            LocalizedString name = parseLocalizedString(optChild.opt("name"));
            if (name == null) { return; }

            NotificationChannelImportance importance = parseNotificationChannelImportance(optChild.opt("importance"));

            LocalizedString description = parseLocalizedString(optChild.opt("description"));

            NotificationChannelRule channelRule = new NotificationChannelRule(name, importance, description, groupId);
            // A channel id seen again replaces the earlier rule, including its group.
            this.notificationChannelRules.put(id, channelRule);
        }

    }

    /**
     * Both pattern and target must be strings, and an invalid regex drops the rule silently.
     */
    public final void addUrlModifierRule(JSONObject optChild) {

        Object opt;

        String regexp;
        opt = optChild.opt("pattern");
        if (opt instanceof String) { regexp = (String) opt; }
        else { return; }

        String target;
        opt = optChild.opt("target");
        if (opt instanceof String) { target = (String) opt; }
        else { return; }

        try {

            Pattern pattern = Pattern.compile(regexp);
            UrlModifierRule rule = new UrlModifierRule(pattern, target);
            this.urlModifierRules.add(rule);
        }
        catch (PatternSyntaxException e) { }
    }

    /**
     * The pattern is stored without compiling, so its syntax is not checked here.
     */
    public final void addUrlRedirectRule(JSONObject optChild) {

        Object opt;

        String from;
        opt = optChild.opt("pattern");
        if (opt instanceof String) { from = (String) opt; }
        else { return; }

        String to;
        opt = optChild.opt("target");
        if (opt instanceof String) { to = (String) opt; }
        else { return; }

        UrlRedirectRule rule = new UrlRedirectRule(from, to);
        this.urlRedirectRules.add(rule);
    }

    /**
     * url holds the regex text, and the rule is dropped when it is not a string or does not
     * compile.
     */
    public final void addSecureUrlRule(JSONObject optChild) {

        Object opt;

        String regexp;
        opt = optChild.opt("url");
        if (opt instanceof String) { regexp = (String) opt; }
        else { return; }

        //effect属性が指定されている場合は、有効な値である場合にのみルールを適用
        SecureUrlEffect ruleEffect = SecureUrlEffect.BLACK;
        // A missing effect keeps BLACK. A non-string, or a string other than none, black or blur
        // in any case, drops the whole rule.
        opt = optChild.opt("effect");
        if (opt != null) {

            if (opt instanceof String) {

                String effect = (String) opt;
                SecureUrlEffect parsedEffect = null;
                if ("none".equalsIgnoreCase(effect)) { parsedEffect = SecureUrlEffect.NONE; }
                else if ("black".equalsIgnoreCase(effect)) { parsedEffect = SecureUrlEffect.BLACK; }
                else if ("blur".equalsIgnoreCase(effect)) { parsedEffect = SecureUrlEffect.BLUR; }

                if (parsedEffect == null) { return; }
                ruleEffect = parsedEffect;
            }
            else { return; }
        }

        try {

            // Only a compiled pattern is stored, so secureUrlRules holds no invalid regex.
            Pattern pattern = Pattern.compile(regexp);
            SecureUrlRule rule = new SecureUrlRule(pattern, ruleEffect);
            this.secureUrlRules.add(rule);
        }
        catch (PatternSyntaxException ee) { }
    }

    public final void addOpenTargetBlankRule(Context context, JSONObject optChild) {

        Object opt;

        OpenBlankTargetType type = OpenBlankTargetType.INTERNAL;
        opt = optChild.opt("type");
        // parseOpenBlankTargetType decides the type: a missing value gives INTERNAL, and an
        // unrecognised one gives null, which drops the rule.
        type = parseOpenBlankTargetType(opt);
        if (type == null) { return; }

        Pattern pattern;
        // A url that does not compile drops the rule.
        try { pattern = Pattern.compile(optChild.optString("url")); }
        catch (PatternSyntaxException e) { return; }

        OpenTargetBlankEmbeddedOptions embeddedOptions = null;
        ContentsWebViewOption option = null;
        // Options are read by type: INTERNAL goes through ContentsWebViewOption.Builder, EMBEDDED
        // into two flags. Whichever field does not apply stays null, as both do when options is
        // absent.
        JSONObject optionDetail = optChild.optJSONObject("options");
        if (optionDetail != null) {

            if (OpenBlankTargetType.INTERNAL == type) {
                ContentsWebViewOption.Builder optionBuilder = new ContentsWebViewOption.Builder();
                option = optionBuilder.parse(context, optionDetail);
            }
            else if (OpenBlankTargetType.EMBEDDED == type) {

                // Both flags default to false when missing or not boolean.
                boolean barCollapsing = false;
                opt = optionDetail.opt("barCollapsing");
                if (opt instanceof Boolean) { barCollapsing = (Boolean) opt; }

                boolean showTitle = false;
                opt = optionDetail.opt("showTitle");
                if (opt instanceof Boolean) { showTitle = (Boolean) opt; }

                embeddedOptions = new OpenTargetBlankEmbeddedOptions(barCollapsing, showTitle);

            }

        }

        OpenTargetBlankRule rule = new OpenTargetBlankRule(pattern, type, option, embeddedOptions);
        this.openTargetBlankRules.add(rule);
    }

    /**
     * url must be a string, and zoom must arrive as an Integer, so a fractional or string value
     * drops the rule.
     */
    public final void addTextZoomRule(JSONObject optChild) {

        Object opt;

        String regexp;
        opt = optChild.opt("url");
        if (opt instanceof String) { regexp = (String) opt; }
        else { return; }

        int textZoom;
        opt = optChild.opt("zoom");
        if (opt instanceof Integer) { textZoom = (Integer) opt; }
        else { return; }

        try {

            Pattern pattern = Pattern.compile(regexp);
            TextZoomRule rule = new TextZoomRule(pattern, textZoom);
            this.textZoomRules.add(rule);
        }
        catch (PatternSyntaxException e) { }
    }



    /**
     * A missing key (Java null) gives INTERNAL, and a known string compared case-insensitively
     * gives its type. Anything else returns null, including JSON null, which org.json holds as
     * JSONObject.NULL rather than null.
     */
    private static OpenBlankTargetType parseOpenBlankTargetType(Object value) {

        OpenBlankTargetType type = null;

        if (value instanceof String) {

            if ("internal".equalsIgnoreCase((String) value)) { type = OpenBlankTargetType.INTERNAL; }
            else if ("embedded".equalsIgnoreCase((String) value)) { type = OpenBlankTargetType.EMBEDDED; }
        }
        else if (value == null) { type = OpenBlankTargetType.INTERNAL; }

        return type;
    }


    /**
     * Bar settings for pages matching its map key. The one-argument constructor gives DEFAULT
     * style, shown and not overlaid.
     */
    public static class StatusBarRule {

        public final StatusBarStyle style;
        public final int backgroundColor;
        public final boolean hidden;
        public final boolean overlay;

        public StatusBarRule(StatusBarStyle style, int backgroundColor, boolean hidden, boolean overlay) {
            this.style = style;
            this.backgroundColor = backgroundColor;
            this.hidden = hidden;
            this.overlay = overlay;
        }

        public StatusBarRule(int backgroundColor) {
            this(StatusBarStyle.DEFAULT, backgroundColor, false, false);
        }
    }

    /**
     * Same fields as StatusBarRule, using the navigation style set.
     */
    public static class NavigationBarRule {

        public final NavigationBarStyle style;
        public final int backgroundColor;
        public final boolean hidden;
        public final boolean overlay;

        public NavigationBarRule(NavigationBarStyle style, int backgroundColor, boolean hidden, boolean overlay) {
            this.style = style;
            this.backgroundColor = backgroundColor;
            this.hidden = hidden;
            this.overlay = overlay;
        }

        public NavigationBarRule(int backgroundColor) {
            this(NavigationBarStyle.DEFAULT, backgroundColor, false, false);
        }
    }

    /**
     * orientation holds the OR-ed flags from parseOrientation, and urlPattern the compiled url.
     */
    public static class OrientationRule {

        /**
         * Shared fallback with no preferred orientation and pattern ".*".
         */
        public static final OrientationRule defaultRule = new OrientationRule(0, null);

        public final int orientation;
        public final Pattern urlPattern;

        /**
         * A rule given without a URL applies to every page.
         */
        public OrientationRule(int orientation) {

            this(orientation, null);
        }

        /**
         * A null url becomes ".*", and a regex that fails to compile leaves urlPattern null
         * instead of throwing.
         */
        public OrientationRule(int orientation, String url) {

            this.orientation = orientation;

            if (url == null) { url = ".*"; }

            Pattern pattern = null;
            try { pattern = Pattern.compile(url); } catch (PatternSyntaxException e) { }

            this.urlPattern = pattern;
        }
    }

    /**
     * Back-key setting for pages matching urlPattern.
     */
    public static class BackKeyRule {

        /**
         * Shared fallback: disabled, pattern ".*".
         */
        public static final BackKeyRule defaultRule = new BackKeyRule(null, false);

        public final boolean enabled;
        public final Pattern urlPattern;

        /**
         * A null url becomes ".*", and a regex that fails to compile leaves urlPattern null.
         */
        public BackKeyRule(String url, boolean enabled) {

            this.enabled = enabled;

            if (url == null) { url = ".*"; }

            Pattern pattern = null;
            try { pattern = Pattern.compile(url); } catch (PatternSyntaxException e) { }

            this.urlPattern = pattern;
        }
    }

    /**
     * Pairs a compiled regex with its target text.
     */
    public static class UrlModifierRule {

        public final Pattern pattern;
        public final String target;

        public UrlModifierRule(Pattern pattern, String target) {
            this.pattern = pattern;
            this.target = target;
        }
    }

    /**
     * Keeps both pattern and target as raw strings.
     */
    public static class UrlRedirectRule {

        public final String pattern;
        public final String target;

        public UrlRedirectRule(String pattern, String target) {
            this.pattern = pattern;
            this.target = target;
        }
    }

    /**
     * One constructor fills text and leaves translations null, the other does the reverse. The
     * getters choose between them by testing translations for null.
     */
    public static class LocalizedString {

        public final String text;
        public final HashMap<String, String> translations;

        public LocalizedString(String text) {
            this.text = text;
            this.translations = null;
        }

        public LocalizedString(HashMap<String, String> translations) {
            this.text = null;
            this.translations = translations;
        }
    }

    /**
     * A null groupId means the channel belongs to no group.
     */
    public static class NotificationChannelRule {

        public final LocalizedString name;
        public final NotificationChannelImportance importance;
        public final LocalizedString description;
        public final String groupId;

        public NotificationChannelRule(LocalizedString name, NotificationChannelImportance importance, LocalizedString description, String groupId) {
            this.name = name;
            this.importance = importance;
            this.description = description;
            this.groupId = groupId;
        }
    }

    /**
     * name is always non-null when built by addNotificationChannelGroupRule, while description may
     * be null.
     */
    public static class NotificationChannelGroupRule {

        public final LocalizedString name;
        public final LocalizedString description;

        public NotificationChannelGroupRule(LocalizedString name, LocalizedString description) {
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Compiled URL regex with the screen effect chosen for it, BLACK when none was given.
     */
    public static class SecureUrlRule {
        public final Pattern pattern;
        public final SecureUrlEffect effect;

        public SecureUrlRule(Pattern pattern, SecureUrlEffect effect) {
            this.pattern = pattern;
            this.effect = effect;
        }
    }

    /**
     * option is set only for INTERNAL rules with options, and embeddedOptions only for EMBEDDED
     * ones; otherwise they are null.
     */
    public static class OpenTargetBlankRule {

        public final Pattern pattern;
        public final OpenBlankTargetType type;
        public final ContentsWebViewOption option;
        public final OpenTargetBlankEmbeddedOptions embeddedOptions;

        public OpenTargetBlankRule(Pattern pattern, OpenBlankTargetType type, ContentsWebViewOption option, OpenTargetBlankEmbeddedOptions embeddedOptions) {
            this.pattern = pattern;
            this.type = type;
            this.option = option;
            this.embeddedOptions = embeddedOptions;
        }
    }

    /**
     * Compiled URL regex with an integer zoom value taken as given.
     */
    public static class TextZoomRule {
        public final Pattern pattern;
        public final int zoom;

        public TextZoomRule(Pattern pattern, int zoom) {
            this.pattern = pattern;
            this.zoom = zoom;
        }
    }

    public static class OpenTargetBlankEmbeddedOptions {

        public final boolean barCollapsing;
        public final boolean showTitle;

        public OpenTargetBlankEmbeddedOptions(boolean barCollapsing, boolean showTitle) {
            this.barCollapsing = barCollapsing;
            this.showTitle = showTitle;
        }
    }

    public enum StatusBarStyle {
        DEFAULT, LIGHT, DARK, NONE
    }

    public enum NavigationBarStyle {
        DEFAULT, LIGHT, NONE
    }

    public enum PreferredOrientation {
        PORTRAIT, LANDSCAPE, UNSPECIFIED
    }

    public enum SecureUrlEffect {
        NONE, BLACK, BLUR
    }

    public enum OpenBlankTargetType {
        INTERNAL, EMBEDDED
    }

    /**
     * UNSPECIFIED marks a missing or unrecognised importance.
     */
    public enum NotificationChannelImportance {
        UNSPECIFIED, NONE, MIN, LOW, DEFAULT, HIGH, MAX
    }

    /**
     * Uses the default locale's language code, e.g. "en". With a translation map, it returns the
     * entry for that code, or null when the map has none, without using text.
     */
    public final String getNotificationChannelName(String channelId) {

        if (channelId == null) { return null; }

        HashMap<String, String> translations;
        String lang;

        NotificationChannelRule channelRule = this.notificationChannelRules.get(channelId);
        if (channelRule == null) { return  null; }

        LocalizedString name = channelRule.name;

        lang = java.util.Locale.getDefault().getLanguage();
        translations = name.translations;
        if (name.translations == null) { return name.text; }
        else { return translations.get(lang); }
    }

    /**
     * Returns null for a null or unknown channel id, and also for ungrouped channels.
     */
    public final String getNotificationChannelGroupId(String channelId) {

        if (channelId == null) { return null; }

        String groupId;

        NotificationChannelRule channelRule = this.notificationChannelRules.get(channelId);
        if (channelRule == null) { return null; }

        groupId = channelRule.groupId;

        return groupId;
    }

    /**
     * Same language lookup as the channel name; it also returns null when no description was
     * given.
     */
    public final String getNotificationChannelDescription(String channelId) {

        if (channelId == null) { return null; }

        HashMap<String, String> translations;
        String lang;

        NotificationChannelRule channelRule = this.notificationChannelRules.get(channelId);
        if (channelRule == null) { return  null; }

        LocalizedString description = channelRule.description;
        if (description == null) { return null; }

        lang = java.util.Locale.getDefault().getLanguage();
        translations = description.translations;
        if (description.translations == null) { return description.text; }
        else { return translations.get(lang); }
    }

    /**
     * Returns UNSPECIFIED for a null or unknown channel id.
     */
    public final NotificationChannelImportance getNotificationChannelImportance(String channelId) {

        NotificationChannelImportance importance = NotificationChannelImportance.UNSPECIFIED;
        if (channelId == null) { return importance; }

        NotificationChannelRule channelRule = this.notificationChannelRules.get(channelId);
        if (channelRule != null) { importance = channelRule.importance; }

        return importance;
    }

    /**
     * Same language lookup as the channel name, applied to the group's name.
     */
    public final String getNotificationChannelGroupName(String groupId) {

        if (groupId == null) { return null; }

        HashMap<String, String> translations;
        String lang;

        NotificationChannelGroupRule groupRule = this.notificationChannelGroupRules.get(groupId);
        if (groupRule == null) { return null; }

        LocalizedString name = groupRule.name;

        lang = java.util.Locale.getDefault().getLanguage();
        translations = name.translations;
        if (name.translations == null) { return name.text; }
        else { return translations.get(lang); }
    }

    /**
     * Same language lookup; it returns null when the group has no description.
     */
    public final String getNotificationChannelGroupDescription(String groupId) {

        if (groupId == null) { return null; }

        HashMap<String, String> translations;
        String lang;

        NotificationChannelGroupRule groupRule = this.notificationChannelGroupRules.get(groupId);
        if (groupRule == null) { return null; }

        LocalizedString description = groupRule.description;
        if (description == null) { return null; }
        else {

            lang = java.util.Locale.getDefault().getLanguage();
            translations = description.translations;
            if (description.translations == null) { return description.text; }
            else { return translations.get(lang); }
        }
    }

}
