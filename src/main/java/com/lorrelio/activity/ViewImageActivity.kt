/*
 * Shows one image full screen with no title bar, loading it with Glide from the "imageUrl" intent
 * extra. A placeholder drawable is set first, and Glide replaces it once the load finishes.
 * Tapping the close button or the image itself, or pressing back, finishes the activity with a
 * fade transition.
 */
package com.lorrelio.activity

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.lorrelio.R

class ViewImageActivity : AppCompatActivity() {

    private lateinit var imageView: ImageView
    private var gaEventId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title removal and fullscreen flag are set before super.onCreate and setContentView,
        // because window features have to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)

        val url: String? = intent.getStringExtra("imageUrl")

        // This is -1 when the extra is absent.
        gaEventId = intent.getIntExtra(ARG_GA_EVENT_ID, -1)
        imageView = findViewById(R.id.full_image)

        // The default drawable stays visible until Glide finishes loading the URL into this view.
        imageView.setImageResource(R.drawable.default_resource_image)
        Glide.with(this)
            .load(url)
            .into(imageView)

        findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        imageView.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    companion object {
        const val ARG_GA_EVENT_ID = "ga_event_id"
    }
}
