/*
 * Robolectric tests that drive MainActivity on a licensed device through its buttons, radio
 * buttons and chained list dialogs, then check its text views and the values the managers have
 * stored. Card changes made by update, next and mastered take effect only when the queued
 * wallpaper work finishes, so each test waits for that work before it reads the current card id.
 * Choosing a subject walks a series of list dialogs with choose(), and each pick opens the next
 * dialog. Steps within a test depend on the state the earlier steps stored, so their order
 * matters.
 */
package com.melvolor.wallcard

import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class MainScreenTest : AppTest() {
    /**
     * Stores a 30-day licence before every test, which is the membership the account line shows.
     */
    @Before
    fun licensed() = storeLicence()

    private fun main() = start(MainActivity::class.java)
    /**
     * Null until some card has been made current; assertEquals compares the boxed Int with plain
     * numbers such as 1.
     */
    private fun current() = KnowledgeRepo.currentPoint(app)?.id

    @Test
    fun studyButtonsMoveTheCardThroughTheWorker() {
        val main = main()
        assertEquals("考试学习版", main.text(R.id.tvEditionTitle))
        assertTrue(main.text(R.id.tvCurrentAccount).startsWith("当前授权：30天会员"))
        // The default subject starts with five points and none of them mastered.
        assertEquals("已掌握 0 条 · 待背 5 条", main.text(R.id.tvProgress))
        assertEquals("当前科目：河北专升本政治　点击切换", main.text(R.id.btnSubject))

        // Update picks card 1 and next moves to card 2, but the current id is read only after the
        // work finishes, because the worker stores the card.
        main.click(R.id.btnUpdateNow)
        waitForWallpaperWork()
        assertEquals(1, current())
        main.click(R.id.btnNextCard)
        waitForWallpaperWork()
        assertEquals(2, current())

        // Previous changes the current card and the status line at once, before any work has run.
        main.click(R.id.btnPreviousCard)
        assertEquals("已切换到上一条：第 1 条", main.text(R.id.tvStatus))
        assertEquals(1, current())
        // The re-render of the previous card finishes first, since it stores that card again.
        waitForWallpaperWork()

        // Mastering card 1 takes the count from 0 mastered and 5 pending to 1 and 4, and the
        // queued work then moves on to card 2.
        main.click(R.id.btnMastered)
        assertEquals("已掌握第 1 条，今后不再出现", main.text(R.id.tvStatus))
        assertEquals("已掌握 1 条 · 待背 4 条", main.text(R.id.tvProgress))
        waitForWallpaperWork()
        assertEquals(2, current())
    }

    @Test
    fun masteredAndPreviousNeedACard() {
        val main = main()
        // No card has been shown yet, so mastered is refused.
        main.click(R.id.btnMastered)
        assertEquals("请先更换一张壁纸", main.text(R.id.tvStatus))
        SubjectManager.select(app, "hebei")
        // Once every hebei point is mastered, no earlier card is left to show.
        KnowledgeRepo.load(app).forEach { KnowledgeRepo.setMastered(app, it.id, true) }
        main.click(R.id.btnPreviousCard)
        assertEquals("没有可显示的上一条", main.text(R.id.tvStatus))
    }

    @Test
    fun intervalAndDisplayModeAreStoredAndApplied() {
        val main = main()
        main.click(R.id.interval5)
        assertEquals(5, WallpaperScheduler.intervalMinutes(app))
        assertEquals("已设置每 5 分钟自动跳转", main.text(R.id.tvStatus))
        // Exactly one unfinished run of the unique auto-update work may exist, so a new interval
        // replaces the schedule instead of adding a second one.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallpaper_auto_update").get()
            .count { !it.state.isFinished })

        main.click(R.id.modeWallpaper)
        assertEquals(DisplayMode.WALLPAPER, DisplayModeManager.current(app))
        assertEquals("仅壁纸已开启；悬浮弹窗已关闭", main.text(R.id.tvStatus))
        // In wallpaper-only mode the floating button only reports that a popup mode must be chosen
        // first.
        main.click(R.id.btnFloatingMode)
        assertEquals("当前为“仅壁纸”，请先选择弹窗或壁纸＋弹窗", main.text(R.id.tvStatus))

        // Without overlay permission a popup mode sends the user to grant it.
        main.click(R.id.modePopup)
        assertEquals(DisplayMode.POPUP, DisplayModeManager.current(app))
        assertEquals("仅弹窗已开启；知识壁纸已撤下", main.text(R.id.tvStatus))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, main.nextStarted().action)
        // A restart keeps the stored choices.
        val again = main()
        // A new activity instance reads the stored mode and interval back into their radio
        // buttons.
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.modePopup).isChecked)
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.interval5).isChecked)
    }

    @Test
    fun logoutReturnsToActivation() {
        val main = main()
        // Logout asks for confirmation. The positive button clears activation, starts
        // ActivationActivity and finishes the main screen.
        main.click(R.id.btnLogout)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(ActivationManager.isActivated(app))
        assertEquals(ActivationActivity::class.java.name, main.nextStarted().component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun adultPathChoosesGroupSubjectAndCategory() {
        val main = main()
        main.click(R.id.btnSubject)
        // The first dialog lists the adult exam groups, then the chosen group's subjects follow,
        // and picking a subject resets the category to ALL and opens the category dialog.
        assertEquals(SubjectManager.adultExamGroups().map { it.label }, dialogItems())
        choose("考研")
        choose("考研英语")
        assertEquals("postgrad_english", SubjectManager.current(app).id)
        assertEquals(CategoryManager.ALL, CategoryManager.currentKey(app))
        assertEquals("选择考研英语类目", dialogTitle())
        choose("写作 · 书信")
        // A label written as "写作 · 书信" is stored as the key "写作|书信".
        assertEquals("写作|书信", CategoryManager.currentKey(app))
        // No cloud cache and no server: the assets list is filtered to the category.
        waitUntil { main.text(R.id.tvStatus) == "网络异常，继续使用已缓存知识点" }
        // Only two points of this subject fall in that category.
        assertEquals("已掌握 0 条 · 待背 2 条", main.text(R.id.tvProgress))
        assertEquals(listOf("写作|书信"), KnowledgeRepo.load(app).map(CategoryManager::keyOf).distinct())
        assertEquals("当前类目：写作 · 书信　点击筛选", main.text(R.id.btnCategory))
    }

    @Test
    fun parentPathsChooseLevelGradeSemesterAndCourse() {
        // The parent edition and its default selection are stored before the activity starts, so
        // the title reads as the parent edition.
        AppEditionManager.select(app, AppEdition.PARENT)
        SubjectManager.ensureParentSelection(app)
        val main = main()
        assertEquals("家长督导版", main.text(R.id.tvEditionTitle))
        // Each row is a List<String>, and its five values are unpacked through List's component1
        // to component5.
        for ((level, grade, semester, course, id) in listOf(
            listOf("小学", "三年级", "上学期", "科学", "primary_g3_up_science"),
            listOf("初中", "八年级", "下学期", "物理", "secondary_g8_down_physics"),
        )) {
            main.click(R.id.btnSubject)
            choose(level)
            choose(grade)
            choose(semester)
            choose(course)
            assertEquals(id, SubjectManager.current(app).id)
            // After a course is picked, the category dialog opens with CloudCatalog's categories;
            // it is dismissed so the next round starts again from the subject button.
            assertEquals(CloudCatalog.categories(app).map { it.label }, dialogItems())
            latestDialog().dismiss()
        }
        main.click(R.id.btnSubject)
        choose("高中")
        // Choosing 高中 leads straight to a list of nine items, from which 语文 selects the subject,
        // with no grade or semester step.
        assertEquals(9, dialogItems().size)
        choose("语文")
        assertEquals("high_school_chinese", SubjectManager.current(app).id)
        choose("修辞手法")
        assertEquals("修辞手法", CategoryManager.currentKey(app))
        // The 修辞手法 category holds two points of that subject.
        assertEquals(2, KnowledgeRepo.total(app))
    }
}
