// Stand-in for url_launcher's in-app web view activity (a Flutter plug-in no registry serves).
package io.flutter.plugins.urllauncher;

import android.app.Activity;

/**
 * Empty body, while url_launcher's shows a WebView.
 */
public class WebViewActivity extends Activity {
}
