/*
 * Inflates the fragment's view binding in onCreateView and calls initData once the view exists, so
 * subclasses can use binding views there. onClick does nothing by default and is overridden by
 * fragments that register themselves as a listener.
 */
package com.miviro.kangfuw.view.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * Fragment 基类：ViewBinding 与点击处理
 */
abstract class BaseFragment<VB : ViewBinding> : Fragment(), View.OnClickListener {

    lateinit var binding: VB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = setLayoutViewBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    abstract fun setLayoutViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun initData()

    override fun onClick(v: View) {}
}
