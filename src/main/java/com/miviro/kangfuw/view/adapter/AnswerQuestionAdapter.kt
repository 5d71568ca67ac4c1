/*
 * Holds one fragment per question page and rebuilds every page whenever setFragments swaps in a
 * new list.
 */
package com.miviro.kangfuw.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * 答题页：每道题一个 Fragment，只有当前页处于 resumed
 */
class AnswerQuestionAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<Fragment>()

    fun setFragments(fragments: List<Fragment>) {
        this.fragments.clear()
        this.fragments.addAll(fragments)
        notifyDataSetChanged()
    }

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]

    /**
     * Reporting POSITION_NONE for every page makes notifyDataSetChanged drop and recreate all
     * pages, so no old fragment stays at its former position.
     */
    override fun getItemPosition(`object`: Any) = POSITION_NONE
}
