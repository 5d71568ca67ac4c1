/*
 * Receives the user after a login succeeds, when registered with LoginSingleton.
 */
package com.miviro.kangfuw.view.helper;

import com.miviro.kangfuw.network.entity.UserBean;

/**
 * 登录成功回调
 */
public interface ILoginCallback {
    void onLoginSuccess(UserBean user);
}
