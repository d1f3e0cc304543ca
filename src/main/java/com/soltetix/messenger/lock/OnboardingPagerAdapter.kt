package com.soltetix.messenger.lock

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The three pages of the calculator onboarding, each a PageFragment with its "page" index. */
class OnboardingPagerAdapter(val activity: CalculatorOnboardingActivity, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 3

    override fun getItem(position: Int): Fragment {
        val fragment = CalculatorOnboardingActivity.PageFragment()
        val args = Bundle()
        args.putInt("page", position)
        fragment.arguments = args
        return fragment
    }
}
