/*
 * Routes each link followed in an embedded WebView. A link can go to the caller's hook, become a
 * download, a mail or dial intent, or open in an external app. It can also launch a native screen
 * or load again in the same view. Page start, finish and visited-history callbacks pass the title
 * and back/forward availability to the optional lambdas given to the constructor. Two flags carry
 * state between these callbacks. clearHistory makes the next onPageFinished wipe the back stack.
 * earlyExitFromSurveys is set once onPageStarted sends the user to a native menu, and from then on
 * it silences the finish and history-update reports.
 */
package com.lorrelio.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.onboarding.OnBoardActivity
import com.lorrelio.fragment.HomeFragment
import com.lorrelio.fragment.SurveysFragment

/**
 * The shouldOverrideUrlLoading lambda is consulted before any built-in routing. The class is also
 * the DownloadListener it installs on the view when a PDF link is followed.
 */
class MelonWebViewClient(private val activity: Activity?,
                         private val onPageFinished: ((title: String) -> Unit)? = null,
                         private val onHistoryChanged: ((canGoBack: Boolean, canGoForward: Boolean) -> Unit)? = null,
                         private val shouldOverrideUrlLoading: ((url: String) -> Boolean)? = null,
                         private var clearHistory: Boolean = false) : WebViewClient(), DownloadListener {

    private var earlyExitFromSurveys = false

    /**
     * Queues the file with the system DownloadManager and forwards the WebView's cookies and user
     * agent, so the server sees the same session. The title is the file name guessed from the URL,
     * the Content-Disposition header and the MIME type.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimeType)
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("Downloading file...")
        request.setTitle(URLUtil.guessFileName(url, contentDisposition,
                mimeType))
        // Media scanning is requested only below Android 10, where this call still has an effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.allowScanningByMediaScanner()
        }
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalFilesDir(
                activity, Environment.DIRECTORY_DOWNLOADS,
                ".pdf")
        val manager = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        Toast.makeText(activity, "Downloading File", Toast.LENGTH_LONG).show()

    }

    /**
     * Checks run in a fixed order and the first match wins. Returning true means the WebView does
     * not load the URL itself; returning false lets it load normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (shouldOverrideUrlLoading?.invoke(url) == true) {
            return true
        }
        // A URL containing .pdf anywhere, in any case, is loaded in this view with this client as
        // its download listener, so a download response reaches onDownloadStart.
        val isPdfFile = url.contains(".pdf", ignoreCase = true)
        if (isPdfFile) {
            view.loadUrl(url)
            view.setDownloadListener(this)
            return true
        }

        if (url.startsWith("mailto:")) {
            startMailToIntent(url)
            return true
        } else if (url.startsWith("tel:")) {
            activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            return true
        }
        val context = activity as Context
        // Any address that does not start with the base server URL leaves the app through an
        // ACTION_VIEW intent.
        if (!url.startsWith(context.getString(R.string.base_server_url))) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        } else if(url.startsWith(context.getString(R.string.base_server_url)) && (url.contains("device_connected") || url.contains("device_disconnected"))){
            clearHistory = true
            return false
        } else {
            // The base URL is escaped as a literal and the resources pattern is appended, so the
            // whole address must match. A match opens the native resource detail screen with the
            // URL as an extra.
            val resourcesRegexString =
                Regex.escape(context.getString(R.string.base_server_url)) + context.getString(R.string.resources_regex_string)
            if (Regex(resourcesRegexString).matches(url)) {
                val intent = IntentUtils.getIntent(this.activity, R.string.resource_detail_path)
                intent.putExtra("resource_url", url)
                this.activity.startActivity(intent)
                return true
            }

            // A deep link that maps to a native screen other than the WebView activity is
            // launched. Returning false still lets this view load the URL, and the history is then
            // cleared behind it.
            val intent = DeepLink.fromURL(url)
            if (intent != null && intent.component?.className != "com.lorrelio.activity.WebViewActivity") {
                val id = analyticsEventID(url, view)
                if (id != null) {
                    intent.putExtra("gaEventId", id)
                }
                context.startActivity(intent)
                clearHistory = true
                return false
            }
            // In this branch the URL always starts with the base server URL. So WebViewUtils.load
            // handles it and the default load is suppressed.
            return if (url.startsWith(context.getString(R.string.base_server_url))) {
                WebViewUtils.load(context, view, url)
                true
            } else {
                false
            }
        }


    }

    /**
     * Applies while the onboarding activity, or the main activity showing the survey or home
     * fragment, hosts the view. A page path matching one of the patterns below abandons the web
     * flow for the matching native menu, and the early return skips the history report.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        view?.apply {
            if (url != null && 
                (activity is OnBoardActivity || 
                (activity is MainActivity && (activity.currentFragment is SurveysFragment || activity.currentFragment is HomeFragment)))) 
            {
                val context = view.context
                // Read leniently: an address with an illegal character or without a path matches no pattern.
                val path = Uri.parse(url).path ?: ""
                // Patterns are tried in order and must match the whole path. Journal and diary
                // both select the journal menu, and -1 means no match.
                val menuItemId = when {
                    path.matches(Regex(context.getString(R.string.journal_regex_string))) -> R.id.journal_menu_btn
                    path.matches(Regex(context.getString(R.string.diary_regex_string))) -> R.id.journal_menu_btn
                    path.matches(Regex(context.getString(R.string.content_modules_regex_string))) -> R.id.programme_menu_btn
                    path.matches(Regex(context.getString(R.string.posts_regex_string))) -> R.id.community_menu_btn
                    else -> -1
                }
                if (menuItemId != -1) {
                    // Set before switching, so the finish and history callbacks still arriving for
                    // this page report nothing.
                    earlyExitFromSurveys = true
                    if (this@MelonWebViewClient.activity is OnBoardActivity) {
                        UserSingleton.getInstance().startMainActivity(this@MelonWebViewClient.activity)
                    } else if (this@MelonWebViewClient.activity is MainActivity){
                        this@MelonWebViewClient.activity.onMenuItemSelected(menuItemId)
                    }
                    return
                }
            }
            
            historyChanged(view)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Clearing waits until the page that set the flag has finished, so the back stack restarts
        // from that page. The flag is reset first so each request clears only once.
        if (clearHistory) {
            clearHistory = false
            view.clearHistory()
        }
        super.onPageFinished(view, url)
        if (!earlyExitFromSurveys){
            onPageFinished?.invoke(view.title as String)
            historyChanged(view)
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        if (!earlyExitFromSurveys) {
            historyChanged(view)
            // A visited URL containing goback_to_mobile makes the page act like the system Back
            // button on the host activity.
            if (url.contains("goback_to_mobile")) activity?.onBackPressed()
        }
    }

    private fun historyChanged(view: WebView) {
        onHistoryChanged?.invoke(view.canGoBack(), view.canGoForward())
    }

    /**
     * Splits the mailto address into recipient, subject and body and offers them in a chooser of
     * apps that handle ACTION_SEND.
     */
    private fun startMailToIntent(url: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("plain/text")
        val mailTo = MailTo.parse(url)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
        activity?.startActivity(Intent.createChooser(intent, "Send email…"))
    }

    /**
     * Returns an analytics event string resource only when the target URL is a user profile. The
     * current page, read from the back-forward list, shows whether the profile was reached from
     * the coached patients list or from posts. Any other case yields null.
     */
    private fun analyticsEventID(url: String, webView: WebView): Int? {
        val patientsRegexString =
            Regex.escape(LorreLioApplication.context.getString(R.string.base_server_url)) +
                    LorreLioApplication.context.getString(R.string.user_regex_string)
        val userRegex = Regex(patientsRegexString)
        if (userRegex.matches(url)) {
            val url = webView.copyBackForwardList()?.currentItem?.url ?: ""
            // coached_patients must end the URL or be followed by a query. The posts pattern
            // matches any URL that contains posts. The patients check runs first.
            val patientsList = Regex("coached_patients($|\\?)")
            val authorPosts = Regex("posts($|.*)")
            when {
                patientsList.containsMatchIn(url) -> return R.string.ga_event_profile_viewed_via_my_patients
                authorPosts.containsMatchIn(url) -> return R.string.ga_event_profile_viewed_via_author
                else -> return null
            }
        }
        return null
    }
}
