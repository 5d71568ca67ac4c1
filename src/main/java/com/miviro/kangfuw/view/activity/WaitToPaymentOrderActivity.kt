/*
 * Confirms and pays one order, passed in as a serialized OrderBean. Paying sends the order id to
 * the server and toasts the reply. Each successful reply sets a result whose
 * orderPaymentResultFlag is true only when the server reports success and the returned order is
 * paid. The screen closes only for a paid order; otherwise it stays open for another try. The
 * companion starter uses an ActivityResultLauncher when given one, so the caller can read the
 * flag, and a plain start otherwise.
 */
package com.miviro.kangfuw.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityWaitToPaymentOrderBinding
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.OrderBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.base.BaseActivity

/**
 * 待支付订单：显示订单，支付结果以 orderPaymentResultFlag 返回给启动方
 */
class WaitToPaymentOrderActivity : BaseActivity<ActivityWaitToPaymentOrderBinding>() {
    /**
     * Set in initData from the intent; onClick reads its orderId, so initData must run first.
     */
    private lateinit var order: OrderBean

    override fun setLayoutViewBinding() = ActivityWaitToPaymentOrderBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("确认订单", true, false)
        // orderData must be present; the cast fails when the extra is missing.
        order = intent.getSerializableExtra("orderData") as OrderBean
        binding.tvPaymentOrderTitle.text = order.title
        binding.tvPaymentOrderPrice.text = "￥" + order.price
        binding.btnPaymentOrderPay.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btnPaymentOrderPay) {
            NetworkRequestUtils.getInstance()
                .relationActivity(this)
                .getService(APIService::class.java)
                .payOrder(order.orderId)
                .compose(NetworkRequestUtils.getInstance().schedulersTransform(object : BaseObserver<BaseBean<OrderBean>>() {
                    override fun onSuccess(data: BaseBean<OrderBean>) {
                        toast(data.msg)
                        val paid = data.success && data.data.paid
                        // The result is set before the finish check, so after an unpaid reply a
                        // user who backs out returns RESULT_OK with the flag false.
                        setResult(Activity.RESULT_OK, Intent().putExtra("orderPaymentResultFlag", paid))
                        if (paid) {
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

    companion object {
        /**
         * 有 launcher 时通过它启动以接收支付结果，否则直接启动
         */
        fun skipToWaitToPaymentOrderPage(launcher: ActivityResultLauncher<Intent>?, context: Context?, orderType: Int, order: OrderBean) {
            val intent = Intent(context, WaitToPaymentOrderActivity::class.java)
            intent.putExtra("orderType", orderType)
            intent.putExtra("orderData", order)
            // With a launcher the result reaches the caller's callback; a plain startActivity
            // delivers no result, and a null context starts nothing.
            if (launcher != null) {
                launcher.launch(intent)
            } else {
                context?.startActivity(intent)
            }
        }
    }
}
