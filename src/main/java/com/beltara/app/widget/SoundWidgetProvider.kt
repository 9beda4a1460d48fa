/*
 * Drives a home-screen widget that shows the current track and play state. Its play button toggles
 * playback without opening the activity, while the main area and three shortcut buttons open
 * MainActivity. pushUpdate reads the player state, rebuilds the full RemoteViews and pushes them
 * to every instance; onUpdate simply delegates to it. Tapping the play button sends ACTION_TOGGLE
 * back to this provider, and onReceive then toggles the player.
 */
package com.beltara.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.beltara.app.BeltaraApp
import com.beltara.app.MainActivity
import com.beltara.app.R

/**
 * 桌面 Widget。
 * 主区域"轻轻一按，进入声音的梦"→ 打开 App；播放键可不开 App 直控；快捷入口深链打开 App。
 */
class SoundWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        pushUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call keeps standard widget broadcasts, such as update requests, routed to
        // onUpdate.
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) {
            // The cast requires the application object to be BeltaraApp, or it throws.
            val app = context.applicationContext as BeltaraApp
            app.container.playerConnection.togglePlayPause()
        }
    }

    companion object {
        const val ACTION_TOGGLE = "com.beltara.app.widget.TOGGLE"

        fun pushUpdate(context: Context) {
            // Any failure, including a failed cast, is swallowed, so the widget keeps its previous
            // appearance.
            runCatching {
                val app = context.applicationContext as BeltaraApp
                val state = app.container.playerConnection.state.value
                val mgr = AppWidgetManager.getInstance(context)
                val views = RemoteViews(context.packageName, R.layout.widget_sound)

                val playing = state.isPlaying
                // The title falls back to a fixed label when no track is loaded.
                views.setTextViewText(R.id.widget_title, state.currentTrack?.title ?: "声梦")
                views.setTextViewText(
                    R.id.widget_subtitle,
                    when {
                        // There are three subtitle cases: a track that is playing shows its
                        // category name, a track that is paused shows a resume hint, and no track
                        // shows the default tagline.
                        state.currentTrack != null && playing ->
                            "正在播放 · ${state.currentTrack?.categoryName ?: "声梦"}"
                        state.currentTrack != null -> "已暂停 · 轻触继续"
                        else -> "轻轻一按，进入声音的梦"
                    },
                )
                // The icon shows pause while playing and play otherwise, so it reflects the action
                // a tap will take.
                views.setImageViewResource(
                    R.id.widget_play,
                    if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
                )

                // 播放键：不开 App，直接切换播放/暂停
                views.setOnClickPendingIntent(
                    R.id.widget_play,
                    broadcast(context, ACTION_TOGGLE, requestCode = 10),
                )
                // 主区域：打开 App
                views.setOnClickPendingIntent(R.id.widget_root, openApp(context, requestCode = 11, action = null))
                // 三个快捷入口：深链打开 App
                views.setOnClickPendingIntent(R.id.widget_btn_sleep, openApp(context, 12, "com.beltara.app.action.SHORTCUT_SLEEP"))
                // Each shortcut uses its own request code and action, so the three PendingIntents
                // stay distinct.
                views.setOnClickPendingIntent(R.id.widget_btn_focus, openApp(context, 13, "com.beltara.app.action.SHORTCUT_FOCUS"))
                views.setOnClickPendingIntent(R.id.widget_btn_radio, openApp(context, 14, "com.beltara.app.action.SHORTCUT_RADIO"))

                // Updates every instance of this provider at once, regardless of the appWidgetIds
                // passed to onUpdate.
                mgr.updateAppWidget(ComponentName(context, SoundWidgetProvider::class.java), views)
            }
        }

        /**
         * The explicit component means the broadcast reaches only this provider's onReceive.
         * FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of creating
         * another.
         */
        private fun broadcast(context: Context, action: String, requestCode: Int): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(context, SoundWidgetProvider::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        private fun openApp(context: Context, requestCode: Int, action: String?): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // A null action falls back to ACTION_MAIN, a plain launch. Otherwise the shortcut
                // action is passed to MainActivity in the intent.
                this.action = action ?: Intent.ACTION_MAIN
                // The activity is started from outside any existing activity, which requires
                // NEW_TASK for a PendingIntent.getActivity launch.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
