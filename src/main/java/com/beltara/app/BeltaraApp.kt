package com.beltara.app

import android.app.Application
import com.beltara.app.di.AppContainer

/** 应用入口：持有全局依赖容器。 */
open class BeltaraApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
