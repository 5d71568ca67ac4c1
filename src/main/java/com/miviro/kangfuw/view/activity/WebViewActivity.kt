/*
 * Opens the page named by the webViewUrl extra in a WebView under the app-name title; the back
 * action closes the screen.
 */
package com.miviro.kangfuw.view.activity

import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityWebViewBinding
import com.miviro.kangfuw.view.base.BaseActivity

/**
 * 加载 webViewUrl 的网页（用户协议、隐私政策）
 */
class WebViewActivity : BaseActivity<ActivityWebViewBinding>() {

    override fun setLayoutViewBinding() = ActivityWebViewBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar(getString(R.string.app_name), true, false)
        binding.webView.loadUrl(intent.getStringExtra("webViewUrl") ?: "")
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
