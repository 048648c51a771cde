package jp.co.gallarix.hybridapp.appbase;

/**
 * This class has no members.
 */
public class Preferences {
}
