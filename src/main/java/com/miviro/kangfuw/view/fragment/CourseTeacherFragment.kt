/*
 * Renders a course's teacher list from a JSON string held in the arguments. newInstance stores the
 * string, and initData parses it with Gson into CourseTeacherBean objects and inflates one card
 * per teacher, showing photo, name and introduction.
 */
package com.miviro.kangfuw.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.FragmentCourseTeacherBinding
import com.miviro.kangfuw.network.entity.CourseTeacherBean
import com.miviro.kangfuw.view.base.BaseFragment

class CourseTeacherFragment : BaseFragment<FragmentCourseTeacherBinding>() {
    companion object {
        private const val KEY_COURSE_TEACHER_JSON_STRING = "courseIntroduceHtmlText"
        fun newInstance(teacherJsonString: String): CourseTeacherFragment {
            val fragment = CourseTeacherFragment()
            val bundle = Bundle()
            bundle.putString(KEY_COURSE_TEACHER_JSON_STRING, teacherJsonString)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun setLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ) = FragmentCourseTeacherBinding.inflate(inflater, container, false)


    /**
     * Nothing is shown when arguments are missing. The anonymous TypeToken keeps the generic
     * List<CourseTeacherBean> type, so Gson builds CourseTeacherBean elements instead of generic
     * maps.
     */
    override fun initData() {
        arguments?.let {
            val teacherJsonString = it.getString(KEY_COURSE_TEACHER_JSON_STRING)
            val gson = Gson()
            val teacherList: List<CourseTeacherBean> =
                gson.fromJson(teacherJsonString, object : TypeToken<List<CourseTeacherBean>>() {}.type)

            // Clearing first prevents duplicate cards if initData runs again.
            binding.llCourseTeacherContent.removeAllViews()
            teacherList.forEach { teacher ->
                val teacherCard = layoutInflater.inflate(R.layout.item_course_detail_teacher_list, binding.llCourseTeacherContent, false)
                val ivItemCourseTeacherPhoto = teacherCard.findViewById<ImageView>(R.id.ivItemCourseTeacherPhoto)
                // Glide loads teacherImg into the card's ImageView asynchronously, using the
                // fragment's context.
                Glide.with(requireContext()).load(teacher.teacherImg).into(ivItemCourseTeacherPhoto)
                teacherCard.findViewById<TextView>(R.id.tvItemCourseTeacherName).text = teacher.teacherName
                teacherCard.findViewById<TextView>(R.id.tvItemCourseTeacherIntroduce).text = teacher.introduce
                binding.llCourseTeacherContent.addView(teacherCard)
            }

        }

    }
}
