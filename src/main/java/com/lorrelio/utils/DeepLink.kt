/*
 * Turns an incoming deep-link URL into an Intent for the matching screen, or null when the link is
 * not handled. fromURL accepts only URLs whose host equals the configured deep-link host. It moves
 * them onto the base server's scheme, host and port, then tests the path against a series of
 * regular expressions read from string resources. Web-content paths go through webViewIntent,
 * which opens the rebuilt URL in a web view. Other paths open native screens through IntentUtils,
 * with extras naming the fragment or the entity id. All lookups use the application context.
 */
package com.lorrelio.utils

import android.content.Intent
import com.lorrelio.LorreLioApplication
import com.lorrelio.R
import com.lorrelio.manager.ProgrammeManager
import java.io.Serializable
import java.net.URI

object DeepLink {

    /**
     * Any exception is swallowed, such as a URISyntaxException from a malformed url or a
     * NumberFormatException from an id too large for Int. Ids are parsed before the intent is
     * assigned, so such links return null.
     */
    fun fromURL(url: String): Intent? {
        var linkIntent: Intent? = null
        try {
            val deepLinkUri = URI(url)
            //Rebuilds the link with the base server's scheme, host and port
            val baseServerUrl = URI(LorreLioApplication.context.getString(R.string.base_server_url))

            // Links for any other host skip all routing and return null.
            if (deepLinkUri.host == LorreLioApplication.context.getString(R.string.deep_link_host)) {

                // The seven-argument constructor re-quotes the decoded path and query. A base URL
                // without an explicit port gives -1, which this constructor treats as no port.
                val schemedUri = URI(
                    baseServerUrl.scheme,
                    deepLinkUri.userInfo,
                    baseServerUrl.host,
                    baseServerUrl.port,
                    deepLinkUri.path,
                    deepLinkUri.query,
                    deepLinkUri.fragment
                )

                // Branches are tested in order, and the first pattern that matches the whole path
                // wins. A path matching several patterns goes to the earliest one, and a path
                // matching none returns null.
                when {
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.posts_regex_string))) -> {
                        // A single post opens in the web view; any other path under the posts
                        // pattern opens the news feed.
                        if (schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.post_regex_string)))) {
                            linkIntent = webViewIntent(schemedUri)
                        } else {
                            linkIntent = IntentUtils.getIntent(
                                LorreLioApplication.context,
                                R.string.main_path
                            )
                            linkIntent.putExtra("fragment_type", IntentUtils.Type.NEWSFEED)
                        }
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.meeting_regex_string))) -> {
                        // The id is the first capture group of the first match. A path with no
                        // such group gives null, and this branch then leaves the intent null.
                        val idStr = LorreLioApplication.context.getString(R.string.meeting_regex_string).toRegex().find(schemedUri.path)
                            ?.groups?.get(1)?.value
                        val id = idStr?.toInt()

                        if (id != null) {
                            linkIntent = IntentUtils.getIntent(
                                LorreLioApplication.context,
                                R.string.meeting_path
                            )

                            linkIntent?.putExtra("meeting_id", id)
                        }
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.edit_profile_regex_string))) -> {
                        linkIntent = IntentUtils.getIntent(
                            LorreLioApplication.context,
                            R.string.edit_profile_path
                        )
                        // The user held by UserSingleton is passed as a Serializable extra; a null
                        // user is passed as null.
                        linkIntent.putExtra("user", UserSingleton.instance.user as Serializable?)
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.conversation_regex_string))) -> {
                        val conversationIdStr = LorreLioApplication.context.getString(R.string.conversation_regex_string).toRegex()
                            .find(schemedUri.path)?.groups?.get(1)?.value
                        val conversationId = conversationIdStr?.toInt()

                        // Unlike the meeting branch, the conversation screen opens even without an
                        // id, and the conversationId extra is then left out.
                        linkIntent = IntentUtils.getIntent(
                            LorreLioApplication.context,
                            R.string.conversation_path
                        )

                        if (conversationId != null && linkIntent != null) {
                            linkIntent.putExtra("conversationId", conversationId)
                        }
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.content_modules_regex_string))) -> {
                        // The id is extracted with content_module_regex_string, a different
                        // resource from the content_modules pattern that selected this branch.
                        // When that extraction finds no id, the user lands on the programme
                        // overview.
                        val contentModuleIdStr = LorreLioApplication.context.getString(R.string.content_module_regex_string).toRegex()
                            .find(schemedUri.path)?.groups?.get(1)?.value
                        val contentModuleId = contentModuleIdStr?.toInt()

                        //User attempted to go to a weekly_content view with a valid weekly content id
                        if (contentModuleId != null) {
                            linkIntent = IntentUtils.getIntent(
                                LorreLioApplication.context,
                                R.string.weekly_content_path
                            )

                            // Example: if a loaded weekly module's id equals the captured string
                            // and its startWeek is 3, the extra is 3. If no modules are loaded or
                            // none matches, the numeric id itself is sent.
                            if (linkIntent != null) {
                                // WeeklyModuleActivity looks modules up by start week, so the id is mapped to it.
                                linkIntent.putExtra("weekly_module", ProgrammeManager.getInstance().weeklyModules
                                    ?.find { it.id == contentModuleIdStr }?.startWeek ?: contentModuleId)
                            }

                            if (linkIntent != null) {
                                linkIntent.putExtra("shouldSlideRight", true)
                            }
                        } else {
                            //User attempted to go to weekly_content module with an invalid weekly content id
                            linkIntent = IntentUtils.getIntent(
                                LorreLioApplication.context,
                                R.string.main_path
                            )
                            linkIntent.putExtra("fragment_type", IntentUtils.Type.PROGRAMME_OVERVIEW)
                        }
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.resources_regex_string))) -> {
                        // Resources, journal, surveys and admin paths all open the rebuilt URL in
                        // the web view and differ only in the title extra.
                        linkIntent = webViewIntent(schemedUri)
                        linkIntent.putExtra("title", LorreLioApplication.context.getString(R.string.resources))
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.journal_regex_string))) -> {
                        linkIntent = webViewIntent(schemedUri)
                        linkIntent.putExtra("title", LorreLioApplication.context.getString(R.string.journal))
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.surveys_regex_string))) -> {
                        linkIntent = webViewIntent(schemedUri)
                        linkIntent.putExtra("title", LorreLioApplication.context.getString(R.string.surveys))
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.admin_regex_string))) -> {
                        linkIntent = webViewIntent(schemedUri)
                        linkIntent.putExtra("title", LorreLioApplication.context.getString(R.string.admin))
                    }
                    // Diary, help, medical-records and notification-settings paths reuse the main
                    // screen and differ in the fragment_type extra. The diary path maps to the
                    // JOURNAL fragment, while the journal path above opens a web view.
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.diary_regex_string))) -> {
                        linkIntent = IntentUtils.getIntent(
                            LorreLioApplication.context,
                            R.string.main_path
                        )
                        linkIntent.putExtra("fragment_type", IntentUtils.Type.JOURNAL)
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.help_regex_string))) -> {
                        linkIntent = IntentUtils.getIntent(
                            LorreLioApplication.context,
                            R.string.main_path
                        )
                        linkIntent.putExtra("fragment_type", IntentUtils.Type.HELP)
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.medical_records_regex_string))) -> {
                        linkIntent = IntentUtils.getIntent(
                            LorreLioApplication.context,
                            R.string.main_path
                        )
                        linkIntent.putExtra("fragment_type", IntentUtils.Type.MEDICAL_RECORDS)
                    }
                    schemedUri.path.matches(Regex(LorreLioApplication.context.getString(R.string.notification_settings_regex_string))) -> {
                        linkIntent = IntentUtils.getIntent(
                            LorreLioApplication.context,
                            R.string.main_path
                        )
                        // Sets the flag alongside fragment_type SETTINGS; the flag alone does not
                        // select the settings fragment.
                        linkIntent.putExtra("shouldOpenOnNotificationSettings", true)
                        linkIntent.putExtra("fragment_type", IntentUtils.Type.SETTINGS)
                    }
                }
            }
        } catch (e: Exception) {
            //Malformed links yield no intent
        }
        return linkIntent
    }

    /**
     * Builds the shared web-view intent. The full URI string is passed through
     * WebViewUtils.normalizePath as the url extra. authenticate and
     * replaceSideMenuAndSupportBackButton are set to true and shouldSlideRight to false. Some
     * callers add a title extra afterwards.
     */
    private fun webViewIntent(uri: URI): Intent {
        var linkIntent = IntentUtils.getIntent(
            LorreLioApplication.context,
            R.string.web_path
        )

        linkIntent?.putExtra("url", WebViewUtils.normalizePath(LorreLioApplication.context, uri.toString()))
        linkIntent?.putExtra("shouldSlideRight", false)
        linkIntent?.putExtra("authenticate", true)
        linkIntent?.putExtra("replaceSideMenuAndSupportBackButton", true)

        return linkIntent
    }
}
