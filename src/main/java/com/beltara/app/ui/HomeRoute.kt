package com.beltara.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import java.net.URLEncoder

/**
 * Home 路由组合：把所有子页面的 onX lambda 集中在这里组装成 [MainScreen] 的
 * 长签名参数。
 */
internal class HomeRoute(private val navController: NavHostController) {

    /**
     * Home 路由：把 21 个跳转 lambda 集中在这里，把 MainScreen 的长签名
     * 与 NavHostController 之间的胶水代码收口。
     */
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Every lambda pushes a new entry without popping Home, so back from any target returns
        // here. Each route string must match a registered pattern exactly, or navigate throws.
        // Topic and category title are encoded, so "/" or "?" in them stays inside one path segment
        // instead of splitting the route: topic "a b/c" becomes "a+b%2Fc" (TopicScreen decodes it
        // again), title "a b/c" becomes "a%20b%2Fc" (Navigation's decoding gives the title back).
        MainScreen(
            onLoginClick = { navController.navigate("login") },
            onPlayerClick = { navController.navigate("player") },
            onCategoryClick = { key, title ->
                navController.navigate("category/$key/${Uri.encode(title)}")
            },
            onSearchClick = { navController.navigate("search") },
            onCollectionClick = { key ->
                navController.navigate("collection/$key")
            },
            onCourseClick = { courseId ->
                navController.navigate("course/$courseId")
            },
            onSleepCheckinClick = { navController.navigate("sleep-checkin") },
            onFocusClick = { navController.navigate("focus") },
            onBreatheClick = { navController.navigate("breathe") },
            onRoutineClick = { navController.navigate("routine") },
            onRadioClick = { navController.navigate("radio") },
            onWakeClick = { navController.navigate("wake") },
            onNapClick = { navController.navigate("nap") },
            onListeningClick = { navController.navigate("listening") },
            onFeedbackClick = { navController.navigate("feedback") },
            onTopicClick = { topic ->
                val encoded = URLEncoder.encode(topic, "utf-8")
                navController.navigate("topic/$encoded")
            },
            onOfflineClick = { navController.navigate("offline") },
            onHotlistClick = { navController.navigate("hotlist") },
            onWallClick = { navController.navigate("wall") },
            onUserProfileClick = { userId ->
                navController.navigate("userprofile/$userId")
            },
            onEditProfileClick = { navController.navigate("editprofile") }
        )
    }
}
