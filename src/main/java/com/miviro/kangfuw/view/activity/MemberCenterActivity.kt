/*
 * Shows the membership plans returned by the common-data endpoint, lets the user pick one, and
 * turns the pick into an order. initData starts the fetch and wires the confirm button.
 * setVipOptions then rebuilds one card per plan and preselects the third. Each card click rewrites
 * the three default fields and repaints every card so that only the chosen plan is highlighted.
 * generateOrder reads those same fields, so the order always reflects the last card the user
 * touched. Users who are not logged in get a dialog leading to LoginActivity instead.
 */
package com.miviro.kangfuw.view.activity

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.ActivityMemberCenterBinding
import com.miviro.kangfuw.network.CommonNetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.CommonBean
import com.miviro.kangfuw.network.entity.OrderBean
import com.miviro.kangfuw.network.entity.VipBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.ResourceUtils
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.base.BaseActivity
import com.miviro.kangfuw.view.helper.LoginSingleton
import com.miviro.kangfuw.view.helper.OrderHelper
import top.androidman.SuperConstraintLayout

class MemberCenterActivity : BaseActivity<ActivityMemberCenterBinding>() {

    /**
     * Assigned only in setVipOptions, so it stays empty until the option list has arrived.
     */
    private var defaultOptionId: String = ""
    /**
     * Assigned together with defaultOptionId, in setVipOptions and in each card's click handler,
     * so the three fields always describe the same plan.
     */
    private var defaultVipMonth: Int = 0
    private var defaultPrice: String = ""

    override fun setLayoutViewBinding(): ActivityMemberCenterBinding {
        return ActivityMemberCenterBinding.inflate(LayoutInflater.from(this))
    }

    /**
     * The plan request is started before the button listener is attached. The button label only
     * changes when the stored preferences mark the user as VIP.
     */
    override fun initData() {
        initTitleBar("会员中心", true, false)
        getVipItemOptions()
        if (PreferenceUtils.getInstance().isVip) {
            binding.btnSureMemberCenter.text = "立即续费"
        }
        binding.btnSureMemberCenter.setOnClickListener {
            // Login is checked on every click rather than once at setup, so a user who logs in
            // through the dialog and comes back can order without reopening this page.
            if (LoginSingleton.getInstance().isLogin) {
                generateOrder()
            } else {
                showNoLoginDialog()
            }
        }
    }

    /**
     * 生成订单
     */
    private fun generateOrder() {
        val helper = OrderHelper()
        // For example, if the selected plan has 12 months, the title is
        // ConstantUtils.TITLE_ORDER_PREFIX followed by "12个月".
        val title = ConstantUtils.TITLE_ORDER_PREFIX + defaultVipMonth + "个月"
        val orderId = ""
        val vipId = defaultOptionId
        val vipName = defaultVipMonth.toString() + "个月"
        val payType = 2
        val payYuan = defaultPrice
        helper.generateOrder(
            title,
            orderId,
            vipId,
            vipName,
            payType,
            payYuan,
            object : OrderHelper.IOrderListener {
                override fun onGenerateOrderSuccess(order: OrderBean?) {
                    // The order page opens only when the helper returns a non-null order; a null
                    // order leaves the user on this page with no message.
                    order?.let {
                        WaitToPaymentOrderActivity.skipToWaitToPaymentOrderPage(
                            null,
                            this@MemberCenterActivity,
                            2,
                            order
                        )
                    }
                }
            })
    }

    /**
     * Parses the JSON into an OrderBean with Gson, then starts WaitToPaymentOrderActivity with
     * that bean under "orderData" and orderType 1.
     */
    private fun skipToWaitToPaymentOrderPage(orderJsonString: String) {
        val intent = Intent(this, WaitToPaymentOrderActivity::class.java)
        intent.putExtra("orderType", 1)
        val orderData = Gson().fromJson(orderJsonString, OrderBean::class.java)
        intent.putExtra("orderData", orderData)
        startActivity(intent)
    }

    /**
     * 获取VIP选项
     */
    private fun getVipItemOptions() {
        // Sends the app key and the configured request version. The reply reaches the BaseObserver
        // below through schedulersTransform.
        CommonNetworkRequestUtils.getInstance()
            .getService(APIService::class.java)
            .getCommonData(
                "kangfuw",
                CommonNetworkRequestUtils.getInstance().networkRequestInfo.version
            )
            .compose(
                CommonNetworkRequestUtils.getInstance()
                    .schedulersTransform(object : BaseObserver<BaseBean<CommonBean>>() {
                        override fun onSuccess(data: BaseBean<CommonBean>?) {
                            data?.let {
                                // A reply whose success flag is false is ignored, so any cards and
                                // defaults already shown stay as they were.
                                if (data.success) {
                                    setVipOptions(data.data.vips)
                                }
                            }
                        }

                        override fun onFail(e: HandleHttpException.ResponseException) {
                            // Network or server failures only show the error message; no plan
                            // cards are built.
                            toast(e.msg)
                        }
                    })
            )
    }

    /**
     * 添加VIP数据
     */
    private fun setVipOptions(vips: List<VipBean>) {
        // Clears old cards first, so a repeated fetch rebuilds the list instead of appending
        // duplicates.
        binding.llMemberCenterContainer.removeAllViews()
        // The plan at index 2 (the third entry) is the preselected one. With plans of 1, 3, 6 and
        // 12 months, the 6-month plan starts highlighted and is what an immediate confirm orders.
        defaultOptionId = vips[2].vipId
        defaultPrice = vips[2].vipPrice
        defaultVipMonth = vips[2].vipMonth
        for (vipBean in vips) {
            val superLayout = layoutInflater.inflate(
                R.layout.item_member_center,
                binding.llMemberCenterContainer,
                false
            ) as SuperConstraintLayout
            val superLayoutTvTime =
                superLayout.findViewById<TextView>(R.id.tvItemMemberCenterVipTime)
            val superLayoutTvPrice =
                superLayout.findViewById<TextView>(R.id.tvItemMemberCenterVipPrice)
            superLayoutTvTime.text = vipBean.vipMonth.toString() + "个月"
            superLayoutTvPrice.text = "￥" + vipBean.vipPrice
            // The tag holds the plan id. The click handler compares it against the clicked plan to
            // decide which cards to reset.
            superLayout.tag = vipBean.vipId
            binding.llMemberCenterContainer.addView(superLayout)
            // Highlights only the preselected card at build time; every other card keeps its
            // layout's default colors.
            if (TextUtils.equals(defaultOptionId, vipBean.vipId)) {
                superLayout.normalColor = ResourceUtils.getColor(R.color.color_FE3E4F)
                superLayoutTvTime.setTextColor(ResourceUtils.getColor(R.color.white))
                superLayoutTvPrice.setTextColor(ResourceUtils.getColor(R.color.white))
            }
            // Highlights this card and stores its plan. It then walks every child of the container
            // and resets to white/grey each card whose tag differs from this plan's id. If two
            // plans shared an id, both cards would stay highlighted.
            superLayout.setOnClickListener {
                superLayout.normalColor = ResourceUtils.getColor(R.color.color_FE3E4F)
                superLayoutTvTime.setTextColor(ResourceUtils.getColor(R.color.white))
                superLayoutTvPrice.setTextColor(ResourceUtils.getColor(R.color.white))
                defaultOptionId = vipBean.vipId
                defaultPrice = vipBean.vipPrice
                defaultVipMonth = vipBean.vipMonth
                for (i in 0 until binding.llMemberCenterContainer.childCount) {
                    val otherLayout =
                        binding.llMemberCenterContainer.getChildAt(i) as SuperConstraintLayout
                    // vipId is a String, so the tag, which holds that id, can be cast to
                    // CharSequence for TextUtils.equals.
                    if (!TextUtils.equals(otherLayout.tag as CharSequence?, vipBean.vipId)) {
                        otherLayout.normalColor = ResourceUtils.getColor(R.color.white)
                        val otherLayoutTvTime =
                            otherLayout.findViewById<TextView>(R.id.tvItemMemberCenterVipTime)
                        val otherLayoutTvPrice =
                            otherLayout.findViewById<TextView>(R.id.tvItemMemberCenterVipPrice)
                        otherLayoutTvTime.setTextColor(ResourceUtils.getColor(R.color.color_333333))
                        otherLayoutTvPrice.setTextColor(ResourceUtils.getColor(R.color.color_333333))
                    }
                }
            }
        }
    }

    /**
     * 显示未登录弹窗
     */
    private fun showNoLoginDialog() {
        // Cancel only dismisses the dialog. The login button opens LoginActivity without finishing
        // this page, so going back returns here.
        AlertDialog.Builder(this)
            .setTitle("您未登录，前往【登录】页面进行登录")
            .setMessage("")
            .setNegativeButton("取消") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setPositiveButton("登录/注册") { _, _ ->
                startActivity(Intent(this@MemberCenterActivity, LoginActivity::class.java))
            }
            .create()
            .show()
    }

    /**
     * Back from the title bar runs the base handling and then closes this screen.
     */
    override fun onBack() {
        super.onBack()
        finish()
    }
}
