/*
 * Hosts a single WebView that shows a bundled asset page named by an intent extra, a restored
 * state, or a default address from resources. Two inner clients steer it: WebClient decides for
 * each link whether the WebView loads it or another app handles it, keeps the last handled URL in
 * lastUrl, and shows a retry dialog when the current page fails. ChromeClient answers geolocation
 * prompts, holding the callback and origin in fields until onRequestPermissionsResult with request
 * code 1 gives the user's choice. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and set the resumed flag that decides whether the error dialog may appear.
 */
package com.mivorio.dev873048.app1064954;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage961053 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants the page access only when every returned result is
	 * granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Assigned in onCreate and set back to null by onRenderProcessGone, which is why later callers
	 * check it for null first.
	 */
	WebView webView;

	MenuItem refreshItem;

	/**
	 * -1 means unset, so onCreate fills it from AppColors.getWindowColor only when nothing else
	 * has set it.
	 */
	int pageId = -1;
	private int pageIndex = -1;
	/**
	 * True between onResume and onPause; showConnectionError builds its dialog only while this
	 * holds.
	 */
	private boolean resumed;
	/**
	 * Address of the last page started other than about:blank; the error dialog's Retry button and
	 * the refresh menu item load it again.
	 */
	private String currentUrl;
	/**
	 * When true, handleUrl sends every link that no scheme check matched to openInBrowser, except
	 * links UriUtils.isBlocked flags, which are left to the WebView; the sms branch and the
	 * about:blank handling are reached only when it is false.
	 */
	private boolean handleExternalSchemes = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can still show the progress view.
	 */
	private boolean loading = false;
	/**
	 * While false, geolocation is left off in the WebView settings and every location prompt is
	 * denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds four zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold the pending location prompt from the permission request until
	 * its answer, and are cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final class ChromeClient extends WebChromeClient {
		/**
		 * currentQuota and totalUsedQuota are ignored; an estimate of 1,048,576 bytes, for
		 * example, gives a quota of 2,097,152.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grant twice the estimated size.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}

		/**
		 * Three outcomes: allow at once when both permissions are already held, ask the system
		 * (after a rationale dialog if needed), or deny when geolocation is disabled.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage961053.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Custompage961053.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// The third argument is false, so the WebView does not retain the grant and
					// the page's next request comes back through this method.
					callback.invoke(origin, true, false);
				} else {
					// Stored for onRequestPermissionsResult and the dialog buttons, which answer
					// the prompt later.
					geoCallback = callback;
					geoOrigin = origin;

					// A rationale dialog is shown only when the system reports that the user
					// refused before.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage961053.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage961053.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK moves on to the system permission request; Cancel denies the
								// page straight away.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage961053.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage961053.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						// Dismissing the dialog by back or an outside touch also denies, so the
						// pending prompt still gets an answer.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						});
						builder.create().show();
					} else {
						// No rationale is needed, so the system dialog is shown directly and its
						// answer reaches onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Custompage961053.this, locationPermissions, 1);
					}
				}
			} else {
				// callback is invoked directly here, leaving geoCallback untouched.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides how links are loaded and handles page errors; both shouldOverrideUrlLoading
	 * overloads go through handleUrl.
	 */
	final class WebClient extends WebViewClient {
		/**
		 * Last URL handleUrl dealt with; an about:blank navigation uses it to decide whether to
		 * re-handle an external-scheme link or reload that page.
		 */
		String lastUrl = "";

		private void showConnectionError(final WebView view, final String url) {
			// Only a failure of the page in currentUrl counts; errors for other URLs, such as
			// subresources reported by the request-based callback, are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				// Blanks the page; onPageStarted does not store about:blank in currentUrl, so
				// Retry still has the failed address, and onPageFinished then clears the history.
				view.loadUrl("about:blank");
				// The dialog is skipped when the activity is paused or finishing, while the page
				// is still blanked.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage961053.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		/**
		 * Returns true when the link is consumed here and the WebView must not load it, false when
		 * the WebView should load it. The explicit scheme checks run first, then the
		 * external-scheme block, then the asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Internal links are always consumed, even when tryOpen fails and only a toast is
			// shown.
			if (UriUtils.isInternalLink(uri)) {
				if (!ExternalLinks.tryOpen(Custompage961053.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.displayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The dial action opens the dialer with the number without placing the call, and
				// only the scheme-specific part is passed to buildUri.
				launchIntentWithFallback("android.intent.action.DIAL", UriConverter.buildUri(UriUtils.schemeSpecificPart(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(UriConverter.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriConverter.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriConverter.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriConverter.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriConverter.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Every path in this block returns, so nothing below runs while handleExternalSchemes
			// is true.
			if (handleExternalSchemes) {
				Uri appUri = null;
				String appUrl = null;
				try {
					// Blocked links are recorded and returned as false, so the WebView loads them
					// itself.
					if (UriUtils.isBlocked(uri)) {
						lastUrl = urlString;
						return false;
					}
					appUri = UriConverter.toAppUri(uri);
					appUrl = appUri.toString();

					// A missing browser only gives a toast; the link still counts as consumed.
					try {
						ExternalLinks.openInBrowser(view.getContext(), appUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = appUrl;
					return true;
				} catch (Exception e) {
					// fall through to the failure message below
				}

				// Reached only when isBlocked, toAppUri or toString threw; the message depends on
				// whether the link is blocked and whether a converted appUri was produced, and
				// every branch returns true.
				if (UriUtils.isBlocked(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatSafe(UriUtils.displayText(uri))), Toast.LENGTH_SHORT).show();
				} else if (appUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.displayText(appUri)), Toast.LENGTH_SHORT).show();
					lastUrl = appUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.displayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}

			// This asset address is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);

				boolean returnToLastLoc = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						returnToLastLoc = true;
					}
				}

				if (returnToLastLoc) {
					// the blank page followed an external-scheme link, so handle that link again instead of loading it
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other link is recorded and loaded by the WebView itself.
			lastUrl = urlString;
			return false;
		}

		/**
		 * lastUrl is set before the attempt, so even a failed launch decides what a following
		 * about:blank does; handleUrl returns true whatever this returns.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalLinks.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * A failMsg of 0 suppresses the toast, and any exception, not only a missing activity,
		 * counts as failure.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, final int failMsg) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Custompage961053.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failMsg != 0) {
					Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		public void onLoadResource(WebView view, String url) {

		}

		/**
		 * Restores the refresh icon that updateRefreshItem replaced, flushes cookies, and clears
		 * history after a blank page so the back key does not step back into the failed page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * Starts the progress view; currentUrl keeps the last real address because blank pages are
		 * skipped.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		/**
		 * Older callback, used before the request-based overload below exists.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		/**
		 * The error code is read but plays no part; only the request URL decides whether the
		 * dialog appears.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		/**
		 * Returning true reports the crash as handled, so the app process is not killed; the
		 * WebView is destroyed and set to null, leaving later callers to find null.
		 */
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Passes through, so every request is loaded normally.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * A null or empty URL is consumed without loading and stored in lastUrl as it is.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri;
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				uri = Uri.parse(url);
			}
			return handleUrl(view, uri);
		}
	}

	// Calls a no-argument WebView method by reflection, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; a missing method or a failed call leaves
				// the WebView unchanged.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Replaces the refresh icon with the refresh_progress layout; onPageFinished removes it again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage961053_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both clients are set before any loadUrl below, so the first navigation and its errors
		// already pass through them.
		super.onCreate(savedInstanceState);

		// pageId is written here but never read in this class.
		if (pageId == -1) {
			pageId = AppColors.getWindowColor(this);
		}

		setToolbarTitle(R.string.Custompage961053_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed content runs in compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(PluginState.ON);
		}

		// Zoom gestures and wide-viewport layout follow zoomEnabled, while the on-screen zoom
		// buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads open in an app registered for the URL and MIME type, falling back to the
		// browser when none exists.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					ExternalLinks.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev873048.app1064954.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			final String urlToLoad = "file:///android_asset/Custompage961053" + page;
			webView.loadUrl(urlToLoad);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage961053_webview_content));
		}

		// The ad is requested here and again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can swap its icon for the progress view; it is null until the
		// menu is built.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back steps through the WebView history first and reaches the activity only when there is
	 * none left.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// currentUrl is preferred over reload because after an error the WebView shows
			// about:blank, and reload would only reload the blank page.
			case R.id.refresh:
				if (webView != null) {
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * invokeWebViewMethod skips the pause when the WebView is gone; resumed false stops error
	 * dialogs while the activity is in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean allGranted = true;
		switch (requestCode) {
			case 1:
				// A result arriving with no pending prompt goes to the superclass.
				if (geoCallback != null && geoOrigin != null) {
					// An empty result array, as from an interrupted request, counts as a denial.
					if (grantResults.length > 0) {
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					} else {
						allGranted = false;
					}
					// The fields are cleared after answering, so a later request-code-1 result
					// without a new prompt goes to the superclass.
					geoCallback.invoke(geoOrigin, allGranted, false);
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cookie syncing restarts together with the WebView; resumed lets error dialogs show
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which uses this state only when no page extra
			// is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up.
		setContentView(R.layout.webview_main);
	}
}
