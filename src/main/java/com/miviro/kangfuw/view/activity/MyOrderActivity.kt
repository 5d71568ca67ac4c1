/*
 * Lists the user's orders fetched from the server, one row each, showing the title, the price with
 * a yuan sign and whether the order is paid. The adapter is built with the activity and attached
 * in initData before the request starts, so the response only has to replace its list. A failed
 * request leaves the list empty and toasts the error message.
 */
package com.miviro.kangfuw.view.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityMyOrderBinding
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.OrderBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.base.BaseActivity

/**
 * 我的订单
 */
class MyOrderActivity : BaseActivity<ActivityMyOrderBinding>() {
    private val adapter = object : BaseQuickAdapter<OrderBean, BaseViewHolder>(R.layout.item_my_order) {
        override fun convert(holder: BaseViewHolder, item: OrderBean) {
            holder.setText(R.id.tvItemMyOrderTitle, item.title)
            // The price is appended as it is; for example, a price of 99 shows as ￥99.
            holder.setText(R.id.tvItemMyOrderPrice, "￥" + item.price)
            holder.setText(R.id.tvItemMyOrderState, if (item.paid) "已支付" else "待支付")
        }
    }

    override fun setLayoutViewBinding() = ActivityMyOrderBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("我的订单", true, false)
        binding.rvMyOrder.layoutManager = LinearLayoutManager(this)
        binding.rvMyOrder.adapter = adapter
        NetworkRequestUtils.getInstance()
            .relationActivity(this)
            .getService(APIService::class.java)
            .getMyOrders()
            .compose(NetworkRequestUtils.getInstance().schedulersTransform(object : BaseObserver<BaseBean<MutableList<OrderBean>>>() {
                override fun onSuccess(data: BaseBean<MutableList<OrderBean>>) {
                    // The response's data list replaces whatever rows the adapter held.
                    adapter.setList(data.data)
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
}
