/*
 * Asks the server to create an order from the given fields, with threading applied through
 * schedulersTransform. The listener hears about it only when the response reports success.
 * Otherwise a toast shows either the response's message or the request error's message.
 */
package com.miviro.kangfuw.view.helper;

import android.widget.Toast;

import com.miviro.kangfuw.App;
import com.miviro.kangfuw.network.NetworkRequestUtils;
import com.miviro.kangfuw.network.api.APIService;
import com.miviro.kangfuw.network.base.BaseObserver;
import com.miviro.kangfuw.network.entity.OrderBean;
import com.miviro.kangfuw.network.entity.base.BaseBean;
import com.miviro.kangfuw.network.exception.HandleHttpException;

/**
 * 生成订单
 */
public class OrderHelper {

    public interface IOrderListener {
        void onGenerateOrderSuccess(OrderBean order);
    }

    public void generateOrder(String title, String orderId, String goodsId, String goodsName, int payType,
                              String payYuan, IOrderListener listener) {
        NetworkRequestUtils.getInstance()
                .getService(APIService.class)
                .createOrder(title, orderId, goodsId, goodsName, payType, payYuan)
                .compose(NetworkRequestUtils.getInstance().schedulersTransform(new BaseObserver<BaseBean<OrderBean>>() {
                    @Override
                    public void onSuccess(BaseBean<OrderBean> data) {
                        // A false success flag means the server answered but refused. Its message
                        // is shown, and the listener is not called.
                        if (data.getSuccess()) {
                            listener.onGenerateOrderSuccess(data.getData());
                        } else {
                            toast(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(HandleHttpException.ResponseException e) {
                        toast(e.msg);
                    }
                }));
    }

    private static void toast(String msg) {
        // Uses the application context, so the toast does not depend on any activity still being
        // alive.
        Toast.makeText(App.Companion.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
