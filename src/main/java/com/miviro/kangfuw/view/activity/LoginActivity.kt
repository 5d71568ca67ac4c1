/*
 * Logs in or registers with the phone number and verification code the user typed. Tapping the
 * login button sends both trimmed values. On a successful response the returned user goes to
 * LoginSingleton and the screen closes; otherwise the message is toasted and the screen stays
 * open. The companion helper opens this screen from any Context, and CourseDetailActivity uses it.
 */
package com.miviro.kangfuw.view.activity

import android.content.Context
import android.content.Intent
import android.view.View
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityLoginBinding
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.UserBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.base.BaseActivity
import com.miviro.kangfuw.view.helper.LoginSingleton

/**
 * 手机号与验证码登录/注册
 */
class LoginActivity : BaseActivity<ActivityLoginBinding>() {

    override fun setLayoutViewBinding() = ActivityLoginBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("登录/注册", true, false)
        binding.btnLogin.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btnLogin) {
            login()
        }
    }

    private fun login() {
        NetworkRequestUtils.getInstance()
            .relationActivity(this)
            .getService(APIService::class.java)
            .login(binding.etLoginPhone.text.toString().trim(), binding.etLoginCode.text.toString().trim())
            .compose(NetworkRequestUtils.getInstance().schedulersTransform(object : BaseObserver<BaseBean<UserBean>>() {
                override fun onSuccess(data: BaseBean<UserBean>) {
                    toast(data.msg)
                    if (data.success) {
                        // Only a response with success set hands data.data to LoginSingleton; the
                        // message is toasted either way.
                        LoginSingleton.getInstance().loginSuccess(data.data)
                        finish()
                    }
                }

                override fun onFail(e: HandleHttpException.ResponseException) {
                    toast(e.msg)
                }
            }))
    }

    override fun onBack() {
        super.onBack()
        finish()
    }

    companion object {
        /**
         * Starts the screen with no extras and no result expected, since the screen reads its
         * inputs from its own fields.
         */
        fun skipToLoginActivityPage(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}
