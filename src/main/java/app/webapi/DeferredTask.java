package app.webapi;

import V.l_2;
import V.q_2;
import V.r_2;

import Z0.i;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;

import v1.h_2;

/**
 * Four untyped slots are cast according to kind, so the constructor and kind must agree on what
 * each slot holds.
 */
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
            case 0:
                ((WebView) this.first).loadUrl((String) this.second, (HashMap) this.third);
                return;
            case 1:
                N0.b_2 loader = (N0.b_2) this.first;
                a1.b_2 callback = (a1.b_2) this.second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
                try {
                    r_2 config = a.a_2.k(loader.a);
                    // A missing config is turned into an exception so the catch below reports it
                    // through the callback and shuts down the executor.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    q_2 metadataLoader = (q_2) config.a;
                    // The executor is assigned under the loader's lock.
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = executor;
                    }
                    config.a.a(new l_2(callback, executor));
                    return;
                } catch (Throwable th) {
                    callback.t(th);
                    executor.shutdown();
                    return;
                }
            case 2:
                final Launcher launcher = (Launcher) this.first;
                final Intent intent = (Intent) this.third;
                final String str = (String) this.second;
                try {
                    ((Activity) launcher.activity).startActivity(intent);
                    launcher.dispatchEvent(str, new Object[0]);
                    return;
                } catch (ActivityNotFoundException unused) {
                    launcher.sendError(1001, str);
                    return;
                }
            case 3:
                h_2 service = (h_2) this.first;
                Intent receivedIntent = (Intent) this.second;
                i completion = (i) this.third;
                try {
                    service.b(receivedIntent);
                    return;
                } finally {
                    completion.a(null);
                }
            default:
                x0.a_2 scheduler = (x0.a_2) this.first;
                s0.i transportContext = (s0.i) this.second;
                String backendName = transportContext.a;
                s0.h_2 event = (s0.h_2) this.third;
                Logger logger = x0.a_2.f;
                try {
                    t0.f_2 backend = scheduler.c.a(backendName);
                    if (backend == null) {
                        String format = String.format("Transport backend '%s' is not registered", backendName);
                        logger.warning(format);
                        // The exception is built only to carry the message; it is not thrown, so
                        // the event is just dropped.
                        new IllegalArgumentException(format);
                        return;
                    } else {
                        s0.h_2 decorated = ((q0.c_2) backend).a(event);
                        A0.c_2 guard = scheduler.e;
                        E1.b_2 step = new E1.b_2(scheduler, transportContext, decorated, 3);
                        ((z0.i) guard).f(step);
                        return;
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
        }
    }

    public DeferredTask(x0.a_2 scheduler, s0.i transportContext, D1.a_2 callback, s0.h_2 event) {
        // The callback argument is not stored; only the scheduler, context and event are kept.
        this.kind = 4;
        this.first = scheduler;
        this.second = transportContext;
        this.third = event;
    }

    public DeferredTask(Launcher launcher, Intent intent, String str) {
        this.kind = 2;
        this.first = launcher;
        // The intent goes in the third slot and the id in the second, matching the casts in kind
        // 2.
        this.third = intent;
        this.second = str;
    }
}
