/*
 * Lists the programme's weekly modules as stacked views under an optional intro heading, reading
 * both from the shared ProgrammeManager instance. Only unlocked modules get a click listener,
 * which opens WeeklyModuleActivity with the module's start week as the "weekly_module" extra. The
 * "shouldSlideRight" extra chooses between the slide-back animation on back press and showing the
 * exit button.
 */
package com.lorrelio.activity.programme

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelio.R
import com.lorrelio.activity.LorreLioActivity
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.slideClose
import com.lorrelio.extensions.slideOpen
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.model.programme.WeeklyModule
import com.lorrelio.view.programme.WeeklyModuleView

class ProgrammeOverviewActivity : LorreLioActivity() {
    companion object {
        val TAG = ProgrammeOverviewActivity::class.java.simpleName
    }
    private var moduleList: List<WeeklyModule>? = mutableListOf()
    private var shouldSlideRight = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_program_overview)

        setupToolbar(true, false)

        moduleList = ProgrammeManager.getInstance().weeklyModules

        // The extra defaults to true when absent. When it is false, the exit button is shown and
        // back press skips slideClose.
        shouldSlideRight = intent.getBooleanExtra("shouldSlideRight", true)
        showExitButton(!shouldSlideRight)

        val headingTextView: TextView = findViewById(R.id.title)
        if (ProgrammeManager.getInstance().programme?.content != null) {
            val content = ProgrammeManager.getInstance().programme?.content
            try {
                // If "modules_intro" is present but not a JSON primitive, the call throws and the
                // heading is hidden instead.
                headingTextView.text = content?.getAsJsonPrimitive("modules_intro")?.asString
            } catch (e: Exception) {
                headingTextView.makeGone()
            }
        } else {
            headingTextView.makeGone()
        }

        val layout: LinearLayout = findViewById(R.id.weekly_modules_layout)
        for (module in moduleList.orEmpty()) {
            val weeklyModuleView = WeeklyModuleView(this)
            weeklyModuleView.weeklyModule = module
            weeklyModuleView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The border is shown on every row except the last, so the list ends without a
            // trailing divider. With three modules, rows one and two get a border.
            weeklyModuleView.showBottomBorder(module != moduleList?.lastOrNull())
            layout.addView(weeklyModuleView)

            if (module.isUnlocked) {
                weeklyModuleView.setOnClickListener {
                    val intent = Intent(this, WeeklyModuleActivity::class.java)
                    // The start week, not the id, is passed; WeeklyModuleActivity looks the module
                    // up from it through getWeeklyModule.
                    intent.putExtra("weekly_module", module.startWeek)
                    startActivity(intent)
                    slideOpen()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super finishes the activity first; slideClose then sets the exit animation.
        if (shouldSlideRight) {
            slideClose()
        }
    }
}
