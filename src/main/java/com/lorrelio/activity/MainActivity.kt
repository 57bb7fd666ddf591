/*
 * Hosts the signed-in app's main screen: a side drawer and a bottom navigation bar whose taps both
 * go through onMenuItemSelected, which maps a menu id to a fragment and swaps it into the content
 * area. setupDrawerMenu builds the bottom bar from the user's role and feature flags and hides the
 * matching drawer entries. setFragment picks the first screen from the landing page, feature flags
 * and intent extras. currentFragment and currentFragmentId record the shown screen so a repeat
 * selection can reuse it, and the floating button, back key and activity results are handed to
 * that fragment.
 */
package com.lorrelio.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import berlin.volders.badger.BadgeShape
import berlin.volders.badger.Badger
import berlin.volders.badger.CountBadge
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.lorrelio.R
import com.lorrelio.event.Event
import com.lorrelio.event.NotificationCountEvent
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.AboutThisAppFragment
import com.lorrelio.fragment.CommunityFragment
import com.lorrelio.fragment.HomeFragment
import com.lorrelio.fragment.INeedHelpFragment
import com.lorrelio.fragment.LivingWellFragment
import com.lorrelio.fragment.MedicalRecordsFragment
import com.lorrelio.fragment.MessagesCallsFragment
import com.lorrelio.fragment.MessagesFragment
import com.lorrelio.fragment.MyPatientsFragment
import com.lorrelio.fragment.MyProgramFragment
import com.lorrelio.fragment.NotificationsFragment
import com.lorrelio.fragment.ProfileFragment
import com.lorrelio.fragment.RemindersFragment
import com.lorrelio.fragment.ResourcesFragment
import com.lorrelio.fragment.SettingsFragment
import com.lorrelio.fragment.SurveysFragment
import com.lorrelio.fragment.meeting.CallsFragment
import com.lorrelio.fragment.programme.JournalFragment
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.imagefetcher.ImageFetcher
import com.lorrelio.manager.NotificationManager
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.network.Api
import com.lorrelio.utils.BottomNavigationVisibilitySingleton
import com.lorrelio.utils.DeepLink
import com.lorrelio.utils.DisplayUtils
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.utils.IntentUtils
import com.lorrelio.utils.Styling
import com.lorrelio.utils.UserSingleton
import com.lorrelio.utils.analytics.Analytics
import com.lorrelio.utils.analytics.events.ScreenEvent

/**
 * Views are looked up in onCreate through setupDrawer, so navView and bottomNavView must not be
 * used before that call; the menus themselves are built once, the first time setupDrawerMenu finds
 * the drawer menu empty.
 */
class MainActivity : LorreLioActivity() {

    /**
     * Readable from outside but only set by getFragmentFromView; it may hold a fragment created
     * for a menu id even when that id is not a visible item.
     */
    var currentFragment: Fragment? = null
        private set
    /**
     * Menu id of currentFragment; -1 means nothing has been shown yet, so the first selection
     * always creates a fragment.
     */
    private var currentFragmentId = -1
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var drawerLayout: DrawerLayout? = null
    private lateinit var navView: NavigationView
    private lateinit var bottomNavView: BottomNavigationView
    private var avatar: ImageView? = null
    private var name: TextView? = null
    private var userName: TextView? = null
    private var partnerLogo: ImageView? = null
    private var fab: FloatingActionButton? = null
    private var permissionsDialog: AlertDialog? = null
    /**
     * Captured in setupDrawerMenu before any badge is drawn, so updateNotificationsBadge can put
     * back the plain icon when the count drops to zero.
     */
    private var originalIconForNotifications: Drawable? = null
    private var originalIconForDiary: Drawable? = null
    /**
     * Time of the last accepted floating button tap, on the elapsedRealtime clock.
     */
    private var lastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // The button belongs to the activity, but what it does and how it looks are decided by
        // whichever fragment is current, through FragmentLifeCycle.
        fab = findViewById(R.id.fab)
        fab?.setOnClickListener {
            // Taps closer than 600 ms to the last accepted one are dropped: taps at 1000 ms and
            // 1400 ms give one onFabClicked, and a third at 1700 ms is accepted because 1700 -
            // 1000 = 700.
            if (SystemClock.elapsedRealtime() - lastClickTime < 600) {
                return@setOnClickListener
            }
            lastClickTime = SystemClock.elapsedRealtime()
            (this@MainActivity.currentFragment as FragmentLifeCycle).onFabClicked()
        }
        // Views and the drawer must exist before setFragment below, because it touches both menus
        // through onMenuItemSelected.
        checkPermissions()
        setupToolbar(false, false)
        setupDrawer()
        setupDrawerMenu()
        updateSideMenu()

        // Read here because setFragment removes the url extra after using it; the local copy is
        // what drives the deep link afterwards.
        val url = intent.getStringExtra("url")
        // force makes it pick a landing screen even when the intent has no fragment_type extra.
        setFragment(true)

        if (url != null) {
            // The deep link opens as a separate activity above this one, so the landing screen is
            // already in place behind it.
            val deepLinkIntent = DeepLink.fromURL(url)
            deepLinkIntent?.let {
                startActivity(deepLinkIntent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (currentFragment as FragmentLifeCycle).styleFab(fab)
        if (UserSingleton.getInstance().user != null) {
            navView.getHeaderView(0)
            // NotificationManager is told the screen is active again.
            NotificationManager.getInstance(this).onResume()
            // Without force, this acts only when the intent carries fragment_type, which
            // setFragment removes once used.
            setFragment()
        }
    }

    public override fun onPause() {
        super.onPause()
        // Hidden here and styled again by the fragment in onResume, so the button never shows
        // another screen's look while paused.
        fab?.hide()
        // The permissions dialog is only dropped when the activity is really ending, so a plain
        // pause leaves it on screen.
        if (isFinishing) {
            permissionsDialog?.dismiss()
            permissionsDialog = null
        }
    }

    private fun setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.left_drawer)
        bottomNavView = findViewById(R.id.bottom_navigation)

        // All four header views live in the first header of the drawer; updateSideMenu fills them
        // later.
        val header = navView.getHeaderView(0)
        avatar = header.findViewById(R.id.avatar_photo)
        name = header.findViewById(R.id.name)
        userName = header.findViewById(R.id.user_name)
        partnerLogo = header.findViewById(R.id.partner_logo)

        // set up the hamburger icon to open and close the drawer
        val toolbar = getToolbar()
        // The toggle's open and closed callbacks run when the drawer settles, whether it was
        // swiped or opened from the toolbar.
        drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout,
            toolbar, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                drawerClosed()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                drawerOpened()
            }
        }
        // With the built-in indicator off, the toolbar shows the icon set below and taps go to the
        // listener set below instead of the toggle's own handling.
        drawerToggle?.isDrawerIndicatorEnabled = false

        var icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu, theme)
        drawerToggle?.setHomeAsUpIndicator(icon)
        // changeMenuButtonToBack swaps this listener for a back action and restores it later.
        drawerToggle?.setToolbarNavigationClickListener { onToolbarNavigationPressed() }
        drawerToggle?.syncState()

        // verify which screen to open
        navView.setNavigationItemSelectedListener { menuItem ->
            onMenuItemSelected(menuItem)
        }

        // Returning true lets the bottom bar mark the tapped item as selected; onMenuItemSelected
        // then fixes checked state in both menus.
        bottomNavView.setOnNavigationItemSelectedListener {
            onMenuItemSelected(it)
            return@setOnNavigationItemSelectedListener true
        }
        // Tapping the tab already shown runs the same path; with no url and the same id,
        // getFragmentFromView hands back the existing fragment rather than a new one.
        bottomNavView.setOnNavigationItemReselectedListener {
            onMenuItemSelected(it)
        }
    }

    private fun drawerClosed() {

    }

    /**
     * Runs both from the toggle callback and directly from onToolbarNavigationPressed, and only
     * refreshes data and icons.
     */
    private fun drawerOpened() {
        if (UserSingleton.getInstance().user != null) {
            // Feature flags are fetched again on every open; when the reply arrives, the surveys
            // item is shown or hidden to match.
            checkForFeatureChanges(this)

            // restore the original survey icon when new surveys are enabled
            val menu = navView.menu
            val menuItem = menu.findItem(R.id.surveys_menu_btn)
            if (menuItem != null) {
                val features = ProgrammeManager.getInstance().features
                // Only when the new-surveys flag is on does the surveys item get back the icon
                // saved when the menu was built.
                if (features?.newSurveys == true) {
                        menuItem.icon = originalIconForDiary
                }
            }
        }
        // The badge is redrawn from NotificationManager's current count each time the drawer
        // opens, not only when a count event comes in.
        updateNotificationsBadge(NotificationManager.getInstance(this).unreadCount)
    }

    private fun setupDrawerMenu() {
        val user = UserSingleton.getInstance().user
        // A missing user counts as a patient here, since null != false is true; setFragment uses
        // == true, where a missing user is not a patient.
        val isPatient = user?.isPatient() != false
        // The whole build runs only while the drawer menu is empty, so later calls, such as the
        // one from onBackPressed, change nothing.
        if (navView.menu.size() == 0) {
            navView.inflateMenu(R.menu.side_nav)
            // Bottom items are added in code in a fixed order, each one first checking its
            // feature; where an item moves to the bottom bar, its drawer copy is hidden so it is
            // not shown twice.
            bottomNavView.menu.clear()
            if (isPatient) {
                val features = ProgrammeManager.getInstance().features
                if (features?.melonHome == true) {
                    bottomNavView.menu.add(Menu.NONE, R.id.home_menu_btn, Menu.NONE, getString(R.string.home)).setIcon(R.drawable.icon_sidemenu_home)
                    navView.menu.findItem(R.id.home_menu_btn)?.isVisible = false
                }
            }
            if (user?.hasCommunityFeature() == true) {
                bottomNavView.menu.add(Menu.NONE, R.id.community_menu_btn, Menu.NONE,
                    getString(R.string.newsfeed)).setIcon(R.drawable.icon_sidemenu_community)
            }
            if (isPatient) {
                bottomNavView.menu.add(Menu.NONE, R.id.journal_menu_btn, Menu.NONE,
                    getString(R.string.journal)).setIcon(R.drawable.icon_sidemenu_journal)
                navView.menu.findItem(R.id.journal_menu_btn)?.isVisible = false
            } else {
                bottomNavView.menu.add(Menu.NONE, R.id.my_patients_btn, Menu.NONE, getString(R.string.my_patients)).setIcon(R.drawable.icon_sidemenu_patients)
            }
            // Patients with both calling and messaging get one combined coach tab; anyone else
            // gets separate calls and messages tabs for each feature they have.
            if (isPatient && user?.hasCallingFeature() == true && user.hasMessagingFeature() == true) {
                bottomNavView.menu.add(Menu.NONE, R.id.coach_menu_btn, Menu.NONE,
                    getString(R.string.message_coach)).setIcon(R.drawable.icon_sidemenu_coach)
            } else {
                if (user?.hasCallingFeature() == true) {
                    bottomNavView.menu.add(Menu.NONE, R.id.calls_menu_btn, Menu.NONE,
                        getString(R.string.contact_calls_title)).setIcon(R.drawable.icon_sidemenu_calls)
                }
                if (user?.hasMessagingFeature() == true) {
                    bottomNavView.menu.add(Menu.NONE, R.id.messages_menu_btn, Menu.NONE,
                        getString(R.string.contact_messages_title)).setIcon(R.drawable.icon_sidemenu_messages)
                }
            }
            if (user?.hasProgrammeFeature() == true) {
                // BottomNavigationView holds at most maxItemCount items, five by default; once
                // full, these later items stay only in the drawer. For example a patient with
                // home, community, journal, coach and programme fills all five, so help and
                // resources remain drawer entries.
                if (bottomNavView.menu.size() < bottomNavView.maxItemCount) {
                    bottomNavView.menu.add(Menu.NONE, R.id.programme_menu_btn, Menu.NONE,
                        getString(R.string.programme_and_learn)).setIcon(R.drawable.icon_sidemenu_programme)
                    navView.menu.findItem(R.id.programme_menu_btn)?.isVisible = false
                }
            }
            if (isPatient && user?.hasHelpEnabled == true) {
                if (bottomNavView.menu.size() < bottomNavView.maxItemCount) {
                    // Order 1 sorts this item after every item added with order Menu.NONE,
                    // resources included, so help ends up last in the bar.
                    bottomNavView.menu.add(Menu.NONE, R.id.i_need_help_menu_btn, 1,
                        getString(R.string.help)).setIcon(R.drawable.icon_sidemenu_crisis)
                    navView.menu.findItem(R.id.i_need_help_menu_btn)?.isVisible = false
                }
            }
            if (bottomNavView.menu.size() < bottomNavView.maxItemCount) {
                bottomNavView.menu.add(Menu.NONE, R.id.resources_menu_btn, Menu.NONE,
                    getString(R.string.resources)).setIcon(R.drawable.icon_sidemenu_resources)
                navView.menu.findItem(R.id.resources_menu_btn)?.isVisible = false
            }

            // Keeps the drawer help entry only for a patient with help enabled whose entry is
            // still visible; in every other case it is hidden, so a help item reaches the drawer
            // only when it did not fit in the bottom bar.
            if (!(isPatient && user?.hasHelpEnabled == true) || navView.menu.findItem(R.id.i_need_help_menu_btn) == null || !navView.menu.findItem(R.id.i_need_help_menu_btn).isVisible) {
                navView.menu.findItem(R.id.i_need_help_menu_btn)?.isVisible = false
            }

            val diaryMenuItem = navView.menu.findItem(R.id.surveys_menu_btn)
            val notificationItem = navView.menu.findItem(R.id.notification_menu_btn)
            // Saved while the icons are still unbadged, for drawerOpened and
            // updateNotificationsBadge to restore later.
            originalIconForDiary = diaryMenuItem?.icon
            originalIconForNotifications = notificationItem?.icon
        }
    }

    /**
     * Called with false on every menu selection, so any back arrow a sub-screen set is replaced by
     * the menu icon when the user moves to another top screen.
     */
    fun changeMenuButtonToBack(show: Boolean) {
        drawerToggle?.isDrawerIndicatorEnabled = false
        if (show) {
            // In back mode the bottom bar is hidden and the toolbar arrow runs onBackPressed,
            // which hands the back step to the current fragment.
            BottomNavigationVisibilitySingleton.getInstance().hideBottomNavigation(bottomNavView, 0, true)
            drawerToggle?.setHomeAsUpIndicator(R.drawable.ic_left)
            drawerToggle?.setToolbarNavigationClickListener { onBackPressed() }
        }
        else {
            BottomNavigationVisibilitySingleton.getInstance().showBottomNavigation(bottomNavView)
            val icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu, theme)
            drawerToggle?.setHomeAsUpIndicator(icon)
            drawerToggle?.setToolbarNavigationClickListener { onToolbarNavigationPressed() }
        }
    }

    /**
     * Used for taps from both menus and for profile header taps; it records an analytics screen
     * event titled from the item before switching screens.
     */
    private fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        checkForFeatureChanges(this)
        changeMenuButtonToBack(false)
        val screenEvent = ScreenEvent(("${menuItem.title} Menu Item"), MENU_SCREEN_NAME)
        Analytics.enqueue(screenEvent)
        return onMenuItemSelected(menuItem.itemId)
    }

    /**
     * Marks the chosen item in the menus, then logs out or shows the fragment for menuId; url and
     * the notification-settings flag are passed through to fragments that take them. Returns false
     * only when the id has no screen, so the current one stays.
     */
    fun onMenuItemSelected(menuId: Int, url: String? = null, shouldOpenOnNotificationSettings: Boolean? = false): Boolean {
        drawerLayout?.closeDrawers()
        val drawerMenu = navView.menu
        val bottomNav = bottomNavView.menu

        var targetItem = drawerMenu.findItem(menuId)
        // A drawer item hidden because its copy moved to the bottom bar is looked up in the bottom
        // bar instead.
        if (targetItem == null || !targetItem.isVisible) targetItem = bottomNav.findItem(menuId)
        var shouldUncheckSubMenuItems = true
        // When neither menu has the id, every item in both is unchecked, so no entry looks
        // selected for the screen shown.
        if (targetItem == null) {
            for (i in 0 until drawerMenu.size()) {
                drawerMenu.getItem(i).isChecked = false
            }
            for (i in 0 until bottomNav.size()) {
                bottomNav.getItem(i).isChecked = false
            }
            shouldUncheckSubMenuItems = true
        } else {
            var uncheckedSubMenuItems = false
            for (i in 0 until drawerMenu.size()) {
                val currItem = drawerMenu.getItem(i)
                // Records whether the drawer owns a visible item for this id; if it does, the
                // bottom bar should show no selected tab.
                if (currItem.isVisible && currItem.itemId == menuId) {
                    uncheckedSubMenuItems = true
                }
                currItem.isChecked = false
            }
            targetItem.isChecked = true
            shouldUncheckSubMenuItems = uncheckedSubMenuItems
        }

        // Turns checking off for the bottom bar's items when the drawer owns the screen or no item
        // matched, and on, one at a time, when only the bottom bar has it. Example: settings lives
        // in the drawer, so no tab stays highlighted, while journal for a patient checks the
        // journal tab.
        bottomNav.setGroupCheckable(Menu.NONE, !shouldUncheckSubMenuItems, true)

        // Logout shows no fragment and leaves the current screen in place; it still returns true.
        if (menuId == R.id.logout_menu_btn) {
            UserSingleton.getInstance().logout()
        } else {
            // An id with no screen, such as surveys without newSurveys, keeps the current screen.
            val fragment = getFragmentFromView(menuId, url, shouldOpenOnNotificationSettings) ?: return false
            // The fragment is added under TAG, which onBackPressed uses to find the current screen
            // again.
            val transaction = supportFragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            // The commit is synchronous, so the new fragment is in place when this returns, and it
            // is still allowed after state has been saved.
            transaction.replace(R.id.content_layout, fragment, TAG)
                    .runOnCommit {
                        // Runs once the fragment is in place, so it styles the shared button
                        // against the new screen.
                        if (fragment is FragmentLifeCycle) {
                            fragment.styleFab(fab)
                        }
                    }
                    .commitNowAllowingStateLoss()
        }
        return true
    }

    /**
     * Fills the drawer header from the signed-in user and the programme; with no user nothing is
     * set and the header keeps its layout defaults.
     */
    private fun updateSideMenu() {
        val user = UserSingleton.getInstance().user
        if (user!= null) {
            val path = user.profileImageUrl
            AvatarImageFetcher.attachImage(applicationContext, path, avatar)
            name?.text = user.email
            // A missing username clears the field rather than showing a bare "@".
            userName?.text = if (user.username == null) null else "@${user.username}"

            avatar?.setOnClickListener { doProfileMenuItem() }
            name?.setOnClickListener { doProfileMenuItem() }
            userName?.setOnClickListener { doProfileMenuItem() }

            val programme = ProgrammeManager.getInstance().programme
            // Without a partner logo the image view is removed from the layout; otherwise it is
            // cleared first so an older logo is not shown while the new one loads.
            if (programme?.partnerLogo == null) {
                partnerLogo?.makeGone()
            } else {
                partnerLogo?.setImageBitmap(null)
                // The height is set to 100 dp before loading.
                partnerLogo?.layoutParams?.height = DisplayUtils.dpToPx(100)
                ImageFetcher.getInstance(this).attachImage(ProgrammeManager.getInstance().programme?.partnerLogo, partnerLogo, null)
                partnerLogo?.makeVisible()
                if (ProgrammeManager.getInstance().programme?.partnerWebsiteUrl != null) {
                    // The click opens the partner website in whatever app handles ACTION_VIEW, and
                    // is only attached when the programme has a website URL.
                    partnerLogo?.setOnClickListener {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    ProgrammeManager.getInstance().programme?.partnerWebsiteUrl
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Header taps go through the same path as tapping the profile entry, so analytics and checked
     * state match a normal menu tap.
     */
    private fun doProfileMenuItem() {
        val drawerMenu = navView.menu
        val profileMenuItem = drawerMenu.findItem(R.id.profile_menu_btn)
        onMenuItemSelected(profileMenuItem)
    }

    /**
     * Draws a circular count badge at the top end of the notifications icon using the app's badge
     * colours; for a count of 0 or less, the icon saved at menu build time is put back instead.
     */
    private fun updateNotificationsBadge(count: Int) {
        val drawerMenu = navView.menu
        val badgeFactory = CountBadge.Factory(
                BadgeShape.circle(0.70f, Gravity.TOP or Gravity.END),
                ContextCompat.getColor(this, R.color.notification_count_bg),
                ContextCompat.getColor(this, R.color.notification_count_text)
        )
        val notificationMenuItem = drawerMenu.findItem(R.id.notification_menu_btn)
        if (count > 0) {
            (Badger.sett(notificationMenuItem, badgeFactory)).count = count
        } else {
            notificationMenuItem.icon = originalIconForNotifications
        }
    }

    /**
     * Called through the app's event mechanism whenever the unread count changes, so the badge
     * updates even while the drawer is closed.
     */
    @Event
    fun onEvent(notificationCount: NotificationCountEvent) {
        updateNotificationsBadge(notificationCount.unreadCount)
    }

    /**
     * The surveys entry is shown only while the newSurveys flag is on; a missing features object
     * hides it too.
     */
    private fun updateSurveyItemVisibility() {
        val drawerMenu = navView.menu
        val diaryMenuItem = drawerMenu.findItem(R.id.surveys_menu_btn)
        if (diaryMenuItem != null) {
            val features = ProgrammeManager.getInstance().features
            diaryMenuItem.isVisible = features?.newSurveys == true
        }
    }

    /**
     * The callback both stores the new flags for every other reader of ProgrammeManager and
     * updates the surveys entry; screens already shown are not rebuilt.
     */
    private fun checkForFeatureChanges(context: Context) {
        Api.requestFeaturesForCurrentUser(context, { features ->
            ProgrammeManager.getInstance().features = features
            updateSurveyItemVisibility()
        })
    }

    /**
     * Runs at each onCreate. Nothing happens when all three permissions are granted; otherwise
     * either a rationale dialog or the system prompt follows.
     */
    private fun checkPermissions() {
        val writeStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val cameraAccess = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
        val audioAccess = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)

        if (writeStorage != PackageManager.PERMISSION_GRANTED ||
                cameraAccess != PackageManager.PERMISSION_GRANTED ||
                audioAccess != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due for any of the three, a non-cancelable
            // dialog explains first, and only its positive button asks the system; the negative
            // button just closes it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {
                permissionsDialog = AlertDialog.Builder(this@MainActivity).create()
                if (permissionsDialog != null) {
                    permissionsDialog!!.setCancelable(false)
                    permissionsDialog!!.setTitle(R.string.permissions_title)
                    permissionsDialog!!.setMessage(getString(R.string.permission_rationale))
                    permissionsDialog!!.setButton(
                            DialogInterface.BUTTON_POSITIVE, getString(R.string.permissions_positive)) { _, _ ->
                        permissionsDialog!!.dismiss()
                        ActivityCompat.requestPermissions(this@MainActivity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.INTERNET,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO),
                                PERMISSION_REQUEST_CODE
                        )
                    }
                    permissionsDialog!!.setButton(
                            DialogInterface.BUTTON_NEGATIVE, getString(R.string.permissions_negative)) { _, _ ->
                        permissionsDialog!!.dismiss()
                    }
                    permissionsDialog!!.show()
                    // The dialog must already be showing before its buttons can be styled.
                    Styling.alertDialogPreferPositive(this, permissionsDialog!!)
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.INTERNET,
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO),
                        PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Results for PERMISSION_REQUEST_CODE are only logged one by one; no screen reacts to a grant
     * or denial here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "Permission Granted: " + permissions[i])
                    } else {
                        Log.i(TAG, "Permission Denied: " + permissions[i])
                    }
                }
            }
        }
    }

    /**
     * With no url and the same id as the screen already shown, the existing fragment is reused;
     * otherwise a new one is made. If none can be made, null is returned before any assignment, so
     * currentFragment and currentFragmentId stay as they were.
     */
    private fun getFragmentFromView(id: Int, url: String?, shouldOpenOnNotificationSettings: Boolean? = false): Fragment? {
        val sameId = currentFragmentId == id
        return if (url == null && sameId && currentFragment != null) {
            currentFragment
        } else {
            currentFragment = createFragmentFromId(id, url, shouldOpenOnNotificationSettings) ?: return null
            currentFragmentId = id
            currentFragment
        }
    }

    /**
     * Returns null for ids with no screen, such as logout or surveys while newSurveys is off,
     * which makes onMenuItemSelected keep the current screen.
     */
    private fun createFragmentFromId(id: Int, url: String?, shouldOpenOnNotificationSettings: Boolean? = false): Fragment? {
        var fragment: Fragment? = null
        val user = UserSingleton.getInstance().user

        when (id) {
            R.id.about_menu_btn -> fragment = AboutThisAppFragment.newInstance()
            R.id.calls_menu_btn -> fragment = CallsFragment.newInstanceTopFragment()
            R.id.programme_menu_btn -> {
                val features = ProgrammeManager.getInstance().features
                // The programme tab opens one of two screens depending on the redesign feature
                // flag.
                fragment  = if (features?.myProgramRedesign == true) {
                    MyProgramFragment.newInstance()
                } else {
                    LivingWellFragment.newInstanceTopFragment()
                }
            }
            R.id.documents_menu_btn -> fragment = MedicalRecordsFragment.newInstance()
            R.id.i_need_help_menu_btn -> fragment = INeedHelpFragment.newInstance()
            R.id.journal_menu_btn -> fragment = JournalFragment.newInstance()
            R.id.community_menu_btn -> fragment = CommunityFragment.newInstance()
            R.id.home_menu_btn -> fragment = HomeFragment.newInstance()
            R.id.messages_menu_btn -> fragment = MessagesFragment.newInstanceTopFragment()
            // The coach tab opens the combined messages-and-calls screen only when the user has
            // video calling, and plain messages otherwise.
            R.id.coach_menu_btn -> fragment = if (user?.hasVideoCallingFeature() == true) MessagesCallsFragment.newInstance() else MessagesFragment.newInstanceTopFragment()
            R.id.my_patients_btn -> fragment = MyPatientsFragment.newInstance()
            R.id.notification_menu_btn -> fragment = NotificationsFragment.newInstance()
            R.id.profile_menu_btn -> fragment = ProfileFragment.newInstance(url)
            R.id.reminders_menu_btn -> fragment = RemindersFragment.newInstanceTopFragment()
            R.id.resources_menu_btn -> fragment = ResourcesFragment.newInstanceTopFragment()
            R.id.resources_favorites_menu_btn -> fragment = ResourcesFragment.newInstanceTopFragment(true)
            // Only Settings uses the flag, to open straight on its notification settings.
            R.id.settings_menu_btn -> fragment = SettingsFragment.newInstance(shouldOpenOnNotificationSettings == true)
            R.id.surveys_menu_btn -> {
                val features = ProgrammeManager.getInstance().features
                if (features?.newSurveys == true) {
                    fragment = SurveysFragment.newInstance(url)
                }
            }
        }
        return fragment
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the low 16 bits are kept, which is where FragmentActivity puts a fragment's own
        // request code: 0x10005 reaches the fragment as 5. super is not called, so only the
        // current fragment gets the result.
        currentFragment?.onActivityResult(requestCode and 0xffff, resultCode, data)
    }

    override fun onBackPressed() {
        // An open drawer takes the first back press, and only then does the current fragment see
        // it.
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            // The current screen is found by the tag it was added with; the fragment's
            // onBackPressed says whether it handled the key, and the menus are built again only if
            // the drawer menu is empty.
            val fragment = supportFragmentManager.findFragmentByTag(TAG) as FragmentLifeCycle
            fragment.styleFab(fab)
            if (!fragment.onBackPressed()) {
                setupDrawerMenu()
            }
        }
    }

    /**
     * Toggles the drawer from the toolbar icon and calls the open or closed handler at once; the
     * toggle callbacks call them again when the move finishes.
     */
    private fun onToolbarNavigationPressed() {
        if (drawerLayout?.isDrawerVisible(Gravity.START) == true) {
            drawerLayout?.closeDrawer(Gravity.START)
            drawerClosed()
        } else {
            drawerLayout?.openDrawer(Gravity.START)
            drawerOpened()
        }
    }

    override fun onNewIntent(intent: Intent) {
        // must store the new intent, otherwise getIntent() will return the old one
        setIntent(intent)
    }

    /**
     * Leaves the screen alone unless forced or the intent carries fragment_type. The start is the
     * home tab; a non-patient, or a patient without melonHome, gets the screen named by
     * landingPage instead. A fragment_type from the intent then wins over both.
     */
    private fun setFragment(force: Boolean = false) {
        val user = UserSingleton.getInstance().user
        val url = intent.getStringExtra("url")
        val shouldOpenOnNotificationSettings = intent.getBooleanExtra("shouldOpenOnNotificationSettings", false)
        val intentToOpenFragment = intent.getIntExtra("fragment_type", -1)
        if (force || intentToOpenFragment != -1) {
            val isPatient = user?.isPatient() == true
            var menuId = R.id.home_menu_btn

            if (!isPatient || ProgrammeManager.getInstance().features?.melonHome != true) {
                // Any other landingPage, null included, goes to community: a non-patient with
                // "content_modules" lands on programme, one with no landing page on community.
                when (user?.landingPage) {
                    "home" -> menuId = R.id.home_menu_btn
                    "journal" -> menuId = R.id.journal_menu_btn
                    "health_journal" -> menuId = R.id.journal_menu_btn
                    "content_modules" -> menuId = R.id.programme_menu_btn
                    else -> menuId = R.id.community_menu_btn
                }
            }

            // Maps IntentUtils types to menu ids; an unknown type keeps the landing screen chosen
            // above.
            menuId = when (intentToOpenFragment) {
                IntentUtils.Type.NEWSFEED -> R.id.community_menu_btn
                IntentUtils.Type.MESSAGES -> R.id.messages_menu_btn
                IntentUtils.Type.JOURNAL -> R.id.journal_menu_btn
                IntentUtils.Type.PROGRAMME -> R.id.programme_menu_btn
                IntentUtils.Type.HELP -> R.id.i_need_help_menu_btn
                IntentUtils.Type.PROFILE -> R.id.profile_menu_btn
                // Surveys have a screen only with newSurveys; otherwise the landing screen stays.
                IntentUtils.Type.SURVEYS -> if (ProgrammeManager.getInstance().features?.newSurveys == true) R.id.surveys_menu_btn else menuId
                IntentUtils.Type.PROGRAMME_OVERVIEW -> R.id.programme_menu_btn
                IntentUtils.Type.MEDICAL_RECORDS -> R.id.documents_menu_btn
                IntentUtils.Type.SETTINGS -> R.id.settings_menu_btn
                else -> menuId
            }

            // The url and the notification-settings flag travel with the selection, so profile,
            // surveys and settings can open on a specific part.
            onMenuItemSelected(menuId, url, shouldOpenOnNotificationSettings)
            // Used once: a later tab, drawer tap or resume opens its own screen.
            intent.removeExtra("url")
            intent.removeExtra("fragment_type")
        }
    }

    companion object {

        /**
         * Used both as the log tag and as the fragment tag that onBackPressed looks up.
         */
        private val TAG = MainActivity::class.java.simpleName
        /**
         * Must match the code checked in onRequestPermissionsResult.
         */
        private val PERMISSION_REQUEST_CODE = 1
        /**
         * Screen name sent with every menu analytics event.
         */
        private val MENU_SCREEN_NAME = "Navigation Menu"
    }
}
