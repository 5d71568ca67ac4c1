/*
 * Wraps one private SharedPreferences file with typed getters and setters for app state: first
 * start, login details, VIP status, chosen subject and type, and the server URL. The singleton is
 * built on first use from App's global context, so App.onCreate must have run first. Every setter
 * uses apply, which updates memory at once and writes to disk in the background.
 */
package com.miviro.kangfuw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.miviro.kangfuw.App;
import com.miviro.kangfuw.R;

/**
 * SharedPreferences 存储
 */
public class PreferenceUtils {
    private static final String NAME = "kangfuw";
    private static volatile PreferenceUtils instance;
    private final SharedPreferences sp;

    private PreferenceUtils(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field gives one instance even when several threads
     * make the first call at once.
     */
    public static PreferenceUtils getInstance() {
        if (instance == null) {
            synchronized (PreferenceUtils.class) {
                if (instance == null) {
                    instance = new PreferenceUtils(App.Companion.getContext());
                }
            }
        }
        return instance;
    }

    public boolean isFirstStartApp() {
        return sp.getBoolean("isFirstStartApp", true);
    }

    /**
     * An unset value reads as true, so every launch sees true until false is stored here.
     */
    public void setFirstStartApp(boolean first) {
        sp.edit().putBoolean("isFirstStartApp", first).apply();
    }

    /**
     * Stored as a string; reads "0" when unset.
     */
    public String getExecTime() {
        return sp.getString("execTime", "0");
    }

    public void setExecTime(String execTime) {
        sp.edit().putString("execTime", execTime).apply();
    }

    /**
     * 数字用户 id，本地数据库按它区分用户，游客为 0
     */
    public int getUserId() {
        return sp.getInt("userId", 0);
    }

    public void setUserId(int userId) {
        sp.edit().putInt("userId", userId).apply();
    }

    public String getCacheKeMuCode() {
        return sp.getString("cacheKeMuCode", "");
    }

    public void setCacheKeMuCode(String code) {
        sp.edit().putString("cacheKeMuCode", code).apply();
    }

    /**
     * A flag stored apart from the token and ids; each of them is set independently.
     */
    public boolean isLogin() {
        return sp.getBoolean("isLogin", false);
    }

    public void setLogin(boolean login) {
        sp.edit().putBoolean("isLogin", login).apply();
    }

    public boolean isVip() {
        return sp.getBoolean("isVip", false);
    }

    public void setVip(boolean vip) {
        sp.edit().putBoolean("isVip", vip).apply();
    }

    public String getVipDueDateStr() {
        return sp.getString("vipDueDateStr", "");
    }

    public void setVipDueDateStr(String date) {
        sp.edit().putString("vipDueDateStr", date).apply();
    }

    public String getLoginUserId() {
        return sp.getString("loginUserId", "");
    }

    public void setLoginUserId(String id) {
        sp.edit().putString("loginUserId", id).apply();
    }

    /**
     * Reads empty when unset; NetworkRequestUtils sends this value as the token header on every
     * request.
     */
    public String getLoginToken() {
        return sp.getString("loginToken", "");
    }

    public void setLoginToken(String token) {
        sp.edit().putString("loginToken", token).apply();
    }

    public String getUserName() {
        return sp.getString("userName", "");
    }

    public void setUserName(String name) {
        sp.edit().putString("userName", name).apply();
    }

    public String getDefaultTypeCode() {
        return sp.getString("defaultTypeCode", "");
    }

    public void setDefaultTypeCode(String code) {
        sp.edit().putString("defaultTypeCode", code).apply();
    }

    public String getDefaultTypeName() {
        return sp.getString("defaultTypeName", "");
    }

    public void setDefaultTypeName(String name) {
        sp.edit().putString("defaultTypeName", name).apply();
    }

    /**
     * 首页章节练习所属的题型分类
     */
    public int getDefaultTypeId() {
        return sp.getInt("defaultTypeId", 1);
    }

    /**
     * Falls back to getDefaultTypeId, which is 1 unless a default has been stored.
     */
    public int getTypeId() {
        return sp.getInt("typeId", getDefaultTypeId());
    }

    public void setTypeId(int typeId) {
        sp.edit().putInt("typeId", typeId).apply();
    }

    /**
     * 服务器地址，默认指向本机
     */
    public String getBaseUrl() {
        // Read on every getService call; a changed value makes NetworkRequestUtils rebuild its
        // Retrofit.
        return sp.getString("baseUrl", App.Companion.getContext().getString(R.string.base_url));
    }
}
