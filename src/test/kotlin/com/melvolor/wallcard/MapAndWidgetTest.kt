/*
 * Robolectric tests for KnowledgeMapActivity's grid of category headers and point dots, and for
 * the StudyWidgetProvider home-screen widget, both set up on the hebei subject. The map and the
 * widget both read mastered ids and the current card from KnowledgeRepo. A map dot opens a dialog
 * whose buttons toggle mastery or make that point current, while widget buttons send broadcasts
 * that queue wallpaper work, so the tests idle the looper and wait for that work before they read.
 * The last test lays the widget out at the minimum size declared in its provider XML and checks
 * that the point text is not cut through a line.
 */
package com.melvolor.wallcard

import android.appwidget.AppWidgetManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.util.Xml
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class MapAndWidgetTest : AppTest() {
    @Before
    fun hebei() {
        storeLicence()
        SubjectManager.select(app, "hebei")
    }

    /**
     * Assumes every child, header or dot, is a TextView.
     */
    private fun RecyclerView.texts() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
    private fun RecyclerView.dot(id: Int) = (0 until childCount).map { getChildAt(it) as TextView }
        .first { it.contentDescription?.startsWith("知识点$id，") == true }

    @Test
    fun mapListsCategoriesAndDotsAndActsOnAPoint() {
        KnowledgeRepo.load(app)
        // Marks point 2 as mastered before the map opens, so one of the five dots starts lit.
        KnowledgeRepo.setMastered(app, 2, true)
        val map = start(KnowledgeMapActivity::class.java)
        val list = map.findViewById<RecyclerView>(R.id.knowledgeMapList)
        // RecyclerView creates its children only when it is laid out; at 1080×2400 every header
        // and dot fits, so childCount covers all seven items.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        assertEquals(listOf("马克思主义基本原理 · 唯物论", "1", "2", "3", "毛泽东思想概论 · 毛泽东思想", "4", "5"), list.texts())
        // One of five points is mastered, which gives 20%.
        assertEquals("已点亮 1 / 5  ·  完成 20%", map.text(R.id.mapProgress))
        assertEquals("知识点2，已经掌握", list.dot(2).contentDescription)
        // Mastered and pending dots differ in fill colour.
        assertEquals(android.content.res.ColorStateList.valueOf(0xFF20B87A.toInt()), (list.dot(2).background as GradientDrawable).color)
        assertEquals(android.content.res.ColorStateList.valueOf(0xFFE75862.toInt()), (list.dot(1).background as GradientDrawable).color)
        // Headers span the eight columns, so each category starts a row.
        assertEquals(0, list.getChildAt(4).left)

        // The positive button on pending dot 3 masters it, giving {2, 3} and 2 / 5 = 40%; the same
        // button on mastered dot 2 then unmasters it.
        list.dot(3).performClick()
        assertEquals("🔴 待掌握", dialogTitle())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(setOf(2, 3), KnowledgeRepo.masteredIds(app))
        assertEquals("已点亮 2 / 5  ·  完成 40%", map.text(R.id.mapProgress))

        list.dot(2).performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(setOf(3), KnowledgeRepo.masteredIds(app))

        list.dot(4).performClick()
        // The neutral button makes the tapped point the current card.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(4, KnowledgeRepo.currentPoint(app)!!.id)
    }

    /**
     * The view Robolectric inflated from the RemoteViews the provider last sent for this widget
     * id.
     */
    private fun widgetView(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps a widget button: its PendingIntent is sent as a broadcast to StudyWidgetProvider. */
    private fun tapWidget(widget: Int, button: Int) {
        widgetView(widget).findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun widgetShowsThePointAndItsButtonsChangeTheCard() {
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StudyWidgetProvider::class.java, R.layout.widget_study)
        // Before any card has been chosen, the widget shows a prompt and counts all five points as
        // pending.
        assertEquals("点击“下一条”开始背诵", widgetView(widget).text(R.id.widgetContent))
        assertEquals("已掌握 0 · 待背 5", widgetView(widget).text(R.id.widgetProgress))

        tapWidget(widget, R.id.widgetNext)
        waitForWallpaperWork()
        assertEquals(1, KnowledgeRepo.currentPoint(app)!!.id)
        assertEquals(KnowledgeRepo.currentPoint(app)!!.studyText(), widgetView(widget).text(R.id.widgetContent))

        // Mastered records card 1 and advances to card 2 in the same step.
        tapWidget(widget, R.id.widgetMastered)
        waitForWallpaperWork()
        assertEquals(setOf(1), KnowledgeRepo.masteredIds(app))
        assertEquals(2, KnowledgeRepo.currentPoint(app)!!.id)
        assertEquals("已掌握 1 · 待背 4", widgetView(widget).text(R.id.widgetProgress))

        tapWidget(widget, R.id.widgetPrevious)
        waitForWallpaperWork()
        // Previous from card 2 lands on card 5, not on the mastered card 1.
        assertEquals(5, KnowledgeRepo.currentPoint(app)!!.id)
        assertEquals(KnowledgeRepo.currentPoint(app)!!.studyText(), widgetView(widget).text(R.id.widgetContent))

        // Without a licence the buttons only redraw.
        ActivationManager.clear(app)
        tapWidget(widget, R.id.widgetNext)
        waitForWallpaperWork()
        assertEquals(5, KnowledgeRepo.currentPoint(app)!!.id)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun widgetTextEndsOnAWholeLineAtItsDeclaredMinimumSize() {
        KnowledgeRepo.setCurrentCard(app, 2)
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StudyWidgetProvider::class.java, R.layout.widget_study)
        // Moves the XML parser forward to the appwidget-provider element so that its attributes
        // can be read.
        val info = app.resources.getXml(R.xml.study_widget_info).apply { while (name != "appwidget-provider") next() }
        // Index 0 is minWidth and index 1 is minHeight; each falls back to 0 pixels when absent.
        val minimum = app.resources.obtainAttributes(Xml.asAttributeSet(info), intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        val view = widgetView(widget)
        view.measure(View.MeasureSpec.makeMeasureSpec(minimum.getDimensionPixelSize(0, 0), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(minimum.getDimensionPixelSize(1, 0), View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val content = view.findViewById<TextView>(R.id.widgetContent)
        // Takes the line that holds the last visible pixel row; that line must end inside the
        // view, or half of it would show.
        val lastShown = content.layout.getLineForVertical(content.height - 1)
        assertTrue(content.layout.getLineBottom(lastShown) <= content.height)
    }
}
