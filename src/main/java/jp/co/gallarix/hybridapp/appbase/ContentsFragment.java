/*
 * Hosts one WebView that shows content from the ContentsManager's local server, with optional top
 * and bottom toolbars built from a ContentsWebViewOption, and links page scripts to native events
 * through an ApiBridge. onCreateView builds the view tree, onViewCreated configures the WebView
 * and onViewStateRestored loads the first page through navigateTo, so these steps depend on that
 * order. The load settings, the visible URL and the server port go into the instance-state bundle
 * and are read back in onCreate and onCreateView, where a page restored on a changed port is
 * rebuilt against the new port. Pause, resume, foreground, background, orientation and battery
 * changes are passed to the bridge. webViewReady marks the span between view creation and view
 * destruction in which the WebView may be used.
 */
package jp.co.gallarix.hybridapp.appbase;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.CHAIN_PACKED;
import static androidx.constraintlayout.widget.ConstraintSet.CHAIN_SPREAD;
import static androidx.constraintlayout.widget.ConstraintSet.CHAIN_SPREAD_INSIDE;
import static androidx.constraintlayout.widget.ConstraintSet.END;
import static androidx.constraintlayout.widget.ConstraintSet.LEFT;
import static androidx.constraintlayout.widget.ConstraintSet.RIGHT;
import static androidx.constraintlayout.widget.ConstraintSet.START;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;
import static androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector.IScreenshotDetectorPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector.OnScreenshotDetectedListener;

/**
 * コンテンツ管理フラグメントクラス
 *
 */
public class ContentsFragment extends Fragment implements ApplicationLifecycleListener, ContentsManagerListener, OnScreenshotDetectedListener, OnApplyWindowInsetsListener {

    /**
     * Callback that receives the result of an activity started through
     * startActivityForResultHandled; the observer holds only one handler at a time.
     */
    public interface OnActivityResultHandler {
        void onActivityResult(ActivityResult result);
    }

    /**
     * Callback that receives one granted flag per requested permission name, as delivered by the
     * permissionLauncher contract.
     */
    public interface OnRequestPermissionsResultHandler {
        void onRequestPermissionsResult(Map<String, Boolean> result);
    }

    /**
     * アクティビティリザルトランチャークラス
     *
     */
    public static class MyLifeCycleObserver implements DefaultLifecycleObserver {
        /**
         * Registry taken from the host activity in onCreate; both launchers are registered against
         * it and tied to the fragment's lifecycle.
         */
        public final ActivityResultRegistry activityResultRegistry;
        /**
         * Assigned in onCreate and null before it, so launching before the lifecycle reaches
         * CREATED fails.
         */
        public ActivityResultLauncher<Intent> activityResultLauncher;
        public ActivityResultLauncher<String[]> permissionLauncher;
        /**
         * Holds a single pending handler; a second request made before the first result arrives
         * replaces it, and the first caller is never called back.
         */
        public OnActivityResultHandler activityResultHandler = null;
        public OnRequestPermissionsResultHandler permissionResultHandler = null;

        /**
         * Prefixes combined with the observer's hashCode so that each observer instance gets
         * registry keys that do not collide with those of other instances.
         */
        public static final String activityResultKeyPrefix = MyLifeCycleObserver.class.getSimpleName() + ".startActivityForResult#";
        public static final String permissionRequestKeyPrefix = MyLifeCycleObserver.class.getSimpleName() + ".requestPermissions#";

        /**
         * Only stores the registry; the launchers are created later in onCreate, once a
         * LifecycleOwner is available.
         */
        public MyLifeCycleObserver(ActivityResultRegistry registry) {
            activityResultRegistry = registry;
        }

        /**
         * Releases both registry entries when the owner is destroyed, so the registry holds no
         * callbacks for a dead fragment.
         */
        @Override
        public final void onDestroy(LifecycleOwner owner) {
            activityResultLauncher.unregister();
            permissionLauncher.unregister();
        }

        /**
         * Registration happens here because ActivityResultRegistry.register with a LifecycleOwner
         * must be called before the owner reaches STARTED; registering later throws.
         */
        @Override
        public final void onCreate(LifecycleOwner owner) {
            String key = activityResultKeyPrefix + hashCode();
            // The ResultDispatcher tagged 0 is the callback for this launcher; launch(intent) on
            // it starts the activity and its result is delivered after the owner is started again.
            activityResultLauncher = activityResultRegistry.register(key, owner,
                    new ActivityResultContracts.StartActivityForResult(),
                    new ResultDispatcher(this, 0));
            // Second registration under its own key, with the callback tagged 1, for
            // multi-permission requests whose results arrive as a name-to-boolean map.
            permissionLauncher = activityResultRegistry.register(permissionRequestKeyPrefix + hashCode(), owner,
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ResultDispatcher(this, 1));
        }

        @Override
        public final void onStart(LifecycleOwner owner) { }

        @Override
        public final void onResume(LifecycleOwner owner) { }

        @Override
        public final void onPause(LifecycleOwner owner) { }

        @Override
        public final void onStop(LifecycleOwner owner) { }
    }

    /**
     * WebViewタイトル表示用テキストビュークラス
     *
     */
    public static class WebViewTitleView extends AppCompatTextView implements Observer {

        public WebViewTitleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Receives the page title from the bridge's title data; the value is cast to String, so
         * the observed data must carry strings.
         */
        @Override
        public final void onChanged(Object value) {
            setText((String) value);
        }
    }

    /**
     * WebViewのツールバーボタンクラス
     *
     */
    public class WebViewToolBarButton extends AppCompatImageButton implements View.OnClickListener, Observer {
        /**
         * Button description from the options: its type, image paths, optional dp size and URL
         * patterns.
         */
        public final ContentsWebViewToolBarButton button;
        /**
         * Compiled URL filters; null means the button does not filter by URL, while an empty list
         * disables it whenever a URL is known.
         */
        public final ArrayList<java.util.regex.Pattern> patterns;

        /**
         * Builds a state-aware image button: the bitmaps give the size and the state drawable, the
         * URL strings become regex filters, and the view handles its own clicks.
         */
        public WebViewToolBarButton(Context context, ContentsWebViewToolBarButton toolBarButton) {
            super(context);

            button = toolBarButton;
            setId(View.generateViewId());

            String activeURI = toolBarButton.activeImage;
            String[] urls = toolBarButton.urls;

            // Any of the three bitmaps may be null when its path is null, the file is missing or
            // decoding fails; those states simply get no image.
            Bitmap active = loadBitmap(context, activeURI);
            Bitmap pressed = loadBitmap(context, toolBarButton.pressedImage);
            Bitmap disabled = loadBitmap(context, toolBarButton.disabledImage);

            // ボタンのサイズは画像ファイルのサイズのうち一番大きいものとする
            // ただし width/height が指定されている場合は dp 指定として優先する
            float w = 0.0f;
            // Example: active 96x48 and pressed 100x40 give 100x48 px; a width of 32 with density
            // 3.0 then overrides the width to 96 px while the height stays 48.
            float h = 0.0f;
            if (null != active) {
                w = Math.max(w, active.getWidth());
                h = Math.max(h, active.getHeight());
            }
            if (null != pressed) {
                w = Math.max(w, pressed.getWidth());
                h = Math.max(h, pressed.getHeight());
            }
            if (null != disabled) {
                w = Math.max(w, disabled.getWidth());
                h = Math.max(h, disabled.getHeight());
            }

            // The cast requires the context to be an Activity; the dp sizes are multiplied by the
            // display density to get pixels.
            float density = ((Activity)context).getResources().getDisplayMetrics().density;
            if (0.0f < toolBarButton.width) {
                w = toolBarButton.width * density;
            }
            if (0.0f < toolBarButton.height) {
                h = toolBarButton.height * density;
            }

            // StateListDrawable picks the first state set that matches, so the
            // enabled-and-not-pressed image, the pressed image and the disabled image each cover
            // their own case.
            StateListDrawable drawable = new StateListDrawable();
            if (null != active) {
                drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed},
                        new BitmapDrawable(getResources(), active));
            }
            if (null != pressed) {
                drawable.addState(new int[]{android.R.attr.state_pressed},
                        new BitmapDrawable(getResources(), pressed));
            }
            if (null != disabled) {
                drawable.addState(new int[]{-android.R.attr.state_enabled},
                        new BitmapDrawable(getResources(), disabled));
            }

            setBackground(drawable);
            setClickable(true);
            // The computed size is applied as the minimum size; createToolBar later reads these
            // values back as the button's fixed width and height.
            setMinimumWidth((int)w);
            setMinimumHeight((int)h);

            if (null != urls) {
                // URL 一覧から正規表現オブジェクトの一覧を作成する
                patterns = new ArrayList<>();
                for (String s : urls) {
                    try {
                        patterns.add(java.util.regex.Pattern.compile(s));
                    } catch (java.util.regex.PatternSyntaxException ignore) {
                        // 構文エラーのある正規表現オブジェクトは無視する
                    }
                }
            } else {
                // URL 一覧が指定されていなければ正規表現オブジェクトの一覧は空
                patterns = null;
            }

            setOnClickListener(this);
        }

        /**
         * Runs for each URL posted to the bridge's URL data: the URL is resolved through the
         * manager, then checked against the patterns and, for BACK and FORWARD, against the
         * WebView's history.
         */
        @Override
        public final void onChanged(Object value) {
            // URL が変更されたら必要に応じて有効/無効のボタン状態を更新する

            String url = ContentsManager.InstanceHolder.INSTANCE.resolveUrl((String)value);
            boolean enable = true;

            // With no URL or no pattern list the button stays enabled; otherwise one pattern must
            // match.
            if (null != url && null != patterns) {
                enable = false;
                for (java.util.regex.Pattern pattern : patterns) {
                    java.util.regex.Matcher matcher = pattern.matcher(url);
                    // find() accepts a match anywhere in the URL, so a pattern such as "/shop/"
                    // enables the button for any URL that contains that path unless the pattern
                    // adds anchors.
                    if (matcher.find()) {
                        enable = true;
                        break;
                    }
                }
            }

            // BACK and FORWARD are disabled as well when there is no
            // history in that direction.
            switch (button.type) {
                // History is only checked while the WebView is ready; after the view is destroyed
                // the URL result alone decides.
                case BACK:
                    // 戻るボタン
                    if (webViewReady) {
                        enable = enable && webView.canGoBack();
                    }
                    break;
                case FORWARD:
                    // 進むボタン
                    if (webViewReady) {
                        enable = enable && webView.canGoForward();
                    }
                    break;
                default:
                    break;
            }

            setEnabled(enable);
        }

        /**
         * Each button type acts on the fragment's current WebView, and every action is skipped
         * when the WebView is not ready.
         */
        @Override
        public final void onClick(View view) {
            Activity activity = getBaseActivity();

            switch (button.type) {
                // Ends the host activity with RESULT_OK; the Intent's data holds the current page
                // URI, or no data when the WebView has no URL.
                case CLOSE:
                {
                    // 閉じるボタン
                    if (null != activity && webViewReady) {
                        Intent data = new Intent();

                        String url = webView.getUrl();
                        if (null != url) {
                            Uri uri = Uri.parse(url);
                            String root = ContentsManager.InstanceHolder.INSTANCE.getBaseUrl();

                            // The same stripping as in onSaveInstanceState() is applied here, so the caller receives
                            // a path that does not depend on the server port.
                            if (null != root && url.startsWith(root)) {
                                Uri.Builder builder = uri.buildUpon();
                                builder.scheme(null);
                                builder.authority(null);
                                uri = builder.build();
                            }
                            data.setData(uri);
                        }

                        // The result is set before finish() so that the caller receives it.
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    }

                    break;
                }
                case BACK:
                    // 戻るボタン
                    if (webViewReady && webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;
                case FORWARD:
                    // 進むボタン
                    if (webViewReady && webView.canGoForward()) {
                        webView.goForward();
                    }
                    break;

                case RELOAD:
                    // 再読み込みボタン
                    if (webViewReady) {
                        webView.reload();
                    }
                    break;

                // Sends the current URL as plain text with the page title as the subject; either
                // may be null if the page has not loaded.
                case SHARE:
                    // 共有ボタン
                    if (webViewReady) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);

                        // 現在の URL を共有する
                        String url = webView.getUrl();
                        intent.putExtra(Intent.EXTRA_TEXT, url);

                        // web サイトのタイトルも共有情報に含める
                        String title = webView.getTitle();
                        intent.putExtra(Intent.EXTRA_TITLE, title);

                        intent.setType("text/plain");
                        // A chooser with a null title lets the system show its default prompt and
                        // the app picker every time.
                        ContentsFragment.this.startActivity(Intent.createChooser(intent, null));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // 最初にロードする URL
    public String loadUrl;
    // WebView を閉じたときの URL
    public String webViewClosedUrl;
    // WebView の呼び出しオプション情報
    public ContentsWebViewOption webViewOption;
    // コンテンツサーバーのポート番号
    public int serverPort = -1;
    // WebView
    public WebView webView = null;
    // WebView 使用可否
    public boolean webViewReady = false;
    // WebView 再構築時にロードする URL
    public String pendingUrl = null;

    // WebView のメインレイアウト
    public RelativeLayout contentLayout;
    // ステータスバー用のインセットレイアウト
    public ConstraintLayout topInsetView;
    // ナビゲーションバー用のインセットレイアウト
    public ConstraintLayout bottomInsetView;
    // ボトムツールバーとWebView のスペーサービュー
    public ConstraintLayout bottomSpacerView;
    // トップツールバー
    public ConstraintLayout topToolBarView;
    // ボトムツールバー
    public ConstraintLayout bottomToolBarView;

    /**
     * System bar insets converted from pixels to dp in onApplyWindowInsets; 0 until the first
     * insets arrive.
     */
    public float topInsetDp;
    public float bottomInsetDp;
    /**
     * Last system bar insets in pixels; null until onApplyWindowInsets has run.
     */
    public Insets windowInsets;

    // WebView 表示用ユーザーエージェント
    public String userAgent = null;

    // WebViewApi/Bridge
    public ApiBridge apiBridge;

    // ActivityResult 用のライフサイクルオブザーバー
    public MyLifeCycleObserver lifeCycleObserver;

    // アクティビティからの通知を受け取るオブザーバー
    public final ConnectionStateObserver keyboardVisibilityObserver =
            new ConnectionStateObserver(this, 0);
    /**
     * Tagged 1 as the connectivity observer, while the keyboard observer is tagged 0; both are
     * attached to the activity's live data in onStart and detached in onStop.
     */
    public final ConnectionStateObserver connectivityObserver =
            new ConnectionStateObserver(this, 1);
    // バッテリー情報の更新を受け取るレシーバー
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Only ACTION_BATTERY_CHANGED produces an event; the other actions registered in onStart
        // reach this method but are ignored here.
        @Override
        public final void onReceive(Context context, Intent intent) {
            // WebViewApi/Bridge が有効な場合だけ情報更新する
            if (null != apiBridge) {
                String action = intent.getAction();

                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Missing extras fall back to level 0, scale 100 and not plugged, so a bare
                    // intent reports 0 percent and not charging.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    // Charging means plugged into any of the AC, USB or wireless sources; any
                    // other value, including 0, counts as unplugged.
                    boolean charging = BatteryManager.BATTERY_PLUGGED_AC == plugged
                            || BatteryManager.BATTERY_PLUGGED_USB == plugged
                            || BatteryManager.BATTERY_PLUGGED_WIRELESS == plugged;

                    HashMap<String, Object> values = new HashMap<>();
                    // Level as a percentage: level 45 with scale 50 gives 100*45/50 = 90; integer
                    // division truncates, and a scale of 0 or less passes the raw level through.
                    values.put("level", (0 < scale) ? (100 * level / scale) : level);
                    values.put("plugged", charging);
                    apiBridge.dispatchEvent("battery", values);
                }
            }
        }
    };

    /**
     * Resolves an image path inside the local contents directory through the manager and decodes
     * it, returning null on a null path, a missing or non-regular file, or data that BitmapFactory
     * cannot decode.
     */
    public static Bitmap loadBitmap(Context context, String uri) {
        Bitmap bitmap = null;

        File file = null;
        if (null != uri) {
            file = ContentsManager.InstanceHolder.INSTANCE.resolveFile(context,
                    uri, ContentsManager.LocalDirectoryRoot.CONTENTS);
        }
        if (null != file && file.exists() && file.isFile()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        return bitmap;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * Pauses the WebView only while it is ready, then tells the bridge, which exists from
     * onCreateView onward.
     */
    @Override
    public final void onPause() {
        super.onPause();

        if (webViewReady) {
            webView.onPause();
        }

        // WebViewApi/Bridge に通知する
        if (null != apiBridge) {
            apiBridge.pause();
        }
    }

    /**
     * Mirrors onPause: resumes the WebView if ready and then the bridge.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (webViewReady) {
            webView.onResume();
        }

        // WebViewApi/Bridge に通知する
        if (null != apiBridge) {
            apiBridge.resume();
        }
    }

    /**
     * Saves what onCreate and onCreateView need to rebuild the page: the load settings always, and
     * the WebView state, page URL and port only while the WebView is ready.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // バンドルにロード設定を保存しておく
        savedInstanceState.putString("BUNDLE_KEY_LOAD_URL", loadUrl);
        savedInstanceState.putString("BUNDLE_KEY_WEBVIEW_CLOSED_URL", webViewClosedUrl);
        // The option object is stored as a Parcelable, so it must be parcelable to survive process
        // death.
        savedInstanceState.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", webViewOption);

        // WebView の状態をバンドルに保存しておく
        if (webViewReady) {
            // The WebView writes its back/forward state into the same bundle; onCreateView
            // restores it with restoreState.
            webView.saveState(savedInstanceState);

            // ローカルホストのスキーム/ホストを削除した URL をバンドルに保存しておく
            String url = webView.getUrl();
            if (null != url) {
                String root = ContentsManager.InstanceHolder.INSTANCE.getBaseUrl();
                if (null != root && url.startsWith(root)) {
                    Uri.Builder builder = Uri.parse(url).buildUpon();
                    builder.scheme(null);
                    builder.authority(null);
                    // Removing scheme and authority leaves a path such as /app/a.html, which
                    // onCreate puts into loadUrl and navigateTo turns back into an absolute URL
                    // for the server port of that time.
                    url = builder.toString();
                }

                savedInstanceState.putString("webview_url", url);
            }

            // コンテンツ配信用サーバーのポート番号をバンドルにセーブしておく
            savedInstanceState.putInt("server_port", serverPort);
        }
    }

    /**
     * Starts the battery, screenshot and activity notifications that onStop stops, so each start
     * has a matching stop.
     */
    @Override
    public final void onStart() {
        super.onStart();

        Context context = getContext();

        // バッテリーの状態更新を受け取れるようにする
        if (null != context) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
            // as soon as it is registered and the page receives a battery event at once.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);        // バッテリー情報を更新した
            filter.addAction(Intent.ACTION_BATTERY_LOW);            // バッテリーが low　状態になった
            filter.addAction(Intent.ACTION_BATTERY_OKAY);           // バッテリーが low 状態からokay状態になった
            filter.addAction(Intent.ACTION_POWER_CONNECTED);        // 充電器に接続した
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);     // 充電器から外された
            filter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);    // バッテリー利用状態

            // 非公開 (RECEIVER_NOT_EXPORTED) のレシーバーとして登録する
            int flags = Context.RECEIVER_NOT_EXPORTED;
            int exported = flags & Context.RECEIVER_EXPORTED;
            if (0 == exported && 0 == (flags & Context.RECEIVER_NOT_EXPORTED)) {
                throw new IllegalArgumentException("One of either RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is required");
            }
            if (0 != exported && 0 != (flags & Context.RECEIVER_NOT_EXPORTED)) {
                throw new IllegalArgumentException("Cannot specify both RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED");
            }
            // The flags overload of registerReceiver exists from API level 26; below it a
            // permission string named after the package is passed instead, so only senders that
            // hold it can reach the receiver.
            int sdk = Build.VERSION.SDK_INT;
            if (Build.VERSION_CODES.TIRAMISU <= sdk) {
                context.registerReceiver(batteryReceiver, filter, flags);
            } else if (Build.VERSION_CODES.O <= sdk) {
                context.registerReceiver(batteryReceiver, filter, flags);
            } else if (0 != (flags & Context.RECEIVER_NOT_EXPORTED)) {
                context.registerReceiver(batteryReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            } else {
                context.registerReceiver(batteryReceiver, filter, null, null);
            }
        }

        // The screenshot plugin is looked up by name each time and used only if it implements the
        // detector interface; other or missing plugins are skipped.
        BaseActivity activity = getBaseActivity();
        if (null != activity) {
            // スクリーンショット検知機能を有効にする
            IPluginBase screenshotDetector = PluginManager.getInstance().getPlugin("screenshot_detector");
            if (screenshotDetector instanceof IScreenshotDetectorPlugin) {
                ((IScreenshotDetectorPlugin)screenshotDetector).startScreenshotDetection();
            }

            // アクティビティからの通知を受け取れるようにする
            activity.keyboardVisibilityData.observe(activity, keyboardVisibilityObserver);
            activity.connectivityData.observe(activity, connectivityObserver);
        }
    }

    /**
     * Stops everything that onStart set up, in the same order.
     */
    @Override
    public final void onStop() {
        super.onStop();

        // バッテリーの状態更新の受け取りを停止する
        Context context = getContext();
        if (null != context) {
            // This unregistration pairs with the registration in onStart(); both use the context from
            // getContext(), and the call throws if the receiver was never registered.
            context.unregisterReceiver(batteryReceiver);
        }

        BaseActivity activity = getBaseActivity();
        if (null != activity) {
            // スクリーンショット検知を停止する
            IPluginBase screenshotDetector = PluginManager.getInstance().getPlugin("screenshot_detector");
            if (screenshotDetector instanceof IScreenshotDetectorPlugin) {
                ((IScreenshotDetectorPlugin)screenshotDetector).stopScreenshotDetection();
            }

            // アクティビティからの通知の受け取りを解除する
            activity.keyboardVisibilityData.removeObserver(keyboardVisibilityObserver);
            activity.connectivityData.removeObserver(connectivityObserver);
        }
    }

    /**
     * Runs after onCreateView, so webView and apiBridge already exist; it attaches the bridge,
     * picks clients by API level and sets the WebView options.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (null != webView) {
            Context context = getContext();
            if (null != context) {
                // Exposes the bridge object to page JavaScript under the global name "Bridge".
                webView.addJavascriptInterface(apiBridge, "Bridge");

                ContentsWebChromeClient23 chromeClient = new ContentsWebChromeClient23(context, apiBridge);

                ContentsWebViewClient23 webViewClient;
                // The newest client class that the device's API level allows is chosen, from API
                // 27 down to the base class used below API 24.
                if (Build.VERSION_CODES.O_MR1 <= Build.VERSION.SDK_INT) {
                    webViewClient = new ContentsWebViewClient27(context, apiBridge);
                } else if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                    webViewClient = new ContentsWebViewClient26(context, apiBridge);
                } else if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    webViewClient = new ContentsWebViewClient24(context, apiBridge);
                } else {
                    webViewClient = new ContentsWebViewClient23(context, apiBridge);
                }

                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(chromeClient);

                WebSettings webSettings = webView.getSettings();

                webSettings.setJavaScriptEnabled(true); // JavaScriptの許可

                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                // Database storage is only switched on below API level 35.
                if (Build.VERSION_CODES.VANILLA_ICE_CREAM > Build.VERSION.SDK_INT) {
                    webSettings.setDatabaseEnabled(true);
                }
                webSettings.setDomStorageEnabled(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webSettings.setGeolocationEnabled(true);

                // With multiple windows supported, pages that open new windows go through the
                // chrome client rather than being loaded in this WebView.
                webSettings.setSupportMultipleWindows(true);
            }
        }
    }

    /**
     * Decides the first load once the view state is back: pendingUrl wins when onCreateView
     * rebuilt the WebView for a new port, otherwise a WebView with no URL gets loadUrl, and a
     * WebView whose state was restored keeps its page.
     */
    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (null != pendingUrl) {
            // WebView を再作成したのでリストアする画面をロードする
            webView.loadUrl(pendingUrl);
        } else if (null == webView.getUrl()) {
            // 初回 URL ロードする
            navigateTo(loadUrl);
        }
    }

    /**
     * ツールバービューを生成する
     *
     * @param context   コンテキスト
     * @param options   オプション情報
     * @return ツールバービュー
     */
    public final ConstraintLayout createToolBar(Context context, ContentsWebViewToolBar options) {
        // Builds a toolbar from the options: an optional title text view and a row of buttons in a
        // nested layout, placed with ConstraintSets. Returns null when the text size is 0 or less
        // and there are no buttons. Uses apiBridge, so it must run after the bridge is created.
        ConstraintLayout layout = null;
        float textSize = options.textSize;
        ContentsWebViewOption.ToolBarButtonAlignment alignment = options.alignment;
        int[] colors = options.backgroundColors;

        ConstraintSet set;

        ContentsWebViewToolBarButton[] buttons = options.buttons;
        // The text size is the switch for the title: 0 or less means no title view is built.
        if (0.0f < textSize || 0 != buttons.length) {
            layout = new ConstraintLayout(context);
            layout.setId(View.generateViewId());

            set = new ConstraintSet();
            set.clone(layout);

            // Two or more colors become a top-to-bottom gradient, one color a flat background, and
            // an empty array leaves the default background.
            int size = colors.length;
            if (0 < size) {
                if (1 < size) {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    layout.setBackground(drawable);
                } else {
                    layout.setBackgroundColor(colors[0]);
                }
            }

            WebViewTitleView titleView = null;
            if (0.0f < textSize) {
                titleView = new WebViewTitleView(context, null);
                titleView.setId(View.generateViewId());
                layout.addView(titleView);

                titleView.setTextColor(options.textColor);
                titleView.setTextSize(textSize);

                switch (options.truncate) {
                    case START:
                        // 先頭を省略
                        titleView.setEllipsize(TextUtils.TruncateAt.START);
                        break;
                    case END:
                        // 末尾を省略
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        break;
                    case MIDDLE:
                        // 中央を省略
                        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        break;
                    default:
                        break;
                }

                // A max line count of 0 or less leaves the text view's own default.
                int maxLines = options.maxLines;
                if (0 < maxLines) {
                    titleView.setMaxLines(maxLines);
                }

                // The title updates through the bridge's title data for as long as the bridge's
                // lifecycle owner is active.
                apiBridge.titleData.observe(apiBridge.lifecycleOwner, titleView);

                set.connect(titleView.getId(), TOP, 0, TOP);
                set.connect(titleView.getId(), BOTTOM, 0, BOTTOM);
                // A width of 0 is a match-constraint width, so the title takes the space left
                // between its horizontal constraints.
                set.getParameters(titleView.getId()).layout.mWidth = 0;
                set.constrainHeight(titleView.getId(), WRAP_CONTENT);
            }

            // The button count may be 0 when only a title is wanted; the nested layout is still
            // added and stays empty.
            int buttonCount = buttons.length;
            WebViewToolBarButton button = null;
            WebViewToolBarButton previous;
            int [] ids = new int[buttonCount];

            ConstraintLayout buttonsLayout = new ConstraintLayout(context);
            buttonsLayout.setId(View.generateViewId());

            layout.addView(buttonsLayout);
            set.connect(buttonsLayout.getId(), TOP, 0, TOP);
            set.connect(buttonsLayout.getId(), BOTTOM, 0, BOTTOM);

            // Buttons are laid out with their own ConstraintSet on the nested layout, separate
            // from the set for the toolbar.
            ConstraintSet chain = new ConstraintSet();
            chain.clone(buttonsLayout);

            // ツールバーボタンを配置する
            for (int i=0; i<buttonCount; i++) {
                // Each button keeps a link to the one before it, so the row is connected both ways
                // left to right, and the first button is tied to the parent's left edge.
                previous = button;
                button = new WebViewToolBarButton(context, buttons[i]);

                apiBridge.urlData.observe(apiBridge.lifecycleOwner, button);

                buttonsLayout.addView(button);

                ids[i] = button.getId();

                // Each button gets a fixed width and height equal to the minimum size worked out
                // in its constructor.
                chain.getParameters(button.getId()).layout.mWidth = button.getMinimumWidth();
                chain.constrainHeight(button.getId(), button.getMinimumHeight());
                chain.connect(button.getId(), TOP, 0, TOP);
                chain.connect(button.getId(), BOTTOM, 0, BOTTOM);

                // The two-way links between neighbours are what ConstraintLayout needs to treat
                // the row as a chain once a chain style is set.
                if (null != previous) {
                    chain.connect(previous.getId(), RIGHT, button.getId(), LEFT);
                    chain.connect(button.getId(), LEFT, previous.getId(), RIGHT);
                } else {
                    chain.connect(button.getId(), LEFT, 0, LEFT);
                }
            }
            // Ties the last button to the right edge so the row spans the nested layout.
            if (null != button) {
                chain.connect(button.getId(), RIGHT, 0, RIGHT);
            }

            // MIN_VALUE means no chain style was chosen; only CENTER, SPACE_BETWEEN and SPACE_AROUND turn the buttons
            // into a chain.
            int chainStyle = Integer.MIN_VALUE;

            // CENTER packs the buttons together in the middle, SPACE_BETWEEN puts the end buttons
            // at the edges with equal gaps, and SPACE_AROUND also spreads the space to the outside
            // edges.
            switch (alignment) {
                case CENTER:
                    chainStyle = CHAIN_PACKED;
                    break;
                case SPACE_BETWEEN:
                    chainStyle = CHAIN_SPREAD_INSIDE;
                    break;
                case SPACE_AROUND:
                    chainStyle = CHAIN_SPREAD;
                    break;
                default:
                    break;
            }

            set.constrainHeight(buttonsLayout.getId(), WRAP_CONTENT);
            // A chain needs two or more buttons; a single button is placed as without a style.
            if (Integer.MIN_VALUE != chainStyle && 1 < buttonCount) {
                // ボタンを横方向のチェーンとして配置する
                chain.getParameters(ids[0]).layout.horizontalChainStyle = chainStyle;
                chain.connect(ids[0], LEFT, 0, LEFT, -1);
                for (int i = 1; i < buttonCount; i++) {
                    chain.connect(ids[i], LEFT, ids[i - 1], RIGHT, -1);
                    chain.connect(ids[i - 1], RIGHT, ids[i], LEFT, -1);
                }
                chain.connect(ids[buttonCount - 1], RIGHT, 0, RIGHT, -1);
            } else {
                set.getParameters(buttonsLayout.getId()).layout.mWidth = WRAP_CONTENT;
            }
            // The button constraints go to the nested layout before the toolbar's own set is
            // applied.
            chain.applyTo(buttonsLayout);

            // タイトルとボタンの配置を決める
            if (null != titleView) {
                // With a title, RIGHT puts the buttons at the right edge and the title in the
                // space to their left; LEFT is the mirror image.
                if (alignment == ContentsWebViewOption.ToolBarButtonAlignment.RIGHT) {
                    set.connect(buttonsLayout.getId(), RIGHT,  0, RIGHT);
                    set.connect(buttonsLayout.getId(), LEFT, titleView.getId(), RIGHT);
                    set.connect(titleView.getId(), RIGHT, buttonsLayout.getId(), LEFT);
                    set.connect(titleView.getId(), LEFT, 0, LEFT);
                } else if (alignment == ContentsWebViewOption.ToolBarButtonAlignment.LEFT) {
                    set.connect(buttonsLayout.getId(), LEFT, 0, LEFT);
                    set.connect(buttonsLayout.getId(), RIGHT, titleView.getId(), LEFT);
                    set.connect(titleView.getId(), LEFT, buttonsLayout.getId(), RIGHT);
                    set.connect(titleView.getId(), RIGHT, 0, RIGHT);
                }
            } else {
                // With no title, the button group is centered horizontally between the start and
                // end edges.
                set.connect(buttonsLayout.getId(), START, 0, START);
                set.connect(buttonsLayout.getId(), END, 0, END);
            }

            set.applyTo(layout);
        }

        return layout;
    }

    /**
     * 親アクティビティを返却する
     *
     * @return  親アクティビティ
     */
    public final BaseActivity getBaseActivity() {
        // Returns null when the fragment is not attached or the host is not a BaseActivity, so
        // every caller checks for null.
        Activity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity)activity : null;
    }

    /**
     * URL へナビゲートする
     *
     * @param url URL
     */
    public final void navigateTo(String url) {
        // Picks and loads a URL: start the server, apply the user agent and autoplay settings,
        // rewrite and absolutize the given URL, or reuse the current page with the port fixed, or
        // fall back to the default page. Requires webView to exist, so it must run after
        // onCreateView.
        Context context = getContext();
        if (null != context) {
            ContentsManager management = ContentsManager.InstanceHolder.INSTANCE;
            // The manager is prepared and its server started on every navigation; the returned
            // port is stored for saving and for the localhost port check below.
            management.prepare(context);

            // コンテンツ配信用サーバーに通信できる状態にする
            serverPort = management.startServer(context);

            // コンテンツ設定を読み込む
            ContentsConfig config = management.loadConfig(context);
            WebSettings settings = webView.getSettings();

            // Example of the append case: a captured default agent "A" and a custom "App/1" give
            // "A App/1".
            String customUserAgent = null != config ? config.userAgent : null;
            if (null != customUserAgent) {
                if (config.userAgentOverride) {
                    settings.setUserAgentString(customUserAgent);
                } else {
                    // Unless override is set, the custom string is appended to the WebView's
                    // default agent, which was captured in onCreateView() before any change.
                    settings.setUserAgentString(userAgent + " " + customUserAgent);
                }
            }

            // Autoplay needs a user gesture unless the config exists and allows audio or video
            // autoplay; allowing either one lifts the rule for both.
            if (null == config || (!config.allowAutoPlayAudio && !config.allowAutoPlayVideo)) {
                settings.setMediaPlaybackRequiresUserGesture(true);
            } else {
                settings.setMediaPlaybackRequiresUserGesture(false);
            }

            // URL 変換ルールを適用し、スキームのない URL は絶対 URL にする
            String target = null;
            // A null URL skips the rewrite and reuses the current page further down.
            if (null != url) {
                target = url;
                ContentsConfig rulesConfig = management.currentConfig;
                if (null != rulesConfig) {
                    // 最初にマッチしたルールだけを適用する
                    ArrayList<ContentsConfig.UrlModifierRule> rules = rulesConfig.urlModifierRules;
                    // Rules are tried in list order; matches() needs the whole URL to match, and
                    // only the first matching rule is applied.
                    int count = rules.size();
                    for (int i = 0; i < count; i++) {
                        ContentsConfig.UrlModifierRule rule = rules.get(i);
                        Matcher matcher = rule.pattern.matcher(target);
                        if (matcher.matches()) {
                            // The rule's target may use group references; for example a pattern
                            // legacy/(.*) with target new/$1 turns legacy/a.html into new/a.html.
                            target = matcher.replaceAll(rule.target);
                            break;
                        }
                    }
                }

                // A URL with no scheme, such as a relative page path, is made absolute by the
                // manager against the contents root.
                Uri uri = Uri.parse(target);
                if (null != uri) {
                    if (null == uri.getScheme()) {
                        target = management.toAbsoluteUrl(target);
                    }
                } else {
                    target = null;
                }
            }

            String current = null;
            if (webViewReady) {
                current = webView.getUrl();
            }

            if (null == target && null != current) {
                Uri uri = Uri.parse(current);
                if (null != uri) {
                    if (Objects.equals(uri.getScheme(), "http")
                            && Objects.equals(uri.getHost(), "localhost")
                            && uri.getPort() != serverPort) {
                        String ssp = "localhost:" + serverPort;
                        uri = uri.buildUpon().encodedAuthority(ssp).build();
                    }

                    target = uri.toString();
                }
            }

            // 未指定の場合はコンテンツのデフォルト URL をロードする
            if (null == target) {
                target = management.toAbsoluteUrl(null);
            }

            // The page loads only when the target differs from the current URL, so navigating to
            // the page already shown does nothing.
            if (null != target && !target.equals(current)) {
                webView.loadUrl(target);
            }
        }
    }

    /**
     * 結果を受け取るアクティビティを起動する
     */
    public final void startActivityForResultHandled(Intent intent, OnActivityResultHandler handler) {
        // Before onCreate() has run, there is no observer and the request is silently dropped.
        if (null == lifeCycleObserver) {
            return;
        }

        // The handler is stored on the shared observer before launch, because the result comes
        // back through that observer.
        lifeCycleObserver.activityResultHandler = handler;
        // Launching before the lifecycle reaches CREATED would find a null launcher.
        lifeCycleObserver.activityResultLauncher.launch(intent);
    }

    /**
     * ウィンドウインセットが変化したときの処理
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {

        // Each insets pass also refreshes the manager's current URL and notifies its listeners,
        // using null when the WebView is not ready.
        ContentsManager management = ContentsManager.InstanceHolder.INSTANCE;
        String url = management.resolveUrl(webViewReady ? webView.getUrl() : null);
        management.setCurrentUrl(url);
        management.notifyUrlChanged(url);

        windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // ソフトウェアキーボード (IME) の領域
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        // Pixel insets are turned into dp: a 72 px status bar at density 3.0 gives topInsetDp 24.
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        topInsetDp = windowInsets.top / metrics.density;
        bottomInsetDp = windowInsets.bottom / metrics.density;

        ConstraintLayout root = (ConstraintLayout) getView();

        if (null != root && null != bottomInsetView) {
            // IME の高さからシステムバーとボトムツールバーの高さを除いた分を余白にする
            int toolBarHeight = null != bottomToolBarView ? bottomToolBarView.getHeight() : 0;
            // Example: an IME bottom of 900 px, a 48 px navigation bar and a 150 px toolbar give a
            // margin of 702 px; when the keyboard is hidden the result is negative and is clamped
            // to 0.
            int margin = imeInsets.bottom - (windowInsets.bottom + toolBarHeight);

            ConstraintSet layout = new ConstraintSet();
            layout.clone(root);
            // The margin is applied by cloning the root's constraints, changing only the bottom
            // inset view, and applying them back.
            layout.getParameters(bottomInsetView.getId()).layout.bottomMargin = Math.max(0, margin);
            layout.applyTo(root);
        }

        // Hands the same insets to the view's default handling, so this listener does not consume
        // them.
        return ViewCompat.onApplyWindowInsets(view, insets);
    }

    /**
     *  アプリフォアグラウンドコールバック実行
     *
     * @param application メイン アプリケーション クラス
     */
    @Override
    public final void foreground(BaseApplication application) {
        // Does nothing before onCreateView has created the bridge.
        if (null == apiBridge) {
            return;
        }

        // WebViewApi/Bridge に通知する
        apiBridge.dispatchEvent("foreground", null);
    }

    /**
     * Called by the ContentsManager through the weak listener reference registered in onCreate.
     */
    @Override
    public final void onContentsChanged() {
        Activity activity = getActivity();
        if (null != activity) {
            // The update runs on the UI thread; when the fragment has no activity the notification
            // is dropped.
            activity.runOnUiThread(new DeferredFragmentUpdate(this, 1));
        }
    }

    /**
     *  アプリバックグランドコールバック実行
     */
    @Override
    public final void onBackground() {
        if (null == apiBridge) {
            return;
        }

        // WebViewApi/Bridge に通知する
        apiBridge.dispatchEvent("background", null);
    }

    /**
     * Only portrait and landscape send an event to the bridge; other orientation values are
     * ignored.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (null != apiBridge) {
                    // WebViewApi/Bridge に通知する
                    HashMap<String, Object> values = new HashMap<>();
                    values.put("orientation", "landscape");
                    apiBridge.dispatchEvent("orientationchanged", values);
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (null != apiBridge) {
                    // WebViewApi/Bridge に通知する
                    HashMap<String, Object> values = new HashMap<>();
                    values.put("orientation", "portrait");
                    apiBridge.dispatchEvent("orientationchanged", values);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up everything that outlives the view: the result observer, the application and manager
     * listeners, and the load settings from arguments or saved state, including restoring the
     * server port.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActivityResult 用のオブザーバーをライフサイクルに登録する
        lifeCycleObserver = new MyLifeCycleObserver(requireActivity().getActivityResultRegistry());
        // Adding the observer while the fragment is being created makes its onCreate register both
        // launchers before STARTED, as the registry requires.
        getLifecycle().addObserver(lifeCycleObserver);

        // The application listener is only added when the application class is a BaseApplication;
        // onDestroy does the same check before removing it.
        BaseApplication application = null;
        Context context = getContext();
        if (null != context) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof BaseApplication) {
                application = (BaseApplication) applicationContext;
            }
        }

        // アプリケーションライフサイクルコールバックを登録する
        if (null != application) {
            application.addLifecycleListener(this);
        }

        {
            // マネージャーにコンテンツ変更を通知するオブザーバーを登録する
            ContentsManager management = ContentsManager.InstanceHolder.INSTANCE;
            synchronized (management.listeners) {
                // A weak reference is registered so that the manager's list does not keep the
                // fragment alive; onDestroy() removes it again.
                management.listeners.add(new java.lang.ref.WeakReference<>(this));
            }

            // 引数またはバンドルからロード設定を取得する
            if (null == savedInstanceState  && null != getArguments()) {
                // On a fresh start the settings come from the arguments; a recreated fragment
                // reads them from saved state.
                loadUrl = getArguments().getString("BUNDLE_KEY_LOAD_URL");
                webViewClosedUrl = getArguments().getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
                webViewOption = getArguments().getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");
            } else if (null != savedInstanceState) {
                loadUrl = savedInstanceState.getString("BUNDLE_KEY_LOAD_URL");
                webViewClosedUrl = savedInstanceState.getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
                webViewOption = savedInstanceState.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION");

                // URL がバンドルにセーブされていたらそこからロードする
                String url = savedInstanceState.getString("webview_url");
                // A saved page path replaces loadUrl, so after recreation the page that was last
                // shown is loaded and not the first one.
                if (null != url) {
                    loadUrl = url;
                }

                // 保存されたポート番号でサーバーを復元する
                int port = savedInstanceState.getInt("server_port");
                // getInt returns 0 when no port was saved, which skips the restore; the manager
                // may hand back a different port.
                if (0 < port) {
                    context = getContext();
                    if (null != context) {
                        serverPort = management.restoreServer(context, port);
                    }
                }
            }
        }
    }

    /**
     * Builds a ConstraintLayout holding the WebView, the inset and spacer views, the toolbars and
     * an overlay layout. It creates the WebView and bridge, restoring saved state and the server
     * port when possible, and marks the WebView ready. Returns null when there is no context.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        Context context = getContext();

        if (null != context) {
            ConstraintLayout layout = new ConstraintLayout(context);
            layout.setId(View.generateViewId());

            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.connect(layout.getId(), START, 0, START);
            set.connect(layout.getId(), END, 0, END);
            set.connect(layout.getId(), TOP, 0, TOP);
            set.connect(layout.getId(), BOTTOM, 0, BOTTOM);

            // A new WebView is built on every call; onDestroyView clears webViewReady and
            // onDestroy destroys the WebView.
            WebView createdWebView = new WebView(context);

            // WebView の状態をリストア可能な場合はリストアする
            if (null != savedInstanceState) {
                ContentsManager management = ContentsManager.InstanceHolder.INSTANCE;

                // State is only restored when the manager allows it for this context; otherwise
                // the WebView starts empty and onViewStateRestored loads loadUrl.
                if (management.canRestoreState(context)) {
                    createdWebView.restoreState(savedInstanceState);

                    // リストアした URL がローカルホストの場合はサーバーのポートを確認する
                    String url = createdWebView.getUrl();
                    if (null != url) {
                        Uri uri = Uri.parse(url);
                        if (null != uri) {
                            String scheme = uri.getScheme();
                            String host = uri.getHost();
                            int port = uri.getPort();

                            // A page restored from state still points at the old server port; the
                            // server is restored on that port where possible, and if another port
                            // is handed back, the WebView is rebuilt and the corrected URL is kept
                            // in pendingUrl for onViewStateRestored() to load.
                            if ("http".equalsIgnoreCase(scheme) && "localhost".equalsIgnoreCase(host)) {
                                // できるだけ前回のポートを使ってサーバーを復元する
                                int newPort = management.restoreServer(context, port);

                                if (0 < newPort) {
                                    // The WebView is recreated rather than reused so that its
                                    // restored history, which points at the old port, is dropped;
                                    // the corrected page is loaded later from pendingUrl.
                                    if (newPort != port) {
                                        // 前回のポートが使えなかった場合は新しいポートで URL を再作成する
                                        createdWebView.destroy();
                                        createdWebView = new WebView(context);
                                        pendingUrl = uri.buildUpon().encodedAuthority(host + ":" + newPort).build().toString();
                                    }

                                    serverPort = newPort;
                                }
                            }
                        }
                    }
                }
            }

            // From here until onDestroyView the WebView is ready to be used by the other methods.
            webView = createdWebView;
            webViewReady = true;

            // The default agent is captured before any change so that navigateTo can append a
            // custom agent to it without stacking earlier changes.
            userAgent = webView.getSettings().getUserAgentString();

            webView.setId(View.generateViewId());

            layout.addView(webView);

            // WebViewApi/Bridge を生成する
            apiBridge = new ApiBridge(this , webView);

            // The bridge now exists, which createToolBar needs for its title and URL observers.
            topToolBarView = null;
            bottomToolBarView = null;

            // Pinned to the top edge; its height is not set here.
            topInsetView = new ConstraintLayout(context);
            topInsetView.setId(View.generateViewId());
            layout.addView(topInsetView);

            set.connect(topInsetView.getId(), START, 0, START);
            set.connect(topInsetView.getId(), END, 0, END);
            set.connect(topInsetView.getId(), TOP, 0, TOP);

            // Gets only horizontal constraints here; onApplyWindowInsets later sets its bottom
            // margin to make room for the keyboard.
            bottomInsetView = new ConstraintLayout(context);
            bottomInsetView.setId(View.generateViewId());
            layout.addView(bottomInsetView);

            set.connect(bottomInsetView.getId(), START, 0, START);
            set.connect(bottomInsetView.getId(), END, 0, END);

            // Pinned to the bottom edge, so the bottom toolbar and the WebView stack on top of it.
            bottomSpacerView = new ConstraintLayout(context);
            bottomSpacerView.setId(View.generateViewId());
            layout.addView(bottomSpacerView);

            set.connect(bottomSpacerView.getId(), START, 0, START);
            set.connect(bottomSpacerView.getId(), END, 0, END);
            set.connect(bottomSpacerView.getId(), BOTTOM, 0, BOTTOM);

            // ツールバーを生成する
            ContentsWebViewOption options = webViewOption;
            // Each toolbar is added only when its options exist and createToolBar returns a
            // layout, that is when it has a title or buttons.
            if (null != options) {
                // トップツールバー
                ContentsWebViewToolBar toolBar = options.topBar;
                if (null != toolBar) {
                    topToolBarView = createToolBar(context, toolBar);
                    if (null != topToolBarView) {
                        layout.addView(topToolBarView);

                        set.constrainHeight(topToolBarView.getId(), WRAP_CONTENT);
                        set.connect(topToolBarView.getId(), START, 0, START);
                        set.connect(topToolBarView.getId(), END, 0, END);

                        if (null != topInsetView) {
                            set.connect(topToolBarView.getId(), TOP, topInsetView.getId(), BOTTOM);
                        } else {
                            set.connect(topToolBarView.getId(), TOP, 0, TOP);
                        }
                    }
                }

                // ボトムツールバー
                toolBar = webViewOption.bottomBar;
                if (null != toolBar) {
                    bottomToolBarView = createToolBar(context, toolBar);
                    if (null != bottomToolBarView) {
                        layout.addView(bottomToolBarView);

                        set.constrainHeight(bottomToolBarView.getId(), WRAP_CONTENT);
                        set.connect(bottomToolBarView.getId(), START, 0, START);
                        set.connect(bottomToolBarView.getId(), END, 0, END);

                        // The bottom toolbar sits on the spacer, and the WebView then sits on the
                        // toolbar.
                        if (null != bottomSpacerView) {
                            set.connect(bottomToolBarView.getId(), BOTTOM, bottomSpacerView.getId(), TOP);
                        } else {
                            set.connect(bottomToolBarView.getId(), BOTTOM, 0, BOTTOM);
                        }
                    }
                }
            }

            // The WebView fills the space between the top toolbar, or the top inset view, and the
            // bottom toolbar, or the bottom spacer.
            if (null != topToolBarView && null != bottomToolBarView) {
                set.connect(webView.getId(), TOP, topToolBarView.getId(), BOTTOM);
                set.connect(webView.getId(), BOTTOM, bottomToolBarView.getId(), TOP);
            } else if (null != topToolBarView) {
                set.connect(webView.getId(), TOP, topToolBarView.getId(), BOTTOM);

                if (null != bottomSpacerView) {
                    set.connect(webView.getId(), BOTTOM, bottomSpacerView.getId(), TOP);
                } else {
                    set.connect(webView.getId(), BOTTOM, 0, BOTTOM);
                }
            } else if (null != bottomToolBarView) {
                if (null != topInsetView) {
                    set.connect(webView.getId(), TOP, topInsetView.getId(), BOTTOM);
                } else {
                    set.connect(webView.getId(), TOP, 0, TOP);
                }

                set.connect(webView.getId(), BOTTOM, bottomToolBarView.getId(), TOP);
            } else {
                if (null != topInsetView) {
                    set.connect(webView.getId(), TOP, topInsetView.getId(), BOTTOM);
                } else {
                    set.connect(webView.getId(), TOP, 0, TOP);
                }

                if (null != bottomSpacerView) {
                    set.connect(webView.getId(), BOTTOM, bottomSpacerView.getId(), TOP);
                } else {
                    set.connect(webView.getId(), BOTTOM, 0, BOTTOM);
                }
            }

            set.connect(webView.getId(), START, 0, START);
            set.connect(webView.getId(), END, 0, END);

            // The overlay layout copies the WebView's four edges, so native views added to it
            // cover the page exactly.
            contentLayout = new RelativeLayout(context);
            contentLayout.setId(View.generateViewId());
            layout.addView(contentLayout);

            set.connect(contentLayout.getId(), TOP, webView.getId(), TOP);
            set.connect(contentLayout.getId(), BOTTOM, webView.getId(), BOTTOM);
            set.connect(contentLayout.getId(), START, webView.getId(), START);
            set.connect(contentLayout.getId(), END, webView.getId(), END);

            // Applying the set after every view has been added lets each connection refer to views
            // that are already children.
            set.applyTo(layout);

            // ウィンドウインセットの変化を受け取れるようにする
            ViewCompat.setOnApplyWindowInsetsListener(layout, this);

            view = layout;
        }

        return view;
    }

    /**
     * Removes the listeners that onCreate added, releases the bridge and destroys the last
     * WebView.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        BaseApplication application = null;
        Context context = getContext();
        if (null != context) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof BaseApplication) {
                application = (BaseApplication) applicationContext;
            }
        }

        {
            // アプリケーションライフサイクルコールバックを解除する
            if (null != application) {
                application.removeLifecycleListener(this);
            }

            // マネージャーにコンテンツ変更を通知するオブザーバーを解除する
            ContentsManager management = ContentsManager.InstanceHolder.INSTANCE;
            // The list is locked with the same monitor used in onCreate, so the manager must lock
            // it too when it walks the list.
            synchronized (management.listeners) {
                for(Iterator<WeakReference<ContentsManagerListener>> it = management.listeners.iterator(); it.hasNext(); ) {
                    // Entries are matched by identity through get(); entries already cleared by
                    // the garbage collector return null and are left as they are.
                    if (it.next().get() == this) {
                        it.remove();
                    }
                }
            }
        }

        // WebViewApi/Bridge を終了する
        if (null != apiBridge) {
            apiBridge.release();
        }

        // The chrome client is detached before destroy, and the field is cleared so later code
        // sees no WebView.
        if (null != webView) {
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Runs before onDestroy; from here on the other methods skip the WebView, although the object
     * itself is only destroyed in onDestroy.
     */
    @Override
    public final void onDestroyView() {
        webViewReady = false;

        // WebViewApi/Bridge の動作を止める
        if (null != apiBridge) {
            // The bridge is only deactivated here; it is released in onDestroy() together with the
            // destruction of the WebView.
            apiBridge.isAttached = false;
        }

        // Parent cleanup runs last, after the WebView has been marked unusable and the bridge
        // detached.
        super.onDestroyView();
    }
}
