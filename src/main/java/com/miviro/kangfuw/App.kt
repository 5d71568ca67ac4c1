/*
 * Keeps the Application object as a global Context, set in onCreate; reading it before then
 * throws.
 */
package com.miviro.kangfuw

import android.app.Application
import android.content.Context

/**
 * 应用入口，为工具类提供全局 Context
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
