/*
 * A final, package-private class that declares no fields, constructors or methods.
 */
package jp.co.gallarix.hybridapp.appbase;

final class ContentsWebViewClientFactory {
}
