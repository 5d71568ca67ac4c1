/*
 * Static contact-support screen: initData only sets the title bar, and the back action closes the
 * activity.
 */
package com.miviro.kangfuw.view.activity

import com.miviro.kangfuw.databinding.ActivityContactServiceBinding
import com.miviro.kangfuw.view.base.BaseActivity

/**
 * 联系客服
 */
class ContactServiceActivity : BaseActivity<ActivityContactServiceBinding>() {

    override fun setLayoutViewBinding() = ActivityContactServiceBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("联系客服", true, false)
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
