package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Exposes locale and currency queries to script; each name maps to a GlobalizationMethod index.
 */
public final class Globalization extends ApiExecutor {
    public Globalization(Context context) {
        super(context);
        // Indices must match the switch cases in GlobalizationMethod; 7 falls to its default
        // branch.
        registerNoArg("getPreferredLanguage", new GlobalizationMethod(this, 0));
        registerNoArg("getLocaleName", new GlobalizationMethod(this, 1));
        registerNoArg("getCountry", new GlobalizationMethod(this, 2));
        registerNoArg("getPreferredLanguages", new GlobalizationMethod(this, 3));
        registerNoArg("getAvailableLocales", new GlobalizationMethod(this, 4));
        registerNoArg("getISOCountryCodes", new GlobalizationMethod(this, 5));
        registerNoArg("getISOLanguageCodes", new GlobalizationMethod(this, 6));
        registerNoArg("getISOCurrencyCodes", new GlobalizationMethod(this, 7));
    }

    /**
     * Skips null and empty values so the result holds only keys with content.
     */
    public static void putIfNotEmpty(HashMap hashMap, String str, String str2) {
        if (TextUtils.isEmpty(str2)) {
            return;
        }
        hashMap.put(str, str2);
    }

    /**
     * Builds a map of locale fields, each in the default and the English display language; keys
     * whose value is empty are omitted.
     */
    public static HashMap getLocaleInfo(Locale locale) {
        HashMap hashMap = new HashMap();
        putIfNotEmpty(hashMap, "languageCode", locale.getLanguage());
        putIfNotEmpty(hashMap, "language", locale.getDisplayLanguage());
        Locale locale2 = Locale.ENGLISH;
        putIfNotEmpty(hashMap, "language_en", locale.getDisplayLanguage(locale2));
        putIfNotEmpty(hashMap, "countryCode", locale.getCountry());
        putIfNotEmpty(hashMap, "country", locale.getDisplayCountry());
        putIfNotEmpty(hashMap, "country_en", locale.getDisplayCountry(locale2));
        putIfNotEmpty(hashMap, "scriptCode", locale.getScript());
        putIfNotEmpty(hashMap, "script", locale.getDisplayScript());
        putIfNotEmpty(hashMap, "script_en", locale.getDisplayScript(locale2));
        // Keys are spelled "valiant" and callers read them under that name.
        putIfNotEmpty(hashMap, "valiantCode", locale.getVariant());
        putIfNotEmpty(hashMap, "valiant", locale.getDisplayVariant());
        putIfNotEmpty(hashMap, "valiant_en", locale.getDisplayVariant(locale2));
        Set extensionKeys = locale.getExtensionKeys();
        // The extensions map is added only when the locale has extension keys.
        if (!extensionKeys.isEmpty()) {
            HashMap hashMap2 = new HashMap();
            Iterator it = extensionKeys.iterator();
            while (it.hasNext()) {
                Character ch = (Character) it.next();
                String extension = locale.getExtension(ch.charValue());
                hashMap2.put(ch.toString(), extension);
            }
            hashMap.put("extensions", hashMap2);
        }
        CurrencyCompat currencyCompatimpl24;
        // ICU currency data is used from SDK 24, java.util.Currency before.
        if (Build.VERSION.SDK_INT >= 24) {
            currencyCompatimpl24 = new CurrencyCompatImpl24(locale);
        } else {
            currencyCompatimpl24 = new CurrencyCompatImpl(locale);
        }
        putIfNotEmpty(hashMap, "currencyCode", currencyCompatimpl24.getCurrencyCode());
        putIfNotEmpty(hashMap, "currency", currencyCompatimpl24.getDisplayName());
        Locale locale3 = Locale.ENGLISH;
        putIfNotEmpty(hashMap, "currency_en", currencyCompatimpl24.getEnglishName());
        putIfNotEmpty(hashMap, "currencySymbol", currencyCompatimpl24.getSymbol());
        return hashMap;
    }
}
