/*
 * Hosts one WebView page inside the app's toolbar activity and decides, for each navigation,
 * whether the WebView loads it or another app handles it. onCreate configures the WebView and
 * attaches two clients. CustomWebViewClient routes URLs, handles load errors and drives the
 * refresh spinner. CustomWebChromeClient answers storage quota requests and location prompts. Both
 * clients share activity state: currentUrl drives refresh and retry, loading and refreshItem drive
 * the spinner, and resumed gates the error dialog. A location prompt parks its callback in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult answers it for request code
 * 1.
 */
package com.mivorio.dev873048.app1064954;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage963279 extends MivorioActivity {

	/**
	 * A value of -1 means the color has not been resolved yet; onCreate asks AppColors for it only
	 * while it still holds -1.
	 */
	int windowColor = -1;

	/**
	 * When true, handleUrl sends any URL that no scheme branch matched out of the app, unless
	 * UriUtils.isBlocked says to keep it in the WebView. It also makes sms and smsto links skip
	 * their own branch and reach that external branch.
	 */
	private boolean handleExternally = true;

	/**
	 * The last non-blank URL a page started loading. It lets handleLoadError tell main-page
	 * failures from subresource failures, and it is reused by Retry and by the refresh menu item.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause; the load-error dialog is shown only while it is true.
	 */
	private boolean resumed;

	//
	// Subclasses
	//

	final class CustomWebViewClient extends WebViewClient {

		/**
		 * The last URL that handleUrl routed or launched. An about:blank navigation replays it.
		 */
		String lastUrl = "";


		/**
		 * Acts only when the failing URL equals currentUrl, so failed images or scripts are
		 * ignored. It then blanks the page, which makes onPageFinished clear the history, and
		 * offers a Retry that reloads currentUrl.
		 */
		private void handleLoadError(final WebView view, String url) {

			// Only handle this event if the main page failed to load.
			// A load error can occur in the background on the images.
			if (currentUrl != null && currentUrl.equals(url)) {
				// Clear the current page
				view.loadUrl("about:blank");
				// Show the internet connection error dialog unless the
				// activity is paused or finishing
				if (resumed && !isFinishing()) {
					// The dialog is built only while the activity is resumed and not finishing, so
					// no dialog is attached to a window that is going away.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Custompage963279.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog,
								int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}

		/**
		 * Launch an Intent using the Uri parameter.
		 */
		private boolean launchIntentUri(Uri parameter, String scheme) {
			// Recorded before launching so that a later about:blank navigation can replay this
			// link through handleUrl.
			lastUrl = parameter.toString();
			try {
				Intent localIntent = ExternalLinks.buildIntent(parameter, scheme);
				startActivity(localIntent);
				return true;
			} catch (Exception activityNotFound) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Launch an Intent using the action and Uri parameters.
		 */
		private boolean launchIntent(String action, Uri parameter, int toastResourceId) {
			// Recorded first, as in launchIntentUri, so the about:blank replay sees this link.
			lastUrl = parameter.toString();
			try {
				Intent localIntent = new Intent(action, parameter);
				startActivity(localIntent);
				return true;
			} catch (Exception localException) {
				// A resource id of 0 means fail silently with no toast.
				if (toastResourceId != 0) {
					Toast.makeText(getApplicationContext(), toastResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}


		/**
		 * Handle a URL in the WebView. Returns true if the URL was handled
		 * and should not be loaded in the default web view. Returns false if
		 * the URL should still be loaded.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			// The order of the checks decides routing: internal links first, then the fixed
			// schemes, then the handleExternally catch-all, then the asset root and about:blank.
			// For example, "tel:123" goes to the dialer even when handleExternally is true,
			// because the tel branch comes first.
			String scheme = url.getScheme();
			String urlString = url.toString();
			if (UriUtils.isInternalLink(url)) {
				// Internal links return true even when opening fails, so the WebView never loads
				// them itself.
				if (!ExternalLinks.tryOpen(Custompage963279.this, url)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.displayText(url)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Only the scheme-specific part of a tel link is passed on to build the dial Uri.
				launchIntent(Intent.ACTION_DIAL, UriConverter.buildUri(UriUtils.schemeSpecificPart(url), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentUri(UriConverter.buildUri(url, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.buildUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.buildUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleExternally) {
				Uri rootUrl = null;
				String rewrittenUrl = null;
				// Breaking out of this labeled block skips straight to the failure toasts below,
				// with rootUrl still null if toAppUri never returned.
				openExternally: {
					try {
						if (UriUtils.isBlocked(url)) {
							// Load this URL inside the WebView
							lastUrl = urlString;
							return false;
						}
						// Rewrite the URL before opening it outside the app
						rootUrl = UriConverter.toAppUri(url);
						rewrittenUrl = rootUrl.toString();
					} catch (Exception localException) {
						break openExternally;
					}
					// ActivityNotFoundException only gets a toast and still returns true. Any
					// other exception from openInBrowser reaches the outer catch and then the
					// failure toasts.
					try {
						// Open link in a new browser window
						try {
							ExternalLinks.openInBrowser(view.getContext(), rewrittenUrl);
						} catch (ActivityNotFoundException activityNotFound) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
									Toast.LENGTH_SHORT).show();
						}
						lastUrl = rewrittenUrl;
						return true;
					} catch (Exception localException1) {
						// Fall back to the error message below
					}
				}
				// The URL could not be opened
				if (UriUtils.isBlocked(url)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatSafe(UriUtils.displayText(url))),
							Toast.LENGTH_SHORT).show();
				} else if (rootUrl != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.displayText(rootUrl)),
							Toast.LENGTH_SHORT).show();
					lastUrl = rewrittenUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.displayText(url)),
							Toast.LENGTH_SHORT).show();
				}
				// Returns true in every failure case, so the WebView does not try to load a URL
				// that could not be opened.
				lastUrl = urlString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				// Not opening links externally
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSchemeHandled = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isSchemeHandled =
							"mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)
							;
				}
				if (isSchemeHandled) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Let the WebView load the URL
			lastUrl = urlString;
			return false;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading flag, removes the spinner and syncs cookies. Clearing history on
		 * about:blank stops onKeyDown's goBack from returning to the blanked error page.
		 */
		public final void onPageFinished(WebView webview, String url) {
			loading = false;

			// Handle refreshing the refresh button
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clear the WebView history so the "back" button doesn't return
				// to the blank page.
				webview.clearHistory();
			}
	    }

	    /**
	     * about:blank is skipped so that currentUrl keeps the failed page after handleLoadError
	     * blanks it, and Retry and refresh still target that page.
	     */
	    public final void onPageStarted(WebView webview, String url, Bitmap favicon) {
	    	// Save the current URL so the page can be refreshed
	    	if (!url.equals("about:blank")) {
	    		currentUrl = url;
	    	}
			loading = true;
			// Handle refreshing the refresh button
			startRefreshing();
			};

		/**
		 * This string-based error callback and the request-based one below both funnel into
		 * handleLoadError.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * Handle errors reported through the request based callback.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the WebView the app handled the render process loss. Nulling
		 * webView makes the null checks in onKeyDown, the refresh item, callWebView and
		 * onSaveInstanceState skip it afterwards.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}


		/**
		 * Defers to the default behavior, so no requests are intercepted.
		 */
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return (super.shouldInterceptRequest(view, url));
		}

		/**
		 * Request-based variant; it routes the request URL through handleUrl.
		 */
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			boolean handled = handleUrl(view, url);
			return handled;
		}

		/**
		 * A null or empty URL counts as handled, and it is stored in lastUrl. Any other URL is
		 * parsed and routed through handleUrl.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			} else {
				boolean handled = handleUrl(view, Uri.parse(urlString));
				return handled;
			}
		}
	}

	final class CustomWebChromeClient extends WebChromeClient {
		/**
		 * Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB quota.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
								Custompage963279.this,
								Manifest.permission.ACCESS_FINE_LOCATION
								) == PackageManager.PERMISSION_GRANTED
						&&
						android.support.v4.content.ContextCompat.checkSelfPermission(
								Custompage963279.this,
								Manifest.permission.ACCESS_COARSE_LOCATION
								) == PackageManager.PERMISSION_GRANTED) {
					// Already have permission to use location
					callback.invoke(origin, true, false);
					return;
				} else {
					// Save the callback in case the user allows the request
					pendingCallback = callback;
					pendingOrigin = origin;
					// The request is made immediately only when neither permission needs a
					// rationale shown first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Custompage963279.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(
								Custompage963279.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(
								Custompage963279.this,
								locationPermissions,
								1);
						return;
					} else {

						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// OK asks the system for permission. Cancel, or dismissing the
								// dialog, denies the origin through the parked callback.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission. Further handling is
									// in onRequestPermissionsResult().
									ActivityCompat.requestPermissions(
											Custompage963279.this,
											locationPermissions,
											1);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									return;
								default:
									// Ignored
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}

						};
						new AlertDialog.Builder(Custompage963279.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
						return;
					}
				}
			} else {
				// Deny permission to use location
				callback.invoke(origin, false, false);
				return;
			}
		}
	}


	//
	// Overrides
	//
	@Override
	public void onBackPressed() {
		// Only defers to the default behavior; WebView back navigation is handled in onKeyDown
		// instead.
		super.onBackPressed();
	}

	/**
	 * Set in onCreate and nulled by onRenderProcessGone, which is why later uses check it for
	 * null.
	 */
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (windowColor == -1) {
			windowColor = AppColors.getWindowColor(this);
		}

		setToolbarTitle(R.string.Custompage963279_activity_title);

		// Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
		// fetch with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		// Handle location prompts and database quota requests
		final CustomWebChromeClient chromeClient = new CustomWebChromeClient();
		webView.setWebChromeClient(chromeClient);

		// Location access
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

		final CustomWebViewClient viewClient = new CustomWebViewClient();
		webView.setWebViewClient(viewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts the WebView database under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			// Allow http links in https pages
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow third party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Enable plugins if API is > 7
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// This line hides the visible zoom controls
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Listen for file downloads
		webView.setDownloadListener(new DownloadListener() {

			// Tries to open the download URL with an app that handles its MIME type, and falls
			// back to a browser when no such app exists.
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException localActivityNotFoundException) {
					ExternalLinks.openInBrowser(webView.getContext(), url);
					}
				}
			});


		// Check if a new page was passed to load
		String newPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			newPage = intent.getStringExtra("com.mivorio.dev873048.app1064954.NAVIGATION_PAGE");
		}

		if (newPage != null && !newPage.equals("")){
			String path = "file:///android_asset/Custompage963279" + newPage;
			webView.loadUrl(path);
		} else if (savedInstanceState != null) {
			// No new page to load - load the saved instance if available
			webView.restoreState(savedInstanceState);
		} else {
			// Load the default content page
			webView.loadUrl(getString(R.string.Custompage963279_webview_content));
		}

		// Loads the content-placement ad into the layout below the WebView.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdSettings.AdPlacement.CONTENT);
	}

	/**
	 * The menu can be created after a page has started loading; onPageStarted then found
	 * refreshItem null, so the spinner is started here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Retries the content ad once the base class signals a delayed ad load.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdSettings.AdPlacement.CONTENT);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back first walks the WebView history and only falls back to the default back handling when
	 * there is nowhere left to go.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Custom handling of the back key for webpage navigation
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return (super.onKeyDown(keyCode, event));
	}

	/**
	 * Refresh prefers currentUrl, because after a load error the WebView shows about:blank, and
	 * reload() would only reload the blank page.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pauses the WebView by name through reflection, stops cookie syncing and clears resumed,
	 * which suppresses the error dialog.
	 */
	public void onPause() {
		super.onPause();
		callWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	MenuItem refreshItem;

	/**
	 * Mirrors onPause: it resumes the WebView, restarts cookie syncing and sets resumed again.
	 */
	public void onResume() {
		super.onResume();
		callWebView("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * Saves the WebView's back/forward state so that onCreate can restore it when no page extra is
	 * given.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	 
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the parent activity class names from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Asks the shared static helper, passing "material", whether the parent activity can be
		// reached.
		return private_helper.isParentReachable(this, "material");
		}

	protected boolean isToolbarEnabled(){
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage963279_activity_title);
	}

	//
	// Members
	//

	private static MivorioActivity.ActivityHelper private_helper = new MivorioActivity.ActivityHelper();
	private int savedIndex = -1;
	/**
	 * Set to true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to
	 * restart the spinner.
	 */
	private boolean loading = false;

	//
	// Methods
	//

	/**
	 * Calls a method on the web view by name if it is != null
	 */
	private void callWebView(String methodName) {
		// Looks up a public no-argument WebView method by name. Lookup and invocation failures are
		// swallowed, so an unknown name does nothing.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Starts refreshing the refresh button.
	 */
	protected final void startRefreshing() {
		// Swaps the refresh item for the progress layout; onPageFinished undoes this by setting
		// the action view back to null.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Gates both the WebView geolocation setting and the answers CustomWebChromeClient gives to
	 * location prompts.
	 */
	private boolean geolocationEnabled = false;

	// Allow zooming on the page
	private boolean zoomEnabled = true;

	//
	// Location permission handling
	//
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * The callback and origin of the location prompt awaiting a permission result. They are set
	 * together in onGeolocationPermissionsShowPrompt and cleared together in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
        // Only results for request code 1 with a parked prompt are handled here. Access is granted
        // only when the result array is non-empty and every entry is granted; for example, fine
        // granted and coarse denied gives false. The parked callback is then cleared so no later
        // result reuses it.
        if (
        		requestCode == 1
        		&&
        		pendingCallback != null
        		&&
        		pendingOrigin != null) {
			boolean granted = grantResults.length > 0;
			// Check to see that all requested permissions are granted
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			// Grant permission to use location
			pendingCallback.invoke(pendingOrigin, granted, false);
			pendingCallback = null;
			pendingOrigin = null;
			return;
		}
        // Results for any other request, or with no parked prompt, go to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
