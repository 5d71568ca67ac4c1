/*
 * Gives activities a view binding that is set as the content view before initData runs. It also
 * provides a shared title bar whose back button, like the system back key, ends in onBack.
 * Subclasses supply the binding and initData, and the layout must include the title bar views
 * before initTitleBar is called.
 */
package com.miviro.kangfuw.view.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.miviro.kangfuw.R

/**
 * Activity 基类：ViewBinding、标题栏、返回与点击处理
 */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity(), View.OnClickListener {

    protected lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setLayoutViewBinding()
        setContentView(binding.root)
        initData()
    }

    abstract fun setLayoutViewBinding(): VB

    abstract fun initData()

    /**
     * 标题栏（layout_title_bar）：标题、返回按钮与右侧文字是否显示
     */
    fun initTitleBar(title: String?, back: Boolean, right: Boolean) {
        findViewById<TextView>(R.id.tvTitleBarTitle).text = title
        val backView = findViewById<View>(R.id.tvTitleBarBack)
        backView.visibility = if (back) View.VISIBLE else View.GONE
        // The activity is the click listener, so the onClick below receives the back button's
        // taps.
        backView.setOnClickListener(this)
        findViewById<View>(R.id.tvTitleBarRight).visibility = if (right) View.VISIBLE else View.GONE
    }

    /**
     * 返回键与标题栏返回按钮都到这里，由子类决定是否关闭页面
     */
    open fun onBack() {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back handling is not called, so a subclass that leaves onBack empty keeps
        // the page open.
        onBack()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tvTitleBarBack) {
            onBack()
        }
    }
}
