/*
 * Builds a screen that lists the programme's weekly modules, one WeeklyModuleView for each module
 * taken from ProgrammeManager, under a title read from the programme content's "modules_intro"
 * value. Unlocked modules open WeeklyModuleActivity, passing their start week as the
 * "weekly_module" extra; locked modules get no click listener. The list is read once in each
 * onCreateView, so the screen shows the manager's state at the time the view is created.
 */
package com.lorrelio.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelio.R
import com.lorrelio.activity.programme.WeeklyModuleActivity
import com.lorrelio.extensions.makeGone
import com.lorrelio.extensions.slideOpen
import com.lorrelio.manager.ProgrammeManager
import com.lorrelio.model.programme.WeeklyModule
import com.lorrelio.utils.FragmentLifeCycle
import com.lorrelio.view.programme.WeeklyModuleView

class LivingWellFragment : LorreLioFragment(), FragmentLifeCycle {
    /**
     * Set only by newInstanceTopFragment; onResume reads it to decide whether to hide the sliding
     * tabs and the multiple-communities view.
     */
    private var topLevelFragment: Boolean = false
    private var moduleList: List<WeeklyModule>? = ArrayList()

    companion object {
        fun newInstance(): LivingWellFragment {
            return LivingWellFragment()
        }

        fun newInstanceTopFragment(): LivingWellFragment {
            var fragment = LivingWellFragment()
            fragment.topLevelFragment = true
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var view = inflater.inflate(R.layout.fragment_living_well, container, false)
        var title: TextView = view.findViewById(R.id.title)

        // If the manager returns null, the loop below falls back to an empty list and adds no
        // views.
        moduleList = ProgrammeManager.getInstance().weeklyModules

        if (ProgrammeManager.getInstance().programme?.content != null) {
            try {
                // An exception from this lookup, such as the value not being a JSON primitive,
                // hides the title instead of breaking view creation.
                var introContent = ProgrammeManager.getInstance().programme?.content?.getAsJsonPrimitive("modules_intro")?.asString
                title.text = introContent
            } catch (e: Exception) {
                title.makeGone()
            }
        } else {
            title.makeGone()
        }


        var layout: LinearLayout = view.findViewById(R.id.weekly_modules_layout)

        for (module in moduleList ?: listOf()) {
            var weeklyModuleButton = WeeklyModuleView(view.context)
            weeklyModuleButton.weeklyModule = module
            weeklyModuleButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // This compares each module with the list's last element, so in a list of three
            // modules only the third view gets showBottomBorder(true).
            weeklyModuleButton.showBottomBorder(module == moduleList?.last())
            layout.addView(weeklyModuleButton)

            //We only want to show the onclick listener for modules that the user can see
            if (module.isUnlocked) {
                weeklyModuleButton.setOnClickListener {
                    val weeklyModuleActivityIntent = Intent(activity, WeeklyModuleActivity::class.java)
                    weeklyModuleActivityIntent.putExtra("weekly_module", module.startWeek)
                    startActivity(weeklyModuleActivityIntent)
                    activity?.slideOpen()
                }
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Fragments made with plain newInstance leave both views as they are.
        if (topLevelFragment) {
            makeSlidingTabsGone()
            makeMultipleCommunitiesGone()
        }
    }
}
