/*
 * Carries out one Globalization query per instance, chosen by the index fixed at construction, and
 * hands the answer to the owner's dispatchEvent under the caller's callback id. Single values are
 * strings and list queries build ArrayLists. The locale lists reuse Globalization.getLocaleInfo,
 * so every entry has the same map shape.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class GlobalizationMethod implements ApiExecutor.NoArgMethod {
    /**
     * Selects the branch in invoke; any value outside 0 to 6 runs the currency code branch.
     */
    public final int methodIndex;
    public final Globalization owner;

    public GlobalizationMethod(Globalization globalization, int methodIndex) {
        this.methodIndex = methodIndex;
        this.owner = globalization;
    }

    @Override
    public final void invoke(String callbackId) {
        ApiExecutor executor;

        executor = this.owner;
        switch (this.methodIndex) {
            case 0:
                // Gives the default language's name in US English, e.g. "Japanese" for a ja
                // default, whatever the device language is.
                executor.dispatchEvent(callbackId, Locale.getDefault().getDisplayLanguage(Locale.US));
                return;
            case 1:
                // Locale.toString joins the parts with underscores, e.g. "ja_JP".
                executor.dispatchEvent(callbackId, Locale.getDefault().toString());
                return;
            case 2:
                executor.dispatchEvent(callbackId, Locale.getDefault().getCountry());
                return;
            case 3:
                ArrayList preferredLanguages = new ArrayList();
                LocaleListCompat entries;
                // LocaleList exists from Android N; before that only the single default locale is
                // reported, as a one-element list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList locales = LocaleList.getDefault();
                    entries = LocaleListCompat.wrap(locales);
                } else {
                    Locale defaultLoc = Locale.getDefault();
                    entries = LocaleListCompat.create(defaultLoc);
                }
                int size = entries.size();
                for (int i = 0; i < size; i++) {
                    Locale locale = entries.get(i);
                    preferredLanguages.add(Globalization.getLocaleInfo(locale));
                }
                executor.dispatchEvent(callbackId, preferredLanguages);
                return;
            case 4:
                ArrayList availableLocales = new ArrayList();
                // Builds one map per installed locale, so the result can be large.
                for (Locale locale : Locale.getAvailableLocales()) {
                    availableLocales.add(Globalization.getLocaleInfo(locale));
                }
                executor.dispatchEvent(callbackId, availableLocales);
                return;
            case 5:
                // Locale.getISOCountries gives two-letter country codes; getISOLanguages below
                // gives the language codes.
                executor.dispatchEvent(callbackId, Arrays.asList(Locale.getISOCountries()));
                return;
            case 6:
                executor.dispatchEvent(callbackId, Arrays.asList(Locale.getISOLanguages()));
                return;
            default:
                HashSet currencyCodes;
                // Both branches collect codes into a HashSet, so the list sent has no duplicates
                // and no set order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Set<android.icu.util.Currency> currencies = android.icu.util.Currency.getAvailableCurrencies();
                    currencyCodes = new HashSet();
                    for (android.icu.util.Currency currency : currencies) {
                        currencyCodes.add(currency.getCurrencyCode());
                    }
                } else {
                    Set<java.util.Currency> currencies = java.util.Currency.getAvailableCurrencies();
                    currencyCodes = new HashSet();
                    for (java.util.Currency currency : currencies) {
                        currencyCodes.add(currency.getCurrencyCode());
                    }
                }
                // Copying to an ArrayList gives dispatchEvent a list, as in the other list
                // branches.
                executor.dispatchEvent(callbackId, new ArrayList(currencyCodes));
                return;
        }
    }
}
