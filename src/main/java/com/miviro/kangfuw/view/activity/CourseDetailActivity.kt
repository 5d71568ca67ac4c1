/*
 * Shows one course, decoded from a JSON string in the intent, with a video player above two tabs:
 * the course catalogue and its teachers. Both tab fragments are added once to the same container,
 * and tab clicks only change which one is visible, so neither is recreated. The catalogue fragment
 * gets the course id, name and price; the teacher fragment gets the teacher list re-encoded as
 * JSON. startPlayVideo and skipToLoginActivity are public so that other classes holding this
 * activity can start playback or open login.
 */
package com.miviro.kangfuw.view.activity

import android.net.Uri
import android.view.View
import com.google.gson.Gson
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityCourseDetailBinding
import com.miviro.kangfuw.network.entity.KeMuCourseBean
import com.miviro.kangfuw.view.base.BaseActivity
import com.miviro.kangfuw.view.fragment.CourseListFragment
import com.miviro.kangfuw.view.fragment.CourseTeacherFragment

/**
 * 课程详情：播放区、课程目录与讲师两个标签
 */
class CourseDetailActivity : BaseActivity<ActivityCourseDetailBinding>() {
    private lateinit var courseListFragment: CourseListFragment
    private lateinit var courseTeacherFragment: CourseTeacherFragment

    override fun setLayoutViewBinding() = ActivityCourseDetailBinding.inflate(layoutInflater)

    override fun initData() {
        // The launcher must put a course JSON under courseDataJsonString; Gson returns null for a
        // missing extra, and the next line then has no course to read.
        val course = Gson().fromJson(intent.getStringExtra("courseDataJsonString"), KeMuCourseBean::class.java)
        initTitleBar(course.courseName, true, false)
        courseListFragment = CourseListFragment.newInstance(course.id, course.courseName, course.price)
        courseTeacherFragment = CourseTeacherFragment.newInstance(Gson().toJson(course.teachers))
        // Both fragments share flCourseDetailContainer, and the teacher tab starts hidden, so the
        // catalogue shows first.
        supportFragmentManager.beginTransaction()
            .add(R.id.flCourseDetailContainer, courseListFragment)
            .add(R.id.flCourseDetailContainer, courseTeacherFragment)
            .hide(courseTeacherFragment)
            .commit()
        binding.tvCourseDetailTabList.setOnClickListener(this)
        binding.tvCourseDetailTabTeacher.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.tvCourseDetailTabList || v.id == R.id.tvCourseDetailTabTeacher) {
            // true selects the catalogue tab and false the teacher tab; one transaction shows the
            // chosen fragment and hides the other.
            val list = v.id == R.id.tvCourseDetailTabList
            supportFragmentManager.beginTransaction()
                .show(if (list) courseListFragment else courseTeacherFragment)
                .hide(if (list) courseTeacherFragment else courseListFragment)
                .commit()
        }
    }

    /**
     * Sets the displayed name, points the VideoView at url and starts playback, replacing any
     * video already loaded.
     */
    fun startPlayVideo(url: String, name: String) {
        binding.tvCourseDetailVideoName.text = name
        binding.videoViewCourseDetail.setVideoURI(Uri.parse(url))
        binding.videoViewCourseDetail.start()
    }

    fun skipToLoginActivity() {
        LoginActivity.skipToLoginActivityPage(this)
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
