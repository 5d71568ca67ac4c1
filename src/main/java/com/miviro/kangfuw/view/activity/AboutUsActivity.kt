/*
 * Static about-us screen: initData only sets the title bar, and the back action closes the
 * activity.
 */
package com.miviro.kangfuw.view.activity

import com.miviro.kangfuw.databinding.ActivityAboutUsBinding
import com.miviro.kangfuw.view.base.BaseActivity

/**
 * 关于我们
 */
class AboutUsActivity : BaseActivity<ActivityAboutUsBinding>() {

    override fun setLayoutViewBinding() = ActivityAboutUsBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("关于我们", true, false)
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
