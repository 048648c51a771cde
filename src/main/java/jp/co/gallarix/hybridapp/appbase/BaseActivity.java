/*
 * Hosts one contents fragment in the window's content area and keeps two pieces of live state for
 * it: keyboard visibility, set through keyboardObserver, and network connectivity, posted from the
 * network callback. onCreate picks a launch mode from the intent action. It then either creates
 * the fragment from the intent's URL and webview options or, after recreation, takes the one the
 * fragment manager restored. applyUrl and onBackPressed both read the current contents config from
 * ContentsManager and act on the first rule whose pattern finds the page path. updateContents
 * installs a new archive and tells the contents listeners afterwards.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.MutableLiveData;

import jp.co.gallarix.hybridapp.appbase.api.contents.ContentsUpdateCallback;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The main activity: hosts the ContentsFragment and applies the contents config's bar and back
 * key rules.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the intent action: LAUNCHER_API for action.VIEW_LAUNCHER, INTERNAL for
     * action.VIEW_INTERNAL, and DEFAULT for any other action or none.
     */
    public enum LaunchMode {
        DEFAULT, INTERNAL, LAUNCHER_API
    }

    /**
     * Receives keyboard visibility reports; keyboardObserver below is the activity's own
     * implementation.
     */
    public interface KeyboardObserver {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    public LaunchMode launchMode = LaunchMode.DEFAULT;
    public ContentsFragment contentsFragment;
    /**
     * Keyboard visibility, observed by the fragment.
     */
    public final MutableLiveData<Boolean> keyboardVisibilityData = new MutableLiveData<>();
    /**
     * Network connectivity, observed by the fragment.
     */
    public final MutableLiveData<Boolean> connectivityData = new MutableLiveData<>();
    public final KeyboardObserver keyboardObserver = visible -> {
        // Publishes only on a change, so observers are not woken for repeated reports. The initial
        // value is null, so the first report, even false, is published. setValue must run on the
        // main thread.
        if (!Objects.equals(keyboardVisibilityData.getValue(), visible)) {
            keyboardVisibilityData.setValue(visible);
        }
    };
    /**
     * Registered in onCreate for a default NetworkRequest and unregistered in onDestroy. postValue
     * lets these callbacks publish from any thread.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            connectivityData.postValue(true);
        }

        @Override
        public void onLost(Network network) {
            // Losing one network does not mean offline: the value stays true while another network
            // is active, for example when Wi-Fi drops but mobile data remains.
            connectivityData.postValue(null != ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("action.VIEW_LAUNCHER".equals(action)) {
            launchMode = LaunchMode.LAUNCHER_API;
        } else if ("action.VIEW_INTERNAL".equals(action)) {
            launchMode = LaunchMode.INTERNAL;
        }
        // The page draws under the system bars; the fragment's inset views stand in for them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Only a fresh start creates a fragment. After recreation the fragment manager has already
        // re-added the old one, and a second add would stack two pages.
        if (null == savedInstanceState) {
            Bundle arguments = new Bundle();
            // The intent's data URI becomes the page to load; it is null when the intent carries
            // none.
            arguments.putString("BUNDLE_KEY_LOAD_URL", intent.getDataString());
            arguments.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", intent.getParcelableExtra("webview_options"));
            contentsFragment = new ContentsFragment();
            contentsFragment.setArguments(arguments);
            // commitNow attaches the fragment before onCreate returns, so contentsFragment is
            // usable by applyUrl and onBackPressed right away.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, contentsFragment).commitNow();
        } else {
            contentsFragment = (ContentsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // Runs on every onCreate. The network callback is paired with its unregistration in
        // onDestroy, so a recreated activity does not keep an old registration.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this));
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    @Override
    protected void onDestroy() {
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    /**
     * Installs the archive source as contents version version and reloads the page, at loadUrl
     * when given; callback answers the caller.
     */
    public void updateContents(File source, int version, String loadUrl, ContentsUpdateCallback callback) {
        ContentsManager manager = ContentsManager.getInstance();
        // When the archive cannot be installed, the caller gets false and the version, the load
        // URL and the listeners are all left untouched.
        if (!manager.install(this, source)) {
            callback.onComplete(false);
            return;
        }
        manager.contentsVersion = version;
        if (null != loadUrl) {
            // The fragment's next load URL is replaced only when one is given; a null loadUrl
            // keeps the current one.
            contentsFragment.loadUrl = loadUrl;
        }
        // The caller is answered before the listeners hear of the change.
        callback.onComplete(true);
        manager.notifyContentsChanged();
    }

    /**
     * Applies the first status bar and navigation bar rules whose pattern finds the page path.
     */
    public void applyUrl(String pagePath) {
        ContentsConfig config = ContentsManager.getInstance().currentConfig;
        ContentsFragment fragment = contentsFragment;
        // Does nothing until a config, a page path, the fragment and its top inset view all exist.
        if (null == config || null == pagePath || null == fragment || null == fragment.topInsetView) {
            return;
        }
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        float density = getResources().getDisplayMetrics().density;
        // Each key is compiled as a regular expression on every call. find() matches anywhere in
        // the path, so both "shop" and "^/shop" hit "/shop/list". Only the first match in the
        // map's iteration order applies.
        for (Map.Entry<String, ContentsConfig.StatusBarRule> entry : config.statusBarRules.entrySet()) {
            if (Pattern.compile(entry.getKey()).matcher(pagePath).find()) {
                ContentsConfig.StatusBarRule rule = entry.getValue();
                // A NONE style hides the bar even when hidden is false.
                boolean hidden = rule.hidden || ContentsConfig.StatusBarStyle.NONE == rule.style;
                if (hidden) {
                    controller.hide(WindowInsetsCompat.Type.statusBars());
                } else {
                    controller.show(WindowInsetsCompat.Type.statusBars());
                }
                // LIGHT is light content on a dark bar, DARK dark content on a light one.
                controller.setAppearanceLightStatusBars(ContentsConfig.StatusBarStyle.DARK == rule.style);
                // The inset view is 0 px high when the bar is hidden or overlaid, so the page
                // reaches the top edge. Otherwise it is topInsetDp in pixels: for example, 24 dp
                // at density 2.75 rounds to 66 px.
                setBar(fragment.topInsetView, rule.backgroundColor, hidden || rule.overlay ? 0 : Math.round(fragment.topInsetDp * density));
                break;
            }
        }
        for (Map.Entry<String, ContentsConfig.NavigationBarRule> entry : config.navigationBarRules.entrySet()) {
            if (Pattern.compile(entry.getKey()).matcher(pagePath).find()) {
                ContentsConfig.NavigationBarRule rule = entry.getValue();
                boolean hidden = rule.hidden || ContentsConfig.NavigationBarStyle.NONE == rule.style;
                if (hidden) {
                    controller.hide(WindowInsetsCompat.Type.navigationBars());
                } else {
                    controller.show(WindowInsetsCompat.Type.navigationBars());
                }
                // Dark navigation icons, meaning a light bar appearance, are used for every style
                // except LIGHT, NONE included.
                controller.setAppearanceLightNavigationBars(ContentsConfig.NavigationBarStyle.LIGHT != rule.style);
                setBar(fragment.bottomSpacerView, rule.backgroundColor, hidden || rule.overlay ? 0 : Math.round(fragment.bottomInsetDp * density));
                break;
            }
        }
    }

    /**
     * The color is always set, but the layout params change only when the height differs, which
     * avoids a needless layout pass. A view without params keeps its height.
     */
    public static void setBar(View view, int color, int height) {
        view.setBackgroundColor(color);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (null != params && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * The back key follows the first backKey rule whose pattern finds the page path: enabled goes
     * back in the page when it can; otherwise the default back action runs.
     */
    @Override
    public void onBackPressed() {
        ContentsManager manager = ContentsManager.getInstance();
        ContentsConfig config = manager.currentConfig;
        ContentsFragment fragment = contentsFragment;
        if (null != config && null != fragment && fragment.webViewReady) {
            // The web view's URL is turned into the same page path that the bar rules match, for
            // example "/shop/list" rather than the full local URL.
            String pagePath = manager.resolveUrl(fragment.webView.getUrl());
            for (ContentsConfig.BackKeyRule rule : config.backKeyRules) {
                // Rules without a pattern are skipped, and a null page path matches no rule.
                if (null != pagePath && null != rule.urlPattern && rule.urlPattern.matcher(pagePath).find()) {
                    if (rule.enabled && fragment.webView.canGoBack()) {
                        fragment.webView.goBack();
                        return;
                    }
                    // The first matching rule decides. If it is disabled, or the page has no
                    // history, the loop stops and the default back action runs.
                    break;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Closes this activity when the Google Play services dialog is canceled.
     */
    public void onGooglePlayServicesDialogCanceled() {
        finish();
    }
}
