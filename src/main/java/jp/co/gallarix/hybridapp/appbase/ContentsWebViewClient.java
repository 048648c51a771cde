/*
 * Decides natively, in handleUri, what happens when the page navigates. Mailto links become a send
 * intent and tel links a view intent. For any other URL, handleUri reads the _native_* query flags
 * and strips them from the query. It then opens the URL externally, in a new internal screen or in
 * a Custom Tab, returns it as the screen's result, or loads it in the contents fragment. A true
 * result means the navigation was handled and the WebView must not load it, while false lets it
 * load as usual. The internal, close and load paths cast the context to BaseActivity.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebViewClient extends WebViewClient {
	public ContentsWebViewClient(Context context, ApiBridge bridge) {
		super();
		this.context = context;
		this.bridge = bridge;
		this.callback = new UrlCallback(bridge);
	}

	public final boolean handleUri(Uri uri) {
		// Mailto is checked first; to and cc are split on commas, so two comma-separated
		// recipients give a two-element array.
		if (MailTo.isMailTo(uri.toString())) {
			final MailTo mailto = MailTo.parse(uri.toString());

			String to = mailto.getTo();
			String cc = mailto.getCc();
			String subject = mailto.getSubject();
			String body = mailto.getBody();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			if (to != null) {
				intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
			}
			if (cc != null) {
				intent.putExtra(Intent.EXTRA_CC, cc.split(","));
			}
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}

			try {
				this.bridge.host.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException ignored) {
				// With no mail app, false lets the WebView try the mailto URL itself.
				return false;
			}
		}

		String scheme = uri.getScheme();
		// If no app handles tel, processing goes on to the query checks below.
		if (TEL_SCHEMES[0].equalsIgnoreCase(scheme)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				this.bridge.host.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException ignored) {
			}
		}

		boolean openExternal = false;
		boolean openInternal = false;
		boolean openEmbedded = false;
		boolean close = false;
		Uri location = null;
		ArrayList<String> params = new ArrayList<>();
		// The builder starts from the URL without its query; the kept parameters are added back
		// later.
		Uri.Builder filteredUriBuilder = uri.buildUpon();
		filteredUriBuilder.clearQuery();
		String uriParamsString = uri.getEncodedQuery();
		if (uriParamsString != null) {
			Matcher paramMatcher = QUERY_PARAM_PATTERN.matcher(uriParamsString);
			while (paramMatcher.find()) {
				// groupCount is the pattern's fixed count of 3, so key is group 1 and the decoded
				// value comes from group 3.
				final int groupCount = paramMatcher.groupCount();
				if (1 == groupCount || 3 == groupCount) {
					String key = paramMatcher.group(1);
					String value = null;
					if (3 == groupCount) {
						value = Uri.decode(paramMatcher.group(3));
					}
					if ("_native_open_external".equalsIgnoreCase(key)) {
						openExternal = true;
					} else if ("_native_open_internal".equalsIgnoreCase(key)) {
						openInternal = true;
					} else if ("_native_open_embedded".equalsIgnoreCase(key)) {
						openEmbedded = true;
					} else if ("_native_close".equalsIgnoreCase(key)) {
						close = true;
					} else if ("_native_load_url".equalsIgnoreCase(key)) {
						if (value != null) {
							location = Uri.parse(value);
						}
					} else if ("_native_fullscreen".equalsIgnoreCase(key) ||
						"_native_safari_reader".equalsIgnoreCase(key) ||
						"_native_safari_bar_collapsing".equalsIgnoreCase(key)) {
						// dropped from the query without further handling
					} else {
						// Ordinary parameters keep their raw encoded text, e.g.
						// a=1&_native_close&b=x%20y leaves a=1&b=x%20y.
						params.add(paramMatcher.group(0));
					}
				}
			}

			// With only _native_* flags present, the filtered URL has no query at all.
			if (!params.isEmpty()) {
				filteredUriBuilder.encodedQuery(TextUtils.join("&", params));
			}
		}

		Uri filteredUri = filteredUriBuilder.build();
		ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		String filteredUrl = filteredUri.toString();
		// pages served by the local contents server
		boolean isInternalUrl = false;
		if (filteredUrl != null) {
			Uri parsedUri = Uri.parse(filteredUrl);
			// A URL counts as internal only when it uses http on localhost at the local server's
			// port; such URLs are never sent to an external app or Custom Tab.
			isInternalUrl = contentsManager.localServerPort == parsedUri.getPort()
				&& "http".equalsIgnoreCase(parsedUri.getScheme())
				&& "localhost".equalsIgnoreCase(parsedUri.getHost());
		}
		// Flags are tested in this fixed order, so with several set only the first one that
		// applies acts; an external or embedded flag on a local URL falls through to the later
		// checks.
		if (openExternal && !isInternalUrl) {
			Intent intent = new Intent(Intent.ACTION_VIEW, filteredUri);
			boolean success = false;
			try {
				this.bridge.host.startActivity(intent);
				success = true;
			} catch (ActivityNotFoundException ignored) {
			}
			return success;
		} else if (openInternal) {
			BaseActivity.LaunchMode launchMode = ((BaseActivity)this.context).launchMode;
			// Inside an internal screen a further internal open reaches the final false, so the
			// current WebView loads the URL.
			if (launchMode != BaseActivity.LaunchMode.INTERNAL) {
				Intent intent = new Intent(this.context, WebViewActivity.class);
				intent.setAction("action.VIEW_INTERNAL");
				intent.setData(filteredUri);
				try {
					final WebViewFileResultHandler listener = new WebViewFileResultHandler(this, 0);
					this.bridge.startActivityForResult(intent, listener);
					return true;
				} catch (ActivityNotFoundException ignored) {
				}
				return false;
			}
		} else if (openEmbedded && !isInternalUrl) {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			Intent intent = builder.build().intent;
			intent.setData(filteredUri);
			try {
				final WebViewFileResultHandler listener = new WebViewFileResultHandler(this, 1);
				this.bridge.startActivityForResult(intent, listener);
			} catch (ActivityNotFoundException ignored) {
				return false;
			}
			return true;
		} else if (close) {
			BaseActivity activity = (BaseActivity)this.context;
			BaseActivity.LaunchMode launchMode = activity.launchMode;
			// Closing acts only for screens opened internally or through the launcher API;
			// elsewhere the flag is ignored and false is returned.
			if ((launchMode == BaseActivity.LaunchMode.INTERNAL) || (launchMode == BaseActivity.LaunchMode.LAUNCHER_API)) {
				Intent intent = new Intent();
				String target = filteredUri.toString();
				String prefix = contentsManager.getBaseUrl();
				// a URL on the local server is handed back without scheme and authority
				if (prefix != null && target.startsWith(prefix)) {
					// e.g. the base URL followed by /page?a=1 is returned as just /page?a=1.
					Uri.Builder newBuilder = filteredUri.buildUpon();
					newBuilder.scheme(null);
					newBuilder.authority(null);
					filteredUri = newBuilder.build();
				}
				intent.setData(filteredUri);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
				return true;
			}
		} else if (location != null) {
			String url = location.toString();
			BaseActivity activity = (BaseActivity)this.context;
			ContentsFragment fragment = activity.contentsFragment;
			// The URL is loaded only when the fragment's WebView is ready, yet true is returned
			// either way, so the original navigation is cancelled.
			if ((fragment != null) && fragment.webViewReady) {
				fragment.loadUrl = url;
				Activity fragmentActivity = fragment.getActivity();
				if (fragmentActivity != null) {
					// The load itself runs later on the UI thread through DeferredFragmentUpdate,
					// after this method has returned.
					fragmentActivity.runOnUiThread(new DeferredFragmentUpdate(fragment, 0));
				}
			}
			return true;
		}

		return false;
	}

	public static final String[] TEL_SCHEMES = {"tel"};
	public final Context context;
	public final ApiBridge bridge;
	/**
	 * Receives the URL that a web view started from this page hands back.
	 */
	public final UrlCallback callback;
	/**
	 * Matches a key with an optional =value; group 2 includes the '=' and group 3 is the raw
	 * value, empty for "key=" and unmatched for a bare key.
	 */
	public static final Pattern QUERY_PARAM_PATTERN = Pattern.compile("([^?=&]+)(=([^&]*))?");

	/**
	 * Loads the URL that a child web view returns in this page; null loads nothing.
	 */
	public static final class UrlCallback {
		public final ApiBridge bridge;

		public UrlCallback(ApiBridge bridge) {
			this.bridge = bridge;
		}

		public final void onResult(String url) {
			if (url != null) {
				this.bridge.loadUrl(url);
			}
		}
	}
}
