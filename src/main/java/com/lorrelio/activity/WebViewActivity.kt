/*
 * Hosts a WebView for the URL passed in the intent and configures it from the extras: a title
 * override, authentication headers, exact back-navigation URLs, a slide-out close and a
 * history-aware back-button mode. WebViewUtils builds the WebViewClient from three lambdas. The
 * first receives a page title, the second receives the history state, and the third decides how a
 * URL is handled. File uploads from the page run as a chain. onShowFileChooser stores the page's
 * callback and opens the CropImage picker, and onActivityResult either asks for storage permission
 * or opens the crop screen. Finally the cropped URI, or null on cancel or denial, is passed to
 * that callback, which is then cleared.
 */
package com.lorrelio.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lorrelio.R
import com.lorrelio.extensions.slideClose
import com.lorrelio.utils.WebViewUtils
import com.theartofdev.edmodo.cropper.CropImage

open class WebViewActivity : LorreLioActivity() {
    private var webView: WebView? = null
    /**
     * This is empty when the "url" extra is missing, which turns off the prefix rule in the URL
     * handler.
     */
    private lateinit var initialUrl: String
    /**
     * These are compared by exact match; navigating to any of them closes the activity instead of
     * loading the page.
     */
    private var backNavigationUrls: Array<String>? = null
    private var shouldSlideRight = false
    private var titleOverride: String? = null
    private var authenticate = false
    /**
     * When true, back walks the WebView history, and the toolbar switches between the back and
     * exit buttons to follow it.
     */
    private var replaceSideMenuAndSupportBackButton = false

    private var cropImageUri: Uri? = null
    /**
     * This holds the callback of the page's open file chooser; every path through the pick and
     * crop flow ends by passing it a value and setting it to null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        shouldSlideRight = intent.getBooleanExtra("shouldSlideRight", false)

        setContentView(R.layout.activity_web_view)
        titleOverride = intent.getStringExtra("title")

        val url = intent.getStringExtra("url")
        initialUrl = url ?: ""
        authenticate = intent.getBooleanExtra("authenticate", false)
        backNavigationUrls = intent.getStringArrayExtra("backNavigationUrls")

        replaceSideMenuAndSupportBackButton = intent.getBooleanExtra("replaceSideMenuAndSupportBackButton", false)
        // Without a "title" extra the toolbar starts empty and later takes the page title from the
        // client callback.
        setupToolbar(true, false, titleOverride ?: "")


        if (!shouldSlideRight) {
            showExitButton(true)
        }
        webView = findViewById(R.id.content)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.domStorageEnabled = true
        WebViewUtils.setupCookieManager(webView)
        try {
            webView?.webViewClient = WebViewUtils.buildClient(
                this,
                { pageTitle ->
                    showLoading(false)
                    // A zero delay still queues the scroll behind the current message instead of
                    // running it immediately.
                    webView?.postDelayed({ webView?.scrollTo(0, 0) }, 0)
                    if (titleOverride == null) {
                        title = pageTitle
                    }
                },
                { canGoBack, canGoForward ->
                    if (replaceSideMenuAndSupportBackButton) {
                        // At the first history entry the exit button is shown; once there is
                        // history to go back to, the back button replaces it.
                        if (canGoBack) {
                            showBackButton(true)
                        } else {
                            showExitButton(true)
                        }
                    }
                },
                { url ->
                    return@buildClient when {
                        // For example, if initialUrl is X/path and the link is X/path/more, the
                        // prefix matches, so the link is loaded in this WebView and true is
                        // returned.
                        initialUrl.isNotEmpty() && url.startsWith(initialUrl) -> {
                            webView?.loadUrl(url)
                            true
                        }
                        backNavigationUrls?.contains(url) == true -> {
                            close()
                            true
                        }
                        else -> false
                    }
                }
            )
        } catch (e: Exception) {
            // A failure here is only logged, and the page is still loaded below.
            e.message?.let { Log.e(TAG, it) }
        }
        // The extra HTTP headers depend on the "authenticate" extra.
        webView?.loadUrl(url as String, WebViewUtils.additionalHttpHeaders(authenticate))

        // The loading indicator stays on until the page-title callback hides it.
        showLoading(true)
        Log.d(TAG, "Opening url: %s".format(url))
    }

    override fun onResume() {
        // The chrome client is installed again on every resume, so the activity the callbacks
        // capture is always this one.
        super.onResume()

        // Set up the chrome web client that handles file choosers (like image upload)
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Clear out any previous file choosers
                if (this@WebViewActivity.filePathCallback != null) {
                    // A chooser that is still waiting is ended with null before the new callback
                    // replaces it.
                    this@WebViewActivity.filePathCallback?.onReceiveValue(null)
                }
                this@WebViewActivity.filePathCallback = filePathCallback
                CropImage.startPickImageActivity(this@WebViewActivity)
                // Returning true tells the WebView that the app will deliver the result through
                // filePathCallback.
                return true
            }
        }
    }

    fun close() {
        // Calling super directly skips this class's onBackPressed, so WebView history is not
        // consulted; the slide animation is applied afterwards.
        super.onBackPressed()
        if (shouldSlideRight) {
            slideClose()
        }
    }

    override fun onBackPressed() {
        // Only in the back-button mode does back step through page history; otherwise it always
        // closes.
        if (replaceSideMenuAndSupportBackButton && webView?.canGoBack() == true) {
            webView?.goBack()
            return
        }

        close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After selecting an image, launch the crop activity to handle correctly cropping the image
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val pickImageResultUri = CropImage.getPickImageResultUri(this, data)
                // When storage permission is needed, the URI is kept so onRequestPermissionsResult
                // can start the crop after the grant.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, pickImageResultUri)) {
                    // Request permission to read a profile image from the device's gallery
                    cropImageUri = pickImageResultUri
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE
                    )
                } else {
                    startCropImageActivity(pickImageResultUri)
                }
            } else {
                // If the pick is cancelled, null resets the page's chooser so it can be opened
                // again.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }

        // After the crop activity is finished, set the image in the WebView picker
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // If the crop is cancelled, null goes to the page, which means no file was chosen.
            val uris: Array<Uri>? = if (resultCode == Activity.RESULT_OK) {
                val result = CropImage.getActivityResult(data)
                arrayOf(result.uri)
            } else {
                null
            }
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // The crop starts only when a URI was kept and the first result is a grant; empty
            // results, as from an interrupted request, take the cancel branch.
            if (cropImageUri != null
                && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                startCropImageActivity(cropImageUri!!)
            } else {
                Toast.makeText(
                    this,
                    "Cancelling, required permissions are not granted",
                    Toast.LENGTH_LONG
                ).show()
                // The pick is cancelled, so the page can open the chooser again.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }

    private fun startCropImageActivity(imageUri: Uri) {
        // The crop screen's menu icons are tinted with the app colour before it launches for a
        // result.
        CropImage.activity(imageUri)
            .setActivityMenuIconColor(ContextCompat.getColor(this, R.color.mn_melon_red))
            .start(this)
    }


    companion object {
        val TAG: String = WebViewActivity::class.java.simpleName

        @JvmOverloads
        fun start(activity: Activity?, url: String, auth: Boolean = false) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("authenticate", auth)
            // With a null activity, nothing is started.
            activity?.startActivity(intent)
        }

        @JvmOverloads
        fun start(fragment: Fragment, url: String, auth: Boolean = false) {
            val intent = Intent(fragment.activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("authenticate", auth)
            fragment.startActivity(intent)
        }
    }
}
