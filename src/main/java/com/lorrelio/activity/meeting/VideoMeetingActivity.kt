/*
 * Runs a two-party video call over the OpenTok SDK. It reads the token and session id from the
 * intent, builds the layout and four control fragments, and connects a Session. The activity is
 * its own listener for session, archive, stream-property, publisher and subscriber events, so SDK
 * callbacks drive its state. onConnected builds and publishes a Publisher, and onStreamReceived
 * queues remote streams and subscribes to the first one; when that stream goes away, the next
 * queued one takes its place. On a configuration change loadInterface rebuilds the views and
 * re-parents the SDK views into the new containers through handler posts. The congestion and
 * audio-only fields survive that rebuild so it can restore the quality widget and the audio-only
 * overlay.
 */
package com.lorrelio.activity.meeting

import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.fragment.meeting.PublisherControlFragment
import com.lorrelio.fragment.meeting.PublisherStatusFragment
import com.lorrelio.fragment.meeting.SubscriberControlFragment
import com.lorrelio.fragment.meeting.SubscriberQualityFragment
import com.lorrelio.imagefetcher.AvatarImageFetcher
import com.lorrelio.imagefetcher.ImageFetcher
import com.lorrelio.model.User
import com.lorrelio.utils.UserSingleton
import com.lorrelio.view.AudioLevelView
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

class VideoMeetingActivity : LorreLioActivity(),
        Session.SessionListener,
        Session.ArchiveListener,
        Session.StreamPropertiesListener,
        PublisherKit.PublisherListener,
        SubscriberKit.VideoListener,
        SubscriberKit.SubscriberListener,
        SubscriberControlFragment.SubscriberCallbacks,
        PublisherControlFragment.PublisherCallbacks {

    private var mIsBound = false
    /**
     * Remote streams in arrival order. Only one is subscribed at a time, and index 0 is the one
     * picked up when the current subscriber's stream leaves.
     */
    private val mStreams = ArrayList<Stream>()
    private var mSession: Session? = null
    private var mPublisher: Publisher? = null
    private var mSubscriber: Subscriber? = null
    private var mSubscriberViewContainer: RelativeLayout? = null
    private var mPublisherViewContainer: RelativeLayout? = null
    private var mSubscriberAudioOnlyView: RelativeLayout? = null
    private var mLoadingSub: ProgressBar? = null
    /**
     * Remembers whether the remote side is shown as audio-only. loadInterface, reloadInterface and
     * setPubViewMargins read it after the layout is replaced.
     */
    private var mSubscriberAudioOnly = false

    private var mSubscriberFragment: SubscriberControlFragment? = null
    private var mPublisherFragment: PublisherControlFragment? = null
    private var mPublisherStatusFragment: PublisherStatusFragment? = null
    private var mSubscriberQualityFragment: SubscriberQualityFragment? = null
    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * posts run there after the current message, once setContentView and pending work have
     * finished.
     */
    private val mHandler = Handler()
    private var mAudioLevelView: AudioLevelView? = null

    private var apiKey: String? = null
    private var token: String? = null
    private var sessionId: String? = null
    private var partner: User? = null
    private var enableCameraButton: Button? = null

    /**
     * Last quality level reported by the subscriber video callbacks. While it is Low,
     * loadFragments leaves the quality widget hidden.
     */
    private var congestion = SubscriberQualityFragment.CongestionLevel.Low

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiKey = getString(R.string.open_tok_api_key)
        token = intent.getStringExtra(ARG_TOKEN)
        sessionId = intent.getStringExtra(ARG_SESSION_ID)
        // The "user" extra must be present, because a missing extra makes this non-null cast
        // throw. It is read before loadInterface, which loads the partner's avatar.
        partner = intent.getSerializableExtra("user") as User

        // A missing role name falls back to "partner"; a role name "Coach" shows as "coach" in the
        // please-wait text.
        val role = partner?.roleName?.lowercase() ?: "partner"
        loadInterface()
        findViewById<TextView>(R.id.pleaseWaitTextView).text = getString(R.string.please_wait, role)

        // Fragments are added only on a fresh start, so recreation from saved state does not stack
        // new fragments onto restored containers.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            initSubscriberFragment()
            initPublisherFragment()
            initPublisherStatusFragment()
            initSubscriberQualityFragment()
            transaction.commitAllowingStateLoss()
        }
        // Repeated calls do nothing once a session exists, so the connection is made only once per
        // activity.
        sessionConnect()
    }

    /**
     * The SDK views are detached from the old containers before loadInterface calls
     * setContentView. A view that still has a parent cannot be added to the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mSubscriber != null) {
            mSubscriberViewContainer?.removeView(mSubscriber!!.view)
        }
        // The control fragments are moved to the new layout even while nobody has joined yet.
        if (mSubscriberFragment != null) {
            supportFragmentManager.beginTransaction()
                    .remove(mSubscriberFragment!!)
                    .commit()
            initSubscriberFragment()
            // The quality fragment is re-created only inside this branch, so it is moved only when
            // a subscriber control fragment exists.
            if (mSubscriberQualityFragment != null) {
                supportFragmentManager.beginTransaction()
                        .remove(mSubscriberQualityFragment!!)
                        .commit()
                initSubscriberQualityFragment()
            }
        }

        if (mPublisher != null) {
            mPublisherViewContainer?.removeView(mPublisher!!.view)
        }
        // Each fragment is removed before its init method runs. Calling an init method alone would
        // add a second fragment to the same container.
        if (mPublisherFragment != null) {
            supportFragmentManager.beginTransaction()
                    .remove(mPublisherFragment!!)
                    .commit()
            initPublisherFragment()
        }
        if (mPublisherStatusFragment != null) {
            supportFragmentManager.beginTransaction()
                    .remove(mPublisherStatusFragment!!)
                    .commit()
            initPublisherStatusFragment()
        }
        // This runs last so the publisher and subscriber views detached above are re-added to the
        // freshly inflated containers.
        loadInterface()
    }

    /**
     * setContentView replaces the whole hierarchy, so every view field is looked up again here and
     * nothing from the old layout is kept.
     */
    private fun loadInterface() {
        setContentView(R.layout.activity_video_meeting)

        val user = UserSingleton.getInstance().user
        mLoadingSub = findViewById(R.id.loadingSpinner)
        mPublisherViewContainer = findViewById(R.id.publisherView)
        mSubscriberViewContainer = findViewById(R.id.subscriberView)
        mSubscriberAudioOnlyView = findViewById(R.id.audioOnlyView)
        mAudioLevelView = findViewById(R.id.subscribermeter)
        // findViewById returns null when the inflated layout has no view with that id, so the
        // meter icon and button listener are set only when the views exist.
        if (mAudioLevelView != null) {
            mAudioLevelView?.setIcons(
                    BitmapFactory.decodeResource(resources,
                            R.drawable.fa_headset))
        }
        enableCameraButton = findViewById(R.id.btn_enable_camera)
        if (enableCameraButton != null)
            enableCameraButton?.setOnClickListener { onEnableCamera() }

        val publisherAvatar = findViewById<ImageView>(R.id.publisherAvatar)
        // The local user's avatar comes from UserSingleton and the partner's from the intent
        // extra.
        ImageFetcher.getInstance(this).attachImage(user?.profileImageUrl, publisherAvatar, null)
        val subscriberAvatar = findViewById<ImageView>(R.id.subscriberAvatar)
        AvatarImageFetcher.attachImage(this, partner?.profileImageUrl, subscriberAvatar)

        // The publisher view is attached right away. The subscriber view waits for a posted
        // message, so its re-attach and audio-only restore run after this method returns.
        if (mPublisher != null) {
            attachPublisherView(mPublisher!!)
        }
        mHandler.postDelayed({
            if (mSubscriber != null) {
                attachSubscriberView(mSubscriber!!)
                if (mSubscriberAudioOnly) {
                    mSubscriber?.view?.makeGone()
                    setSubscriberAudioOnlyView(true)
                    // Restoring the audio-only view also marks congestion High, so the
                    // loadFragments post queued after this one shows the quality widget.
                    congestion = SubscriberQualityFragment.CongestionLevel.High
                }
            }
        }, 0)
        loadFragments()
    }

    /**
     * commit() only schedules fragment transactions on the main thread. These posts are queued
     * after the commits, so the fragments are attached before their widgets are shown, and they
     * run in the order posted.
     */
    private fun loadFragments() {
        mHandler.postDelayed({
            if (mSubscriber != null) {
                mSubscriberFragment?.showSubscriberWidget(true)
                mSubscriberFragment?.initSubscriberUI()
                // The quality widget is reshown only for a raised level. After
                // onVideoDisableWarning sets Mid, a rebuild shows it again with Mid.
                if (congestion != SubscriberQualityFragment.CongestionLevel.Low) {
                    mSubscriberQualityFragment?.setCongestion(congestion)
                    mSubscriberQualityFragment?.showSubscriberWidget(true)
                }
            }
        }, 0)
        mHandler.postDelayed({
            if (mPublisher != null) {
                mPublisherFragment?.showPublisherWidget(true)
                mPublisherFragment?.initPublisherUI()
            }
        }, 0)
    }

    /**
     * Each init method makes a new fragment, stores it in its field and adds it to its container
     * with an asynchronous commit.
     */
    private fun initSubscriberFragment() {
        val fragment = SubscriberControlFragment()
        mSubscriberFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.fragment_sub_container, fragment).commit()
    }

    private fun initPublisherFragment() {
        val fragment = PublisherControlFragment()
        mPublisherFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.fragment_pub_container, fragment).commit()
    }

    private fun initPublisherStatusFragment() {
        val fragment = PublisherStatusFragment()
        mPublisherStatusFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.fragment_pub_status_container, fragment).commit()
    }

    private fun initSubscriberQualityFragment() {
        val fragment = SubscriberQualityFragment()
        mSubscriberQualityFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.fragment_sub_quality_container, fragment).commit()
    }

    /**
     * The session is paused and the subscriber view detached, then onEndCall disconnects and
     * finishes, so leaving the screen ends the call.
     */
    override fun onPause() {
        super.onPause()
        if (mSession != null) {
            mSession!!.onPause()
            if (mSubscriber != null) {
                mSubscriberViewContainer?.removeView(mSubscriber!!.view)
            }
        }
        onEndCall()
    }

    /**
     * True after the first onResume. The first onResume follows onCreate, which has already built
     * the interface, so only later resumes resume the session and reload.
     */
    private var resumeHasRun = false
    override fun onResume() {
        super.onResume()
        if (mIsBound) {
            mIsBound = false
        }
        if (!resumeHasRun) {
            resumeHasRun = true
            return
        } else {
            if (mSession != null) {
                mSession!!.onResume()
            }
            reloadInterface()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mIsBound) {
            mIsBound = false
        }
        // The session is disconnected here only when the activity is really closing, not when it
        // is just hidden.
        if (isFinishing) {
            if (mSession != null) {
                mSession!!.disconnect()
            }
        }
    }

    override fun onDestroy() {
        if (mIsBound) {
            mIsBound = false
        }
        // onDisconnected sets mSession to null, so this disconnects only a session that has not
        // already reported its disconnection.
        if (null != mSession) {
            mSession!!.disconnect()
        }
        super.onDestroy()
        finish()
    }

    override fun onBackPressed() {

        if (mSession != null) {
            mSession!!.disconnect()
        }
        super.onBackPressed()
    }

    /**
     * The subscriber view is re-attached after 500 ms instead of at once. Fragments are reloaded
     * with zero-delay posts, so they are handled before that re-attach.
     */
    private fun reloadInterface() {
        mHandler.postDelayed({
            attachSubscriberView(mSubscriber)
            if (mSubscriberAudioOnly) {
                mSubscriber?.view?.makeGone()
                setSubscriberAudioOnlyView(true)
                congestion = SubscriberQualityFragment.CongestionLevel.High
            }
        }, 500)
        loadFragments()
    }

    private fun sessionConnect() {
        if (mSession == null) {
            // All three listeners are registered before connect, so results arrive through
            // onConnected or onError on this activity.
            mSession = Session.Builder(this, apiKey, sessionId).build()
            mSession?.setSessionListener(this)
            mSession?.setArchiveListener(this)
            mSession?.setStreamPropertiesListener(this)
            mSession?.connect(token)
        }
    }

    /**
     * The publisher view is detached from any earlier parent, such as a container from a replaced
     * layout, before it is added to the current publisher container at full size.
     */
    private fun attachPublisherView(publisher: Publisher) {
        val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        try {
            val parent = publisher.view.parent as ViewGroup?
            parent?.removeView(publisher.view)
            mPublisherViewContainer?.addView(publisher.view, layoutParams)
        } catch (e: IllegalStateException) {
            // already had the publisher added
        }
        mPublisherViewContainer?.isDrawingCacheEnabled = true
        // STYLE_VIDEO_FILL scales the video to fill the container and crops whatever does not fit.
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL)
    }

    override fun onMuteSubscriber() {
        if (mSubscriber != null) {
            // This toggles audio. If the current value reads as null, the elvis fallback is false,
            // so the result becomes true.
            mSubscriber?.subscribeToAudio = !(mSubscriber?.subscribeToAudio ?: false)
        }
    }

    override fun onMutePublisher() {
        if (mPublisher != null) {
            mPublisher?.publishAudio = !(mPublisher?.publishAudio ?: false)
        }
    }

    override fun onSwapCamera() {
        if (mPublisher != null) {
            mPublisher?.cycleCamera()
        }
    }

    override fun onEndCall() {
        if (mSession != null) {
            mSession?.disconnect()
        }
        finish()
    }

    private fun onEnableCamera() {
        // This passes the current publishVideo as the audio-only flag, which flips the camera:
        // while video is on, true is passed and video turns off; while it is off, false turns it
        // on.
        setPublisherAudioOnlyView(mPublisher?.publishVideo ?: false)
    }

    /**
     * The view currently held by mSubscriber is removed before the argument's view is added, so
     * re-attaching the same subscriber does not add its view twice. The new view must have no
     * other parent; onConfigurationChanged and onPause detach it first.
     */
    private fun attachSubscriberView(subscriber: Subscriber?) {
        val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        mSubscriberViewContainer?.removeView(mSubscriber?.view)
        mSubscriberViewContainer?.addView(subscriber?.view, layoutParams)
        subscriber?.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL)
    }

    /**
     * One subscriber is built per stream and registered with both listeners. The spinner stays up
     * until onConnected or onVideoDataReceived hides it.
     */
    private fun subscribeToStream(stream: Stream) {
        mSubscriber = Subscriber.Builder(this, stream).build()
        mSubscriber?.setSubscriberListener(this)
        mSubscriber?.setVideoListener(this)
        mSession?.subscribe(mSubscriber!!)

        if (stream.hasVideo()) {
            if (mSubscriber?.subscribeToVideo == true) {
                mLoadingSub?.makeVisible()
            }
        } else {
            // A stream without video goes straight to the audio-only overlay, because no first
            // frame will arrive to hide a spinner.
            setSubscriberAudioOnlyView(true)
        }

        if (mSubscriber != null) {
            mSubscriberFragment?.showSubscriberWidget(true)
            mSubscriberFragment?.initSubscriberUI()
        }
    }

    /**
     * The stream is dropped from the queue. Teardown and failover happen only when it is the
     * stream the current subscriber is receiving.
     */
    private fun unsubscribeFromStream(stream: Stream) {
        mStreams.remove(stream)
        if (mSubscriber?.stream == stream) {
            mSubscriberViewContainer?.removeView(mSubscriber?.view)
            mSubscriber = null

            if (!mStreams.isEmpty()) {
                subscribeToStream(mStreams[0])
            }
        }
    }

    private fun setPublisherAudioOnlyView(audioOnlyEnabled: Boolean) {
        // While the camera is off, the button shows the enable-camera text with the video-on icon.
        // While it is on, the button shows only the video-off icon with a content description.
        mPublisher?.publishVideo = !audioOnlyEnabled
        enableCameraButton?.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                if (audioOnlyEnabled) R.drawable.icon_video_on else R.drawable.icon_video_off, 0)
        enableCameraButton?.contentDescription = if (audioOnlyEnabled) "" else getString(R.string.disable_camera)
        enableCameraButton?.text = if (audioOnlyEnabled) getString(R.string.enable_camera) else ""
        // INVISIBLE rather than GONE keeps the publisher container's space in the layout while the
        // camera is off.
        mPublisher?.view?.visibility = if (audioOnlyEnabled) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The flag is stored first so layout rebuilds can restore this state even when mSubscriber is
     * null.
     */
    private fun setSubscriberAudioOnlyView(audioOnlyEnabled: Boolean) {
        mSubscriberAudioOnly = audioOnlyEnabled
        if (audioOnlyEnabled) {
            mSubscriber?.view?.makeGone()
            mSubscriberAudioOnlyView?.makeVisible()
            val subscriberName = findViewById<TextView>(R.id.subscriberName)
            if (subscriberName != null) {
                subscriberName.setText(R.string.audioOnly)
                // The name label fades from fully opaque to transparent over ANIMATION_DURATION
                // milliseconds.
                val anim = AlphaAnimation(1.0f, 0.0f)
                anim.duration = ANIMATION_DURATION.toLong()
                subscriberName.startAnimation(anim)
            }
            // The audio meter is fed only while the audio-only view is showing, and the listener
            // is removed again when video returns.
            mSubscriber?.setAudioLevelListener { subscriber, audioLevel -> mAudioLevelView?.setMeterValue(audioLevel) }

        } else {
            mSubscriber?.view?.makeVisible()
            mSubscriberAudioOnlyView?.makeGone()
            mSubscriber?.setAudioLevelListener(null)
        }
    }

    /**
     * Public accessors for the current publisher, subscriber and handler. The publisher and
     * subscriber are null before onConnected or onStreamReceived and after onDisconnected.
     */
    fun getPublisher(): Publisher? {
        return mPublisher
    }

    fun getSubscriber(): Subscriber? {
        return mSubscriber
    }

    fun getHandler(): Handler {
        return mHandler
    }

    /**
     * The publisher is created only once per session. It is attached, switched to audio-only so
     * the call starts with the camera off, and then published; onStreamCreated reports when its
     * stream is live.
     */
    override fun onConnected(session: Session) {
        Log.i(TAG, "Connected to the session.")
        if (mPublisher == null) {
            mPublisher = Publisher.Builder(this).build()
            mPublisher?.setPublisherListener(this)
            attachPublisherView(mPublisher!!)
            setPublisherAudioOnlyView(true)
            mSession?.publish(mPublisher)
        }
    }

    /**
     * All call state is cleared here, including mSession, so sessionConnect would build a new
     * session and onDestroy does not disconnect a second time.
     */
    override fun onDisconnected(session: Session) {
        Log.i(TAG, "Disconnected to the session.")
        if (mPublisher != null) {
            if (mPublisherViewContainer != null) {
                mPublisherViewContainer?.removeView(mPublisher?.renderer?.view)
            }
        }

        if (mSubscriber != null) {
            if (mSubscriberViewContainer != null) {
                mSubscriberViewContainer?.removeView(mSubscriber?.renderer?.view)
            }
        }

        mPublisher = null
        mSubscriber = null
        mStreams.clear()
        mSession = null
    }

    /**
     * Every remote stream is queued, but a new subscriber is made only when none is active; later
     * streams wait as fallbacks.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        mStreams.add(stream)
        if (mSubscriber == null) {
            subscribeToStream(stream)
        }
        findViewById<View>(R.id.pleaseWaitTextView).makeGone()
    }

    override fun onStreamDropped(session: Session, stream: Stream) {
        mStreams.remove(stream)
        if (mSubscriber == null) {
            return
        }
        val subStream = mSubscriber?.stream
        // Streams are matched by id, and a drop for any stream other than the subscribed one stops
        // here after removing it from the queue.
        if (subStream?.streamId != stream.streamId) {
            return
        }
        mSubscriberViewContainer?.removeView(mSubscriber?.view)
        mSubscriber = null
        findViewById<View>(R.id.subscriberAvatar).makeGone()
        findViewById<View>(R.id.pleaseWaitTextView).makeVisible()
        // Cleared, with its overlay, so neither a reload nor the next stream shows as audio-only.
        setSubscriberAudioOnlyView(false)

        // If another stream is queued, the first one is subscribed and the please-wait text is
        // hidden again.
        if (!mStreams.isEmpty()) {
            subscribeToStream(mStreams[0])
            findViewById<View>(R.id.pleaseWaitTextView).makeGone()
        }
    }

    /**
     * The publisher's own stream is live, so the publisher control and status widgets are shown
     * and initialised.
     */
    override fun onStreamCreated(publisher: PublisherKit, stream: Stream) {
        mPublisherFragment?.showPublisherWidget(true)
        mPublisherFragment?.initPublisherUI()
        mPublisherStatusFragment?.showPubStatusWidget(true)
        mPublisherStatusFragment?.initPubStatusUI()
    }

    override fun onStreamDestroyed(publisher: PublisherKit, stream: Stream) {
        if (mSubscriber != null) {
            unsubscribeFromStream(stream)
        }
    }

    /**
     * This sets the publisher container's bottom margin to clear the visible widgets. The casts
     * need all three containers to have RelativeLayout params, and they throw if a fragment's
     * container is still null.
     */
    fun setPubViewMargins() {
        val pubViewParams = mPublisherViewContainer?.layoutParams as RelativeLayout.LayoutParams
        val pubWidgetVisible = mPublisherFragment?.isMPublisherWidgetVisible ?: false
        val pubStatusWidgetVisible = mPublisherStatusFragment?.isMPubStatusWidgetVisible ?: false

        val pubWidgetParams = mPublisherFragment?.mPublisherContainer?.layoutParams as RelativeLayout.LayoutParams
        val pubStatusWidgetParams = mPublisherStatusFragment?.mPubStatusContainer?.layoutParams as RelativeLayout.LayoutParams

        var bottomSpace = 0
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomSpace = if (pubStatusWidgetVisible) dpToPx(20) + pubStatusWidgetParams.height else dpToPx(20)
        }

        // Example at density 2 in portrait, with a status widget 60 px high and a publisher widget
        // 100 px high: 40 + 100 + 60 = 200 px. In landscape only the status height is added to the
        // 40 px base.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (pubStatusWidgetVisible) {
                bottomSpace = dpToPx(20) + pubWidgetParams.height + pubStatusWidgetParams.height
            } else if (!pubWidgetVisible) {
                bottomSpace = dpToPx(20)
            } else {
                bottomSpace = dpToPx(20) + pubWidgetParams.height
            }
        }

        pubViewParams.bottomMargin = bottomSpace
        pubViewParams.leftMargin = dpToPx(20)
        mPublisherViewContainer?.layoutParams = pubViewParams

        if (mSubscriber != null) {
            // The audio-only overlay takes the same bottom margin as the publisher view, so the
            // two stay aligned.
            if (mSubscriberAudioOnly) {
                val subRelativeLayoutParams = mSubscriberAudioOnlyView?.layoutParams as RelativeLayout.LayoutParams
                subRelativeLayoutParams.bottomMargin = pubViewParams.bottomMargin
                mSubscriberAudioOnlyView?.layoutParams = subRelativeLayoutParams
            }
            setSubQualityMargins()
        }
    }

    /**
     * This positions the quality widget above whichever publisher widget is lowest. The casts need
     * all these views to have RelativeLayout params.
     */
    private fun setSubQualityMargins() {
        val subWidgetParams = mSubscriberQualityFragment?.subQualityContainer?.layoutParams as RelativeLayout.LayoutParams
        val pubWidgetVisible = mPublisherFragment?.isMPublisherWidgetVisible ?: false
        val pubStatusWidgetVisible = mPublisherStatusFragment?.isMPubStatusWidgetVisible ?: false
        val pubWidgetParams = mPublisherFragment?.mPublisherContainer?.layoutParams as RelativeLayout.LayoutParams
        val pubStatusWidgetParams = mPublisherStatusFragment?.mPubStatusContainer?.layoutParams as RelativeLayout.LayoutParams
        val audioLevelParams = mAudioLevelView?.layoutParams as RelativeLayout.LayoutParams

        var bottomSpace = 0
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the status widget overrides the publisher widget, and zero falls back to
            // 10 dp. At density 2, a visible 100 px publisher widget with no status gives 100 + 20
            // = 120 px.
            bottomSpace = if (pubWidgetVisible) pubWidgetParams.height + dpToPx(10) else 0
            if (pubStatusWidgetVisible) {
                bottomSpace = pubStatusWidgetParams.height + dpToPx(10)
            }
            if (bottomSpace == 0) {
                bottomSpace = dpToPx(10)
            }
            subWidgetParams.rightMargin = dpToPx(10)
        }

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!pubWidgetVisible) {
                subWidgetParams.rightMargin = dpToPx(10)
                bottomSpace = dpToPx(10)
                audioLevelParams.rightMargin = 0
                mAudioLevelView?.layoutParams = audioLevelParams
            } else {
                // In landscape, a visible publisher widget pushes the quality widget and the audio
                // meter left by its width, so they do not overlap it.
                subWidgetParams.rightMargin = pubWidgetParams.width
                bottomSpace = dpToPx(10)
                audioLevelParams.rightMargin = pubWidgetParams.width
            }
            if (pubStatusWidgetVisible) {
                bottomSpace = pubStatusWidgetParams.height + dpToPx(10)
            }
            mAudioLevelView?.layoutParams = audioLevelParams
        }
        subWidgetParams.bottomMargin = bottomSpace

        mSubscriberQualityFragment?.subQualityContainer?.layoutParams = subWidgetParams
    }

    /**
     * The user is warned and the error is logged; the call is not torn down here.
     */
    override fun onError(publisher: PublisherKit, exception: OpentokError) {
        Toast.makeText(this@VideoMeetingActivity, "Your call has been interrupted. Please check " +
                "your internet connection.", Toast.LENGTH_LONG).show()
        Log.i(TAG, "Publisher exception: ${exception.message} VIDEO PROBLEM ERROR MESSAGE")
    }

    override fun onConnected(subscriber: SubscriberKit) {
        mLoadingSub?.makeGone()
        mSubscriberFragment?.showSubscriberWidget(true)
        mSubscriberFragment?.initSubscriberUI()
    }

    override fun onDisconnected(subscriber: SubscriberKit) {
        Log.i(TAG, "Subscriber disconnected.")
    }

    override fun onVideoDataReceived(subscriber: SubscriberKit) {
        Log.i(TAG, "First frame received")
        mLoadingSub?.makeGone()
        // The first frame hides the spinner and re-attaches the view. mSubscriber must be non-null
        // here, or the non-null assertion throws.
        attachSubscriberView(mSubscriber!!)
    }

    override fun onError(subscriber: SubscriberKit, exception: OpentokError) {
        Toast.makeText(this@VideoMeetingActivity, "Your call has been interrupted. Please check " +
                "your internet connection.", Toast.LENGTH_LONG).show()
        Log.i(TAG, "Subscriber exception: ${exception.message}")
    }

    override fun onVideoDisabled(subscriber: SubscriberKit, reason: String) {
        Log.i(TAG, "Video disabled:$reason")

        // The identity check stops a callback from an earlier subscriber from switching the
        // current overlay.
        if (mSubscriber === subscriber) {
            setSubscriberAudioOnlyView(true)
        }
        // Only a "quality" reason raises congestion to High and shows the quality widget. Other
        // reasons only switch to audio-only.
        if (reason == "quality") {
            mSubscriberQualityFragment?.setCongestion(SubscriberQualityFragment.CongestionLevel.High)
            congestion = SubscriberQualityFragment.CongestionLevel.High
            setSubQualityMargins()
            mSubscriberQualityFragment?.showSubscriberWidget(true)
        }

    }

    override fun onVideoEnabled(subscriber: SubscriberKit, reason: String) {
        Log.i(TAG, "Video enabled:$reason")

        if (mSubscriber === subscriber) {
            setSubscriberAudioOnlyView(false)
        }
        // When video returns for quality, congestion goes back to Low and the quality widget is
        // hidden, so rebuilds keep it hidden.
        if (reason == "quality") {
            mSubscriberQualityFragment?.setCongestion(SubscriberQualityFragment.CongestionLevel.Low)
            congestion = SubscriberQualityFragment.CongestionLevel.Low
            mSubscriberQualityFragment?.showSubscriberWidget(false)
        }
    }

    override fun onError(session: Session, opentokError: OpentokError) {

    }

    override fun onStreamHasAudioChanged(session: Session, stream: Stream, audio: Boolean) {
        Log.i(TAG, "Stream audio changed")
    }

    override fun onStreamHasVideoChanged(session: Session, stream: Stream, video: Boolean) {
        Log.i(TAG, "Stream video changed")
    }

    override fun onStreamVideoDimensionsChanged(session: Session, stream: Stream, width: Int, height: Int) {
        Log.i(TAG, "Stream video dimensions changed")
    }

    override fun onArchiveStarted(session: Session, id: String, name: String) {
        Log.i(TAG, "Archiving starts")
        mPublisherFragment?.showPublisherWidget(false)
        // The publisher widget is hidden, shown again and reinitialised before the margins are
        // recomputed around it.
        mPublisherFragment?.showPublisherWidget(true)
        mPublisherFragment?.initPublisherUI()
        setPubViewMargins()
        if (mSubscriber != null) {
            mSubscriberFragment?.showSubscriberWidget(true)
        }
    }

    override fun onArchiveStopped(session: Session, id: String) {
        Log.i(TAG, "Archiving stops")
        setPubViewMargins()
        if (mSubscriber != null) {
            setSubQualityMargins()
        }
    }

    /**
     * The result is truncated toward zero; 10 dp at density 2.625 gives 26.25, which becomes 26
     * px.
     */
    fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp.toDouble() * density).toInt()
    }

    override fun onVideoDisableWarning(subscriber: SubscriberKit) {
        Toast.makeText(this@VideoMeetingActivity, "Video may be disabled soon due to network quality degradation",
                Toast.LENGTH_LONG).show()
        Log.i(TAG, "Video may be disabled soon due to network quality degradation. Add UI handling "
                + "here.")
        // A warning sets the middle level, which is stored so a rebuild shows the quality widget
        // again.
        mSubscriberQualityFragment?.setCongestion(SubscriberQualityFragment.CongestionLevel.Mid)
        congestion = SubscriberQualityFragment.CongestionLevel.Mid
        setSubQualityMargins()
        mSubscriberQualityFragment?.showSubscriberWidget(true)
    }

    override fun onVideoDisableWarningLifted(subscriber: SubscriberKit) {
        Toast.makeText(this@VideoMeetingActivity, "Video may no longer be disabled as stream quality improved.",
                Toast.LENGTH_LONG).show()
        Log.i(TAG, "Video may no longer be disabled as stream quality improved. Add UI handling here.")
        mSubscriberQualityFragment?.setCongestion(SubscriberQualityFragment.CongestionLevel.Low)
        congestion = SubscriberQualityFragment.CongestionLevel.Low
        mSubscriberQualityFragment?.showSubscriberWidget(false)
    }

    override fun onStreamVideoTypeChanged(session: Session, stream: Stream, streamVideoType: Stream.StreamVideoType) {
        Log.i(TAG, "Stream video type changed")
    }

    companion object {
        private const val TAG = "video-meeting-activity"

        /**
         * These are the intent extra keys read in onCreate; the partner extra uses the literal key
         * "user".
         */
        const val ARG_TOKEN = "token"
        const val ARG_SESSION_ID = "session_id"

        private const val ANIMATION_DURATION = 3000 // 3 seconds
    }
}
