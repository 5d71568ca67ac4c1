/*
 * Lists the current user's courses and opens a course's detail page when one is tapped. initData
 * fires getMyCourses before initRecyclerView creates the adapter. The result is delivered through
 * the main-thread scheduler after initData returns, and setMyCoursesData fills the list or shows
 * the no-data view. Tapping a row fetches the detail list for that course's classParentId and
 * hands it to CourseDetailActivity as a JSON string.
 */
package com.miviro.kangfuw.view.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityMyCoursesBinding
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.KeMuCourseBean
import com.miviro.kangfuw.network.entity.MyCourseBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.adapter.MyCoursesListAdapter
import com.miviro.kangfuw.view.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class MyCoursesActivity : BaseActivity<ActivityMyCoursesBinding>() {
    /**
     * Assigned in initRecyclerView; setMyCoursesData and test both write into it.
     */
    private lateinit var adapter: MyCoursesListAdapter
    override fun setLayoutViewBinding(): ActivityMyCoursesBinding {
        return ActivityMyCoursesBinding.inflate(layoutInflater)
    }

    override fun initData() {
        initTitleBar("我的课程", true, false)
        getMyCourses()
        initRecyclerView()
    }


    private fun initRecyclerView() {
        binding.rvMyCourses.layoutManager = LinearLayoutManager(this)
        adapter = MyCoursesListAdapter(R.layout.item_my_courses_list)
        binding.rvMyCourses.adapter = adapter
        binding.rvMyCourses.setOnClickListener(this)

        // Each tap sends a separate request, tied to this activity through relationActivity, for
        // the tapped course's parent id.
        adapter.setOnItemClickListener { baseQuickAdapter, view, position ->
            val classBean = baseQuickAdapter.getItem(position) as MyCourseBean
            NetworkRequestUtils.getInstance()
                .relationActivity(this@MyCoursesActivity)
                .getService(APIService::class.java)
                .getCourseDetailById(classBean.classParentId)
                .compose(NetworkRequestUtils.getInstance().schedulersTransform(object :
                    BaseObserver<BaseBean<MutableList<KeMuCourseBean>>>() {
                    override fun onSuccess(data: BaseBean<MutableList<KeMuCourseBean>>?) {
                        data?.let {
                            // Serializes data.obj, not data.data, into the JSON handed to the
                            // detail page.
                            val courseJsonData = Gson().toJson(data.obj)
                            skipToCourseDetailsPage(courseJsonData)
                        }
                    }

                    override fun onFail(e: HandleHttpException.ResponseException) {
                        // A failed detail request keeps the user on the list and only logs and
                        // shows the message.
                        e.printStackTrace()
                        toast(e.msg)
                    }
                }))
        }
    }
    /**
     * CourseDetailActivity receives the course list as a JSON string under "courseDataJsonString".
     */
    private fun skipToCourseDetailsPage(course: String) {
        val intent = Intent(this, CourseDetailActivity::class.java)
        intent.putExtra("courseDataJsonString", course)
        startActivity(intent)
    }

    /**
     * Subscribes directly instead of through BaseObserver, so any error, network or parsing, just
     * shows the no-data view.
     */
    private fun getMyCourses() {
        NetworkRequestUtils.getInstance()
            .getService(APIService::class.java)
            .getMyCourses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setMyCoursesData(it)
            }) {
                binding.includeNoData.tvNoData.visibility = View.VISIBLE
            }
    }

    /**
     * There are three outcomes. A false success flag and a null or empty list both show the
     * no-data view; a non-empty list hides it and replaces the adapter contents.
     */
    private fun setMyCoursesData(myCourses: BaseBean<MutableList<MyCourseBean>>) {
        if (myCourses.success) {
            val data = myCourses.data

            if (data.isNullOrEmpty()) {
                binding.includeNoData.tvNoData.visibility = View.VISIBLE
            } else {
                binding.includeNoData.tvNoData.visibility = View.GONE
                adapter.setList(myCourses.data)
            }

        } else {
            binding.includeNoData.tvNoData.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the adapter with ten locally built courses named with indexes 0 to 9 and hides the
     * no-data view, without any network call.
     */
    private fun test() {
        val arrayList = ArrayList<MyCourseBean>()
        for (i in 0 until 10) {
            val myCourseBean =
                MyCourseBean(
                    "2011-11-01",
                    "",
                    "",
                    "",
                    "课程名称$i",
                    "课程介绍$i",
                )
            arrayList.add(myCourseBean)
        }
        binding.includeNoData.tvNoData.visibility = View.GONE
        adapter.setList(arrayList)
    }

    /**
     * Back from the title bar runs the base handling and then closes this screen.
     */
    override fun onBack() {
        super.onBack()
        finish()
    }
}
