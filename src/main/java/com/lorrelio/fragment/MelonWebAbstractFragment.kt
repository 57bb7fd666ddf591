/*
 * Shows a web page in a WebView, with subclasses giving the start URL and an optional
 * pull-to-refresh script. onCreateView inflates the layout, configures the WebView, loads
 * initialUrl with extra headers and shows the loading view until the web client's first callback
 * hides it. onResume installs a chrome client that turns a page's file-upload request into an
 * image pick, then a crop. The pending upload callback is held across onActivityResult and
 * onRequestPermissionsResult until it gets the cropped URI or null. While
 * replaceSideMenuAndSupportBackButton is true, back presses walk the WebView history.
 */
package com.lorrelio.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.WebViewUtils
import com.theartofdev.edmodo.cropper.CropImage

abstract class MelonWebAbstractFragment : LorreLioFragment(), FragmentLifeCycle {

    private var webView: WebView? = null
    private var loading: View? = null
    private var swipeLayout: View? = null
    private var appbar: View? = null
    /**
     * When true, onResume hides the activity's sliding tabs and multiple-communities views.
     */
    var topLevelFragment = false
    /**
     * Gates both the menu-to-back button swap and back navigation through the WebView history.
     */
    var replaceSideMenuAndSupportBackButton = true

    /**
     * The page's pending upload request, which must be answered with a value or null before the
     * WebView offers another file chooser.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Remembers the picked image while the storage permission request is outstanding.
     */
    private var cropImageUri: Uri? = null
    private var mOnScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    override fun onResume() {
        super.onResume()
        webView?.webChromeClient = object: WebChromeClient() {
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // An earlier unanswered request is completed with null before it is replaced.
                this@MelonWebAbstractFragment.filePathCallback?.onReceiveValue(null)
                this@MelonWebAbstractFragment.filePathCallback = filePathCallback
                // Returning true tells the WebView the app handles the chooser and will call the
                // callback later.
                CropImage.startPickImageActivity(activity!!)
                return true
            }
        }

        if (topLevelFragment) {
            makeSlidingTabsGone()
            makeMultipleCommunitiesGone()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_melon_web, container, false)
        swipeLayout = view?.findViewById<View>(R.id.swipe_refresh)
        webView = view?.findViewById<WebView>(R.id.web_view)
        loading = view?.findViewById<View>(R.id.loading)
        appbar = view?.findViewById<View>(R.id.appbar)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.domStorageEnabled = true
        WebViewUtils.setupCookieManager(webView)
        webView?.webViewClient = WebViewUtils.buildClient(activity, {
            showLoading(false)
            // The zero-delay post runs the scroll after messages already queued, not inside the
            // callback.
            webView?.postDelayed({
                webView?.scrollTo(0,0)
            }, 0)
        }, { canGoBack, _ ->
            if (replaceSideMenuAndSupportBackButton) {
                (activity as? MainActivity)?.changeMenuButtonToBack(canGoBack)
            }
        })

        if (onPullToRefresh() != null) {
            swipeLayout?.viewTreeObserver?.let {
                // The refresh gesture is enabled only at scrollY 0, so pulling down inside a
                // scrolled page scrolls it instead.
                mOnScrollChangedListener = ViewTreeObserver.OnScrollChangedListener { -> swipeLayout?.isEnabled = webView?.scrollY == 0 }
                it.addOnScrollChangedListener(mOnScrollChangedListener)
            }

            (swipeLayout as SwipeRefreshLayout).setOnRefreshListener {
                (swipeLayout as SwipeRefreshLayout).isRefreshing = false
                // onPullToRefresh is called again here, so it must keep returning non-null; the
                // script result is ignored.
                webView?.evaluateJavascript(onPullToRefresh()!!) { _ -> }
            }
        }

        val url = initialUrl()
        val headers = WebViewUtils.additionalHttpHeaders(true)
        // Sets or replaces Accept in the headers returned by additionalHttpHeaders.
        headers["Accept"] = "text/html"
        webView?.loadUrl(url, headers)

        this.showLoading(true)
        return view
    }

    override fun onDestroyView() {
        // The listener was merged into the window's observer when the view was attached.
        activity?.window?.decorView?.viewTreeObserver?.removeOnScrollChangedListener(mOnScrollChangedListener)
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the press; false leaves it to the caller.
        if (replaceSideMenuAndSupportBackButton && webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }

        return false
    }

    override fun showLoading(show: Boolean) {
        // The loading view and the WebView are always shown one at a time.
        loading?.visibility = if (show) View.VISIBLE else View.GONE
        webView?.visibility = if (show) View.GONE else View.VISIBLE
    }

    abstract fun initialUrl(): String?
    abstract fun screenView(): String?
    open fun onPullToRefresh(): String? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        when (requestCode) {
            CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // If the storage permission is needed, the flow continues in
                    // onRequestPermissionsResult; otherwise it goes straight to cropping.
                    val pickImageResultUri = CropImage.getPickImageResultUri(activity!!, result)
                    if (CropImage.isReadExternalStoragePermissionsRequired(activity!!, pickImageResultUri)) {
                        cropImageUri = pickImageResultUri
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE
                        )
                    } else {
                        startCropImageActivity(pickImageResultUri)
                    }
                } else {
                    // A cancelled pick answers null so the page's request completes.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                var uris: Array<Uri>? = null
                if (resultCode == Activity.RESULT_OK) {
                    // A successful crop yields a one-element array; any other result sends null,
                    // and the callback is cleared either way.
                    uris = arrayOf(CropImage.getActivityResult(result).uri)
                }
                filePathCallback?.onReceiveValue(uris)
                filePathCallback = null
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Only one permission is requested, so only the first grant result is checked.
            if (cropImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(cropImageUri!!)
            } else {
                Toast.makeText(
                    activity!!, "Cancelling, required permissions are not granted",
                    Toast.LENGTH_LONG
                ).show()
                // The pick is cancelled, so the page can open the chooser again.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }

    private fun startCropImageActivity(imageUri: Uri) {
        CropImage.activity(imageUri).setActivityMenuIconColor(ContextCompat.getColor(activity!!,
            R.color.mn_melon_red)).start(activity!!)
    }

}
