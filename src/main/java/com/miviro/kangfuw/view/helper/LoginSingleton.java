/*
 * Keeps one process-wide login helper. Login state is read from preferences, and loginSuccess
 * writes the user's fields there before telling the single registered callback. Setting a callback
 * replaces any earlier one.
 */
package com.miviro.kangfuw.view.helper;

import com.miviro.kangfuw.network.entity.UserBean;
import com.miviro.kangfuw.utils.PreferenceUtils;

/**
 * 登录状态与登录成功通知
 */
public class LoginSingleton {
    private static final LoginSingleton instance = new LoginSingleton();
    private ILoginCallback loginCallback;

    public static LoginSingleton getInstance() {
        return instance;
    }

    public boolean isLogin() {
        return PreferenceUtils.getInstance().isLogin();
    }

    public void setLoginCallback(ILoginCallback callback) {
        loginCallback = callback;
    }

    public void destroy(ILoginCallback callback) {
        // Only the callback still registered is cleared. A page that registered earlier cannot
        // remove one set later by another page.
        if (loginCallback == callback) {
            loginCallback = null;
        }
    }

    /**
     * 保存登录信息并通知已注册的回调
     */
    public void loginSuccess(UserBean user) {
        PreferenceUtils preferences = PreferenceUtils.getInstance();
        preferences.setUserId(user.getUserId());
        preferences.setLoginUserId(user.getLoginUserId());
        preferences.setLoginToken(user.getToken());
        preferences.setUserName(user.getUserName());
        preferences.setVip(user.isVip());
        // A missing VIP due date is stored as an empty string rather than null.
        preferences.setVipDueDateStr(user.getVipDueDate() == null ? "" : user.getVipDueDate());
        // The login flag is set after every user field and before the callback, so the callback
        // sees complete preferences.
        preferences.setLogin(true);
        if (loginCallback != null) {
            loginCallback.onLoginSuccess(user);
        }
    }
}
