/*
 * Declares an empty final class with no members or behavior.
 */
package jp.co.gallarix.hybridapp.appbase;

final class ContentsWebChromeClientFactory {}
