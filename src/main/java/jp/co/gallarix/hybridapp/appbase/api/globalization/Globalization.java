/*
 * Exposes locale and currency lookups as named no-argument API methods and converts a Locale into
 * a flat map for the caller. The constructor registers eight names, each bound to a
 * GlobalizationMethod whose index its invoke switch maps to one query. getLocaleInfo is the shared
 * converter that the list-returning queries use. Its currency fields come from one of two
 * CurrencyCompat implementations, chosen by SDK level.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Globalization extends ApiExecutor {
    public Globalization(Context context) {
        super(context);
        // Indices 0 to 6 match the explicit cases in GlobalizationMethod.invoke; 7 reaches its
        // default branch, the currency code list.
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
     * TextUtils.isEmpty is true for null and for "", so absent values become missing keys rather
     * than empty strings.
     */
    public static void putIfNotEmpty(HashMap map, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        map.put(key, value);
    }

    /**
     * For Locale.ENGLISH, which carries only a language, the country, script and variant keys are
     * all left out.
     */
    public static HashMap getLocaleInfo(Locale locale) {
        HashMap localeInfo = new HashMap();
        putIfNotEmpty(localeInfo, "languageCode", locale.getLanguage());
        putIfNotEmpty(localeInfo, "language", locale.getDisplayLanguage());
        Locale english = Locale.ENGLISH;
        putIfNotEmpty(localeInfo, "language_en", locale.getDisplayLanguage(english));
        putIfNotEmpty(localeInfo, "countryCode", locale.getCountry());
        putIfNotEmpty(localeInfo, "country", locale.getDisplayCountry());
        putIfNotEmpty(localeInfo, "country_en", locale.getDisplayCountry(english));
        putIfNotEmpty(localeInfo, "scriptCode", locale.getScript());
        putIfNotEmpty(localeInfo, "script", locale.getDisplayScript());
        putIfNotEmpty(localeInfo, "script_en", locale.getDisplayScript(english));
        putIfNotEmpty(localeInfo, "valiantCode", locale.getVariant());
        putIfNotEmpty(localeInfo, "valiant", locale.getDisplayVariant());
        putIfNotEmpty(localeInfo, "valiant_en", locale.getDisplayVariant(english));
        // Extensions are nested under one key, each keyed by its single-character singleton as a
        // string.
        Set extensionKeys = locale.getExtensionKeys();
        if (!extensionKeys.isEmpty()) {
            HashMap extensions = new HashMap();
            Iterator it = extensionKeys.iterator();
            while (it.hasNext()) {
                Character ch = (Character) it.next();
                String extension = locale.getExtension(ch.charValue());
                extensions.put(ch.toString(), extension);
            }
            localeInfo.put("extensions", extensions);
        }
        CurrencyCompat currency;
        // android.icu.util.Currency exists only from Android N, so older devices use the java.util
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currency = new CurrencyCompatImpl24(locale);
        } else {
            currency = new CurrencyCompatImpl(locale);
        }
        putIfNotEmpty(localeInfo, "currencyCode", currency.getCurrencyCode());
        putIfNotEmpty(localeInfo, "currency", currency.getDisplayName());
        putIfNotEmpty(localeInfo, "currency_en", currency.getEnglishName());
        putIfNotEmpty(localeInfo, "currencySymbol", currency.getSymbol());
        return localeInfo;
    }
}
