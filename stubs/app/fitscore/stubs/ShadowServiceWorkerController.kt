/*
 * Stand-in for Android System WebView's provider, which Robolectric lacks: the service worker
 * controller and the installed WebView package that Capacitor's bridge asks for when it starts.
 */
package app.fitscore.stubs

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {

    companion object {
        /** A controller that takes the bridge's service worker client and does nothing with it. */
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no service worker settings")

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        /** Reports an installed WebView new enough for Capacitor. */
        fun installWebView() = ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "130.0.6723.0"
            },
        )
    }
}
