/*
 * Holds shared constants for navigation (section type codes, request codes, extra keys and one
 * broadcast action) and builds explicit Intents from activity class names. The int overload of
 * getIntent looks up the class name in a string resource and passes it to the String overload.
 * That overload probes the app's own activity path with Class.forName. If the class is not found,
 * it switches to the library package prefix without checking that class. In both cases the
 * component's package is the running app's package.
 */
package com.lorrelio.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorrelio.R;

public class IntentUtils {

    /**
     * Section codes, each a distinct multiple of 100, so a new section needs a value not already
     * used here.
     */
    public static class Type {

        public static final int NEWSFEED = 100;
        public static final int MESSAGES = 200;
        public static final int MEETINGS = 300;
        public static final int JOURNAL = 400;
        public static final int REMINDERS = 500;
        public static final int PROGRAMME = 600;
        public static final int HELP = 700;
        public static final int PROFILE = 800;
        public static final int SURVEYS = 900;
        public static final int RESOURCES = 1000;
        public static final int PROGRAMME_OVERVIEW = 1100;
        public static final int MEDICAL_RECORDS = 1200;
        public static final int SETTINGS = 1300;

    }

    /**
     * Request codes must stay distinct from one another, otherwise results returned for two
     * requests could not be told apart by code.
     */
    public static class Request {

        public static final int IMAGE_PICK = 1;
        public static final int IMAGE_CAPTURE = 2;
        public static final int NEW_POST = 4;
        public static final int POST_DETAIL = 3927;
        public static final int EDIT_POST = 3928;
        public static final int TERMS = 8209;
        public static final int NEW_PASSWORD = 8923;

    }

    /**
     * Keys for intent extras. The same constant must be used wherever a value is put and read.
     * Some keys differ from their names, for example IS_ADDING_NEW_ACCOUNT maps to
     * "IS_ADDING_ACCOUNT", so changing a value breaks every reader.
     */
    public static class Extra {

        public static final String TITLE = "title";
        public static final String URL = "url";
        public static final String AUTHENTICATE = "authenticate";
        public static final String USER = "user";
        public static final String FRAGMENT_TYPE = "fragment_type";
        public static final String MEETING = "meeting";
        public static final String CONVERSATIONS = "conversations";
        public static final String DIARY_ENTRY = "diary_entry";
        public static final String WEEKLY_MODULE = "weekly_module";
        public static final String NOTIFICATION = "notification";
        public static final String NOTIFICATION_BATCH = "notification_batch";
        public static final String PARTNER = "partner";
        public static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
        public static final String AUTH_TYPE = "AUTH_TYPE";
        public static final String IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
        public static final String EMAIL = "email";
        public static final String RESOURCE_ID = "resource_id";
        public static final String PARTNER_NAME = "partner_name";
        public static final String CONVERSATION_ID = "conversationId";
        public static final String REMINDER_ID = "reminder_id";
        public static final String MEETING_ID = "meeting_id";
        public static final String POST_ID = "post_id";
        public static final String OPENED_VIA = "opened_via";
        public static final String DEEPLINK = "deeplink";
        public static final String REASON = "reason";
        public static final String SHOULD_SLIDE_RIGHT = "shouldSlideRight";
        public static final String POST = "post";
        public static final String PARTNER_TIMEZONE_OFFSET = "partner_timezone_offset";
        public static final String PARTNER_ID = "partner_id";
        public static final String BACK_NAVIGATION_URLS = "backNavigationUrls";
        public static final String SHOULD_OPEN_ON_NOTIFICATION_SETTINGS = "shouldOpenOnNotificationSettings";
        public static final String REPLACE_SIDE_MENU_AND_SUPPORT_BACK_BUTTON = "replaceSideMenuAndSupportBackButton";

    }

    public static class Action {

        public static final String NOTIFICATION_DELETE_ACTION = "com.lorrelio.NOTIFICATION_DELETE";

    }

    /**
     * resourceId must name a string resource holding the class name. getString throws
     * Resources.NotFoundException for an unknown id.
     */
    public static Intent getIntent(Context context, int resourceId) {
        String className = context.getString(resourceId);
        return getIntent(context, className);
    }

    public static Intent getIntent(Context context, String className) {
        String packageName = context.getString(R.string.package_name);
        String activityPath = context.getString(R.string.activity_path);
        Intent intent = new Intent();
        // The parts are joined with no separator, so the resources must carry the dots. For
        // example, "com.x" + ".ui." + "Main" gives "com.x.ui.Main".
        String activityName = packageName + activityPath + className;
        try {
            // Used only as an existence probe. The returned Class is discarded, but loading it
            // also runs its static initialisers.
            Class.forName(activityName);
            intent.setComponent(new ComponentName(context.getPackageName(), activityName));
        } catch (ClassNotFoundException ignored) {
            String libPackage = context.getString(R.string.library_package);
            intent.setComponent(new ComponentName(context.getPackageName(), libPackage + activityPath + className));
        }
        return intent;
    }
}
