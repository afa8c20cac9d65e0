/*
 * Runs on the IO dispatcher and chooses a card: the next one from KnowledgeRepo.nextIndex, or the
 * current one when "advance" is false. When the display mode uses the wallpaper, it draws the card
 * onto a fixed 1080×2400 bitmap and sets it as the home-screen wallpaper. It then records the
 * card, refreshes the widgets and, in popup mode, broadcasts a sync intent. Only requests with
 * "auto" set enqueue the next automatic run. Any exception makes WorkManager retry.
 */
package com.melvolor.wallcard.service

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melvolor.wallcard.DisplayModeManager
import com.melvolor.wallcard.KnowledgePoint
import com.melvolor.wallcard.KnowledgeRepo
import com.melvolor.wallcard.OriginalWallpaperManager
import com.melvolor.wallcard.StudyWidgetProvider
import com.melvolor.wallcard.WallpaperScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 壁纸后台更新工作器
 *
 * 推进到下一张卡片或仅重绘当前卡片；按显示模式将卡片渲染为壁纸、
 * 刷新小部件并通知弹窗同步。自动任务完成后排队下一次自动更新。
 */
class WallpaperWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val ctx = applicationContext
            val cards = KnowledgeRepo.load(ctx)
            // A missing "advance" key counts as true, so the worker advances by default.
            val advance = inputData.getBoolean("advance", true)
            // advance=true：推进到下一张卡片；
            // advance=false：仅重绘当前卡片，不推进。
            val card = if (advance) {
                val idx = KnowledgeRepo.nextIndex(ctx)
                // A negative index means no card is left, and the run takes the same path as a
                // null current card.
                if (idx >= 0) cards[idx] else null
            } else {
                KnowledgeRepo.currentPoint(ctx)
            }

            // This path returns before enqueueNextAuto, so an auto chain stops here until it is
            // rescheduled.
            if (card == null) {
                Log.i(TAG, "All knowledge points are mastered; no wallpaper update needed")
                StudyWidgetProvider.updateAll(ctx)
                return@withContext Result.success()
            }

            Log.d(TAG, "Displaying knowledge #${card.id}: ${card.content.take(30)}...")

            if (DisplayModeManager.usesWallpaper(ctx)) {
                // Runs before setBitmap, so the backup step sees the wallpaper as it was before
                // this run.
                OriginalWallpaperManager.backupIfNeeded(ctx)
                val bitmap = renderWallpaper(ctx, card, KnowledgeRepo.total(ctx))
                val wallpaperManager = WallpaperManager.getInstance(ctx)
                // The null crop hint uses the whole bitmap, and FLAG_SYSTEM sets only the
                // home-screen wallpaper, not the lock screen.
                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                bitmap.recycle()
            }

            // 记录当前展示的卡片。
            KnowledgeRepo.setCurrentCard(ctx, card.id)
            StudyWidgetProvider.updateAll(ctx)
            // 通知弹窗同步当前卡片。
            if (DisplayModeManager.usesPopup(ctx)) {
                ctx.sendBroadcast(
                    Intent("com.melvolor.wallcard.action.SYNC_CURRENT")
                        .setPackage(ctx.packageName)
                )
            }

            Log.i(TAG, "Knowledge card set to ${card.id}/${KnowledgeRepo.total(ctx)}; mode=${DisplayModeManager.current(ctx)}")

            // 仅自动任务在本次处理完成后排队下一次自动更新。
            if (inputData.getBoolean("auto", false)) {
                WallpaperScheduler.enqueueNextAuto(ctx)
            }
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set wallpaper", e)
            // The retry runs doWork again with the same input data; the auto chain continues only
            // after a run gets as far as enqueueNextAuto.
            Result.retry()
        }
    }

    /** 将知识点渲染为壁纸 Bitmap。 */
    private fun renderWallpaper(ctx: Context, card: KnowledgePoint, total: Int): Bitmap {
        // ─── 1. 加载背景图并缩放绘制到目标画布 ───
        val bgBitmap = ctx.assets.open("wallpaper_background.png").use {
            BitmapFactory.decodeStream(it)
        }
        // The canvas size is fixed, and the background is stretched to fill it whatever its aspect
        // ratio.
        val targetW = 1080
        val targetH = 2400
        val finalBg = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(finalBg)
        // A null source rect draws the whole background, scaled into the destination rect.
        canvas.drawBitmap(bgBitmap, null, RectF(0f, 0f, targetW.toFloat(), targetH.toFloat()), null)
        bgBitmap.recycle()

        // ─── 2. 计算知识内容高度 ───
        val kpDivText = "知识点 ${card.id}  ·  ${card.overview()}"
        val textDivText = "具体知识：\n${card.detail_index}. ${card.content}"

        val kpPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(66, 132, 210)
            textSize = 32f
            isFakeBoldText = true
        }
        val kpLayout = buildTextLayout(kpDivText, kpPaint, 790, 4f)

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(40, 54, 78)
            isFakeBoldText = true
        }
        // 如果文本太长，逐步缩小字号（最小 18）
        val maxHeight = 760
        // The size starts at 42 and drops by 1 until the layout fits in 760 px or reaches 18; at
        // 18 the layout is kept even if it is still taller.
        var textSize = 42f
        var textLayout: StaticLayout
        while (true) {
            textPaint.textSize = textSize
            textLayout = buildTextLayout(textDivText, textPaint, 790, 5f)
            if (textLayout.height <= maxHeight || textSize <= 18f) break
            textSize -= 1f
        }

        // Adds the 34 px gap also used at the cursor step, plus fixed padding. For example, a 40
        // px header and 760 px body give 40+54+34+760+92 = 980, so the card top is 1600−980 = 620.
        val totalContentHeight = kpLayout.height + 54 + 34 + textLayout.height + 92

        // ─── 3. 卡片底边固定在 y=1600，向上动态增高，顶边不小于 300 ───
        val baselineY = 1600f
        // Content taller than 1300 px would push the top above 300, so the top is clamped there:
        // 1400 gives 200, which becomes 300.
        val y0 = (baselineY - totalContentHeight).coerceAtLeast(300f)
        val cardRect = RectF(64f, y0, 1016f, baselineY)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(238, 250, 252, 255)
        }
        canvas.drawRoundRect(cardRect, 44f, 44f, cardPaint)

        // 左侧竖线
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(216, 118, 188)
        }
        // The bar starts 48 px below the card top and ends at a fixed 1520, above the footer line.
        canvas.drawRoundRect(RectF(105f, y0 + 48f, 117f, 1520f), 6f, 6f, linePaint)

        // ─── 4. 绘制文本层 ───
        val textLeft = 152f
        // Text starts at the same 48 px offset as the accent bar.
        var textCursorY = y0 + 48f

        drawLayout(canvas, kpLayout, textLeft, textCursorY)
        textCursorY += kpLayout.height + 34

        drawLayout(canvas, textLayout, textLeft, textCursorY)

        // ─── 5. 页码 + 教材页数，固定在底部 ───
        val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(102, 118, 143)
            textSize = 27f
        }
        // A null source_page leaves the footer as just "id/total".
        val sourceLabel = card.source_page?.let { " · 教材第${it}页" }.orEmpty()
        // The footer sits at a fixed 1535, between the bar's end at 1520 and the card bottom at
        // 1600.
        drawText(canvas, "${card.id}/$total$sourceLabel", footerPaint, textLeft, 1535f, 790)

        return finalBg
    }

    /**
     * 构建 StaticLayout，统一文本布局风格（移除默认附加边距）
     */
    private fun buildTextLayout(text: String, paint: TextPaint, width: Int, lineSpacing: Float): StaticLayout {
        // The line spacing is added in pixels with a multiplier of 1, and includePad false leaves
        // out the extra top and bottom padding, so the measured heights match what is drawn.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(lineSpacing, 1f)
            .build()
    }

    /**
     * The layout always draws at its own origin, so the canvas is translated for it and restored
     * afterwards; this keeps the offset from carrying over into later draws.
     */
    private fun drawLayout(canvas: Canvas, layout: StaticLayout, left: Float, top: Float) {
        canvas.save()
        canvas.translate(left, top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawText(canvas: Canvas, text: String, paint: TextPaint, left: Float, top: Float, width: Int) {
        drawLayout(canvas, buildTextLayout(text, paint, width, 8f), left, top)
    }

    companion object {
        private const val TAG = "WallpaperWorker"
    }
}
