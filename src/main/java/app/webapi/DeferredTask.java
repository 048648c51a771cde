/*
 * Runnable that carries up to three untyped arguments and picks an action by kind: kind 0 loads a
 * URL into a WebView with extra request headers, and kind 2 starts an activity for a launcher and
 * reports the outcome to its callback. Other kinds do nothing.
 */
package app.webapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DeferredTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Expects first to be a WebView, second the URL String and third the header map; any
            // other runtime types fail with ClassCastException.
            case 0:
                ((WebView) this.first).loadUrl((String) this.second, (HashMap) this.third);
                return;
            case 2:
                final Launcher launcher = (Launcher) this.first;
                final Intent intent = (Intent) this.third;
                final String callbackId = (String) this.second;
                try {
                    ((Activity) launcher.context).startActivity(intent);
                    launcher.dispatchEvent(callbackId);
                    return;
                } catch (ActivityNotFoundException unused) {
                    launcher.sendError(1001, callbackId);
                    return;
                }
        }
    }

    public DeferredTask(Launcher launcher, Intent intent, String callbackId) {
        this.kind = 2;
        this.first = launcher;
        this.third = intent;
        this.second = callbackId;
    }
}
