package com.beltara.app

/** 桌面快捷方式 / 小组件入口 → 待跳转的路由，AppRoot 首次组合时取走一次。 */
object ShortcutRouter {

    @Volatile private var pending: String? = null

    fun handle(action: String?) {
        pending = when (action) {
            "com.beltara.app.action.SHORTCUT_SLEEP" -> "sleep-checkin"
            "com.beltara.app.action.SHORTCUT_FOCUS" -> "focus"
            "com.beltara.app.action.SHORTCUT_RADIO" -> "radio"
            "com.beltara.app.action.SHORTCUT_NAP" -> "nap"
            "com.beltara.app.action.SHORTCUT_STORY" -> "category/story/故事"
            else -> null
        }
    }

    fun consume(): String? = pending.also { pending = null }
}
