/*
 * A Preferences subclass that adds no members of its own.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import jp.co.gallarix.hybridapp.appbase.Preferences;

public class ApiPreferences extends Preferences {
}
