package com.beltara.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShortcutRouterTest {
    @Test fun eachShortcutActionGivesItsRouteOnce() {
        mapOf(
            "SLEEP" to "sleep-checkin",
            "FOCUS" to "focus",
            "RADIO" to "radio",
            "NAP" to "nap",
            "STORY" to "category/story/故事",
        ).forEach { (suffix, route) ->
            ShortcutRouter.handle("com.beltara.app.action.SHORTCUT_$suffix")
            assertEquals(route, ShortcutRouter.consume())
            assertNull(ShortcutRouter.consume())
        }
        ShortcutRouter.handle("android.intent.action.MAIN")
        assertNull(ShortcutRouter.consume())
    }
}
