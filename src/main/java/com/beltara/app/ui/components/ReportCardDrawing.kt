/*
 * Renders a report card into a fixed 1080×1500 bitmap and opens the system share sheet with it.
 * drawReportCard paints top to bottom with one shared Paint whose shader, color, size and
 * alignment carry over between steps, so each section resets what it changes. A running y offset
 * places each section in turn. shareReportCard draws on the IO dispatcher, saves a PNG and shares
 * it by FileProvider URI.
 */
package com.beltara.app.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns text unchanged if it fits; otherwise drops trailing characters until text plus "…" fits,
 * so if no character fits the result is "…" alone.
 */
private fun ellipsize(text: String, paint: Paint, maxW: Float): String {
    if (paint.measureText(text) <= maxW) return text
    var t = text
    while (t.isNotEmpty() && paint.measureText("$t…") > maxW) t = t.dropLast(1)
    return "$t…"
}

/** 离屏绘制报告分享卡 */
fun drawReportCard(card: ReportShareCard): Bitmap {
    val W = 1080; val H = 1500
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint()

    // 背景渐变
    p.shader = LinearGradient(0f, 0f, W * .35f, H.toFloat(),
        Color.parseColor("#171336"), Color.parseColor("#3A2B5E"), Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p)

    // 星点
    p.shader = null
    p.color = Color.WHITE; p.style = Paint.Style.FILL
    // Star positions, radii and alphas depend only on i, so every render draws the same 60 stars
    // in the top 55% of the card.
    repeat(60) { i ->
        val sx = ((i * 7691 + 1237) % 1000) / 1000f * W
        val sy = ((i * 4363 + 977) % 1000) / 1000f * (H * .55f)
        val r = 1.6f + (i * 31 % 22) / 10f + (sin(i * 1.7) * .5).toFloat()
        p.alpha = 110 + (i * 53 % 110)
        c.drawCircle(sx, sy, r.coerceAtLeast(1f), p)
    }
    p.alpha = 255

    // 月亮
    p.shader = null
    p.isAntiAlias = true
    p.color = Color.parseColor("#E8C476")
    c.drawCircle(W - 170f, 200f, 64f, p)
    p.color = Color.parseColor("#1D1740")
    c.drawCircle(W - 140f, 176f, 56f, p)

    // 标题
    var y = 356f
    p.color = Color.parseColor("#E8C476"); p.textSize = 40f; p.typeface = Typeface.DEFAULT_BOLD
    c.drawText(card.title, 84f, y, p)
    y += 58f
    p.color = Color.parseColor("#80FFFFFF"); p.textSize = 34f; p.typeface = Typeface.DEFAULT
    c.drawText(card.period, 84f, y, p)

    // 突出判词
    y += 114f
    p.color = Color.WHITE; p.textSize = 56f; p.typeface = Typeface.DEFAULT_BOLD
    c.drawText(ellipsize(card.caption, p, W - 168f), 84f, y, p)
    // Starting from 356, the period sits at 414 and the caption at 528; the chart starts at 720,
    // with its baseline at 1080 and labels at 1144.
    y += 192f

    // 柱状图：每根柱子各自 top→bottom 渐变
    val areaH = 360f
    // Bars share the width inside 84-pixel margins with 26-pixel gaps; seven bars give (1080 − 168
    // − 156) / 7 = 108 pixels each.
    val barW = (W - 84f * 2 - (card.bars.size - 1) * 26f) / card.bars.size
    // 基线
    p.isAntiAlias = false
    p.shader = null; p.color = Color.parseColor("#26FFFFFF"); p.strokeWidth = 3f
    c.drawLine(84f, y + areaH, W - 84f, y + areaH, p)
    p.isAntiAlias = true
    card.bars.forEachIndexed { i, b ->
        val left = 84f + i * (barW + 26f)
        // Fraction is clamped to 0..1 and drawn height is at least 14, so an empty bar still shows
        // a stub; 0.5 gives 180 pixels.
        val h = areaH * b.fraction.coerceIn(0f, 1f)
        val rec = RectF(left, y + areaH - h.coerceAtLeast(14f), left + barW, y + areaH)
        // Clears the previous bar's gradient before choosing a new gradient or the flat
        // translucent fill for empty bars.
        p.shader = null
        if (b.fraction > 0f) {
            p.color = Color.BLACK
            p.shader = LinearGradient(0f, rec.top, 0f, rec.bottom,
                if (b.highlight) Color.parseColor("#E8C476") else Color.parseColor("#9F7AEA"),
                if (b.highlight) Color.parseColor("#D98A3D") else Color.parseColor("#7C5CFF"),
                Shader.TileMode.CLAMP)
        } else p.color = Color.parseColor("#1FFFFFFF")
        c.drawRoundRect(rec, 18f, 18f, p)
        if (b.emoji.isNotEmpty()) {
            p.shader = null; p.color = Color.BLACK; p.typeface = Typeface.DEFAULT
            p.textSize = 42f; p.textAlign = Paint.Align.CENTER
            c.drawText(b.emoji, left + barW / 2, rec.top - 18f, p)
        }
        // Cleared again so the label gets a flat color, not the bar gradient.
        p.shader = null
        p.color = if (b.highlight) Color.WHITE else Color.parseColor("#80FFFFFF")
        p.textSize = 36f; p.textAlign = Paint.Align.CENTER
        p.typeface = if (b.highlight) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        c.drawText(b.label, left + barW / 2, y + areaH + 64f, p)
    }
    // Restored because the footer reuses this paint at x = 84 and would otherwise be centered
    // there.
    p.textAlign = Paint.Align.LEFT; p.typeface = Typeface.DEFAULT

    // 统计胶囊
    val capY = y + areaH + 130f
    var cx = 84f
    val capPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1FFFFFFF") }
    val textP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 38f
    }
    // Capsules run left to right on one row: text width plus 28 pixels padding per side, next one
    // 24 pixels later.
    card.stats.forEach { (k, v) ->
        val text = "$k $v"
        val w = textP.measureText(text) + 56f
        val rec = RectF(cx, capY, cx + w, capY + 88f)
        c.drawRoundRect(rec, 44f, 44f, capPaint)
        c.drawText(text, cx + 28f, capY + 60f, textP)
        cx = rec.right + 24f
    }

    // 页脚品牌
    p.color = Color.parseColor("#B3FFFFFF"); p.textSize = 36f; p.typeface = Typeface.DEFAULT_BOLD
    c.drawText(card.brand, 84f, H - 130f, p)
    p.color = Color.parseColor("#80FFFFFF"); p.textSize = 32f; p.typeface = Typeface.DEFAULT
    c.drawText(card.site, 84f, H - 74f, p)
    return bmp
}

/** 渲染并调起系统分享面板（图片） */
suspend fun shareReportCard(context: Context, card: ReportShareCard) = withContext(Dispatchers.IO) {
    val bmp = drawReportCard(card)
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    val file = File(dir, "report_share.png")
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 95, it) }
    // The bitmap is recycled once written and must not be used afterwards.
    bmp.recycle()
    // Needs a FileProvider declared under packageName.fileprovider that exposes the cache share
    // folder.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets this start from a context that is not an Activity.
    context.startActivity(
        Intent.createChooser(intent, "分享报告").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
