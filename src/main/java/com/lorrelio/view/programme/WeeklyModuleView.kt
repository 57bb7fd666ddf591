/*
 * Renders one programme module row with its week range, title, subtitle, and an arrow or padlock
 * depending on whether the module is unlocked. The resource integer module_numbers_type picks the
 * numbering style at construction: 0 hides the module icon, 1 shows the range in moduleNumber, and
 * any other value shows it in the week badge. Assigning weeklyModule rebinds every view through
 * setupViews, which first formats the week numbers and then applies the text and lock state.
 * Tapping the overview button starts ProgrammeOverviewActivity.
 */
package com.lorrelio.view.programme

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lorrelio.R
import com.lorrelio.activity.programme.ProgrammeOverviewActivity
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.makeVisible
import com.lorrelio.model.programme.WeeklyModule
import java.util.Locale

class WeeklyModuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private var moduleIcon: View? = null
    private var weekTitle: TextView? = null
    private var weekNumber: TextView? = null
    private val moduleNumber: TextView
    private val title: TextView
    private val subtitle: TextView
    private val rightImageView: ImageView
    private val rightImageLock: ImageView
    private val programmeOverviewButton: Button
    private val bottomBorder: View
    private var titleRes: Int = 0
    private var subtitleRes: Int = 0
    private var isStaticText: Boolean = false
    /**
     * Every assignment rebinds the row, including null, which clears the text and draws the row as
     * locked.
     */
    var weeklyModule: WeeklyModule? = null
        set(weeklyModule) {
            field = weeklyModule
            setupViews()
        }

    init {
        // The layout is inflated with attachToRoot false and then added by hand, so it becomes a
        // single child of this RelativeLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.weekly_module_item_view, this, false)
        addView(view)

        val type = resources.getInteger(R.integer.module_numbers_type)

        moduleIcon = view.findViewById(R.id.module_icon)
        weekTitle = view.findViewById(R.id.module_week)
        weekNumber = view.findViewById(R.id.module_weeks)
        moduleNumber = view.findViewById(R.id.module_number)
        // Type 0 only hides the icon, and the other number views keep their visibility from the
        // layout.
        when (type) {
            0 -> {
                moduleIcon?.makeGone()
            }
            1 -> {
                moduleIcon?.makeVisible()
                moduleNumber.makeVisible()
                weekTitle?.makeGone()
                weekNumber?.makeVisible()
            }
            else -> {
                moduleIcon?.makeVisible()
                weekTitle?.makeVisible()
                weekNumber?.makeVisible()
                moduleNumber.makeGone()
            }
        }
        title = view.findViewById(R.id.module_title)
        subtitle = view.findViewById(R.id.module_subtitle)
        rightImageView = view.findViewById(R.id.module_right_image)
        rightImageLock = view.findViewById(R.id.module_right_lock)
        programmeOverviewButton = view.findViewById(R.id.programme_overview_btn)
        programmeOverviewButton.setOnClickListener { context.startActivity(Intent(context, ProgrammeOverviewActivity::class.java)) }

        bottomBorder = view.findViewById(R.id.module_bottom_border)

        if (weeklyModule != null) {
            setupViews()
        }

        // In the layout editor the border is forced on so it shows in the preview.
        if (isInEditMode) {
            showBottomBorder(true)
        }
    }

    fun showBottomBorder(show: Boolean) {
        // GONE rather than INVISIBLE, so a hidden border takes no space in the row.
        bottomBorder.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setupViews() {
        setWeekNumbers()
        if (isStaticText) {
            title.setText(titleRes)
            subtitle.setText(subtitleRes)
        } else {
            title.text = weeklyModule?.title

            val subtitleIsEmpty = TextUtils.isEmpty(weeklyModule?.subtitle)
            // Without a subtitle the title may wrap to two lines and fill the space the hidden
            // subtitle leaves.
            title.setLines(if (subtitleIsEmpty) 2 else 1)
            subtitle.visibility = if (subtitleIsEmpty) View.GONE else View.VISIBLE
            subtitle.text = weeklyModule?.subtitle
        }

        // Only an explicit true unlocks the row, and a null module or a null flag shows the
        // padlock.
        if (weeklyModule?.isUnlocked == true) {
            rightImageView.makeVisible()
            rightImageLock.makeGone()
        } else {
            rightImageView.makeGone()
            rightImageLock.makeVisible()
        }

        // Locked rows are dimmed to half opacity on the icon, title and subtitle.
        moduleIcon?.alpha = if (weeklyModule?.isUnlocked == true) 1f else 0.5f
        title.alpha = if (weeklyModule?.isUnlocked == true) 1f else 0.5f
        subtitle.alpha = if (weeklyModule?.isUnlocked == true) 1f else 0.5f
    }

    private fun setWeekNumbers() {
        val type = resources.getInteger(R.integer.module_numbers_type)
        // With type 0 no number is written and the badge background is left untouched.
        if (type == 0) {
            return
        }

        // A missing module is formatted as week 0.
        val start = weeklyModule?.startWeek ?: 0
        val end = weeklyModule?.endWeek ?: 0
        var weeksFormatted: String = String.format(Locale.getDefault(), "%d", start)
        // For start 0 and end 2 this gives "0-2" when counting from zero and "1-3" otherwise, and
        // equal start and end give a single number.
        if (resources.getBoolean(R.bool.module_numbers_start_from_zero)) {
            if (start != end) {
                // multiple weeks
                weeksFormatted = String.format(Locale.getDefault(), "%s-%d", weeksFormatted, end)
            }
        } else {
            weeksFormatted = String.format(Locale.getDefault(), "%d", start + 1)
            if (start != end) {
                // multiple weeks
                weeksFormatted = String.format(Locale.getDefault(), "%s-%d", weeksFormatted, end + 1)
            }
        }
        // Type values of 3 or more still format the range but write it nowhere.
        when (type) {
            1 -> moduleNumber.text = weeksFormatted
            2 -> weekNumber?.text = weeksFormatted
        }

        // A five-character range such as "10-12" is shrunk to 12sp so it fits the circle badge.
        if (weeksFormatted.length == 5) {
            weekNumber?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        // Wrapping through DrawableCompat lets the circle background be tinted on older platform
        // versions, and it is set on the badge on every bind.
        val moduleDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.circle_module_background) as Drawable)
        weekNumber?.background = moduleDrawable
    }
}
