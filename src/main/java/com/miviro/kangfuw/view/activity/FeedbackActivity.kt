/*
 * Sends the feedback text to the server when submit is tapped. The server's message is toasted in
 * both outcomes. The screen closes only when the response reports success; on a failed request the
 * error message is shown and the text stays, so the user can submit again.
 */
package com.miviro.kangfuw.view.activity

import android.view.View
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityFeedbackBinding
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.base.BaseActivity

/**
 * 问题反馈：把填写的内容发送到服务器
 */
class FeedbackActivity : BaseActivity<ActivityFeedbackBinding>() {

    override fun setLayoutViewBinding() = ActivityFeedbackBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("问题反馈", true, false)
        binding.btnFeedbackSubmit.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btnFeedbackSubmit) {
            NetworkRequestUtils.getInstance()
                .relationActivity(this)
                .getService(APIService::class.java)
                .feedback(binding.etFeedbackContent.text.toString().trim())
                .compose(NetworkRequestUtils.getInstance().schedulersTransform(object : BaseObserver<BaseBean<Any>>() {
                    override fun onSuccess(data: BaseBean<Any>) {
                        toast(data.msg)
                        if (data.success) {
                            finish()
                        }
                    }

                    override fun onFail(e: HandleHttpException.ResponseException) {
                        toast(e.msg)
                    }
                }))
        }
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
