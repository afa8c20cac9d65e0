/*
 * Hosts the main study screen: it turns the user away to activation when no license is active,
 * then binds every control to the scheduler, repository, display-mode and marketing helpers that
 * hold the real state. Most user actions follow the same path: write a choice through a manager,
 * then re-render the wallpaper or widget, then call refreshProgress so the labels match the stored
 * state. Subject and category picking run as a chain of dialogs where each step opens the next and
 * each "back" button reopens the step before. The floating popup starts only once overlay
 * permission exists; waitingForOverlayPermission carries that request across the trip to system
 * settings and back to onResume.
 */
package com.melvolor.wallcard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.concurrent.TimeUnit

/**
 * The lateinit views below are bound only after the activation check passes, so any code that can
 * run before that point must test them with isInitialized.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var tvProgress: TextView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var tvStatus: TextView
    private lateinit var btnSubject: MaterialButton
    private lateinit var btnCategory: MaterialButton
    /**
     * Set true only when the overlay settings screen is opened, so onResume starts the floating
     * service just after that trip and not on every resume.
     */
    private var waitingForOverlayPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The gate runs before setContentView, so an unactivated launch never inflates the layout
        // and never binds the lateinit views.
        if (!ActivationManager.isActivated(this)) {
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.btnComplianceMain).setOnClickListener {
            startActivity(Intent(this, ComplianceCenterActivity::class.java))
        }

        // OriginalWallpaperManager is initialized before any mode handling below, which can call
        // restore on it.
        OriginalWallpaperManager.initialize(this)
        // The edition is read once here, and every edition-dependent text in onCreate is picked
        // from it; anything other than PARENT gets the exam-study wording.
        val edition = AppEditionManager.current(this)
        findViewById<TextView>(R.id.tvEditionTitle).text =
            if (edition == AppEdition.PARENT) "家长督导版" else "考试学习版"
        findViewById<TextView>(R.id.tvEditionSubtitle).text =
            if (edition == AppEdition.PARENT) "温和约束，持续积累" else "今天也积累一点点"
        findViewById<TextView>(R.id.tvActivationBadge).text = "激活码已验证"
        tvProgress = findViewById(R.id.tvProgress)
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        btnSubject = findViewById(R.id.btnSubject)
        btnCategory = findViewById(R.id.btnCategory)
        findViewById<TextView>(R.id.tvDescription).text = if (edition == AppEdition.PARENT) {
            "为孩子建立稳定、可累计的碎片学习节奏"
        } else {
            "把考试知识点放进每一次刷手机的间隙"
        }
        val parentGuard = findViewById<MaterialButton>(R.id.btnParentGuard)
        parentGuard.visibility = if (edition == AppEdition.PARENT) View.VISIBLE else View.GONE
        parentGuard.text = if (ParentModeManager.isEnabled(this)) {
            "督导模式已开启 · 点击管理"
        } else {
            "开启家长督导设置"
        }
        parentGuard.setOnClickListener { showParentModeChooser() }
        findViewById<MaterialButton>(R.id.btnSwitchEdition).setOnClickListener {
            startActivity(Intent(this, EditionChooserActivity::class.java))
            finish()
        }
        findViewById<MaterialButton>(R.id.btnMessages).setOnClickListener {
            startActivity(Intent(this, MessageCenterActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnMembership).setOnClickListener {
            startActivity(Intent(this, MembershipActivity::class.java))
        }
        // Lets another screen open this activity straight into the parent-mode choice;
        // restartAsNormalMode removes the extra so that recreate does not show the dialog again.
        if (intent.getBooleanExtra("open_parent_choice", false)) {
            showParentModeChooser()
        }
        findViewById<TextView>(R.id.tvCurrentAccount).text =
            "当前授权：${ActivationManager.licenseSummary(this)}"
        findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("更换激活码")
                .setMessage("更换后需要重新输入新的有效激活码。学习进度仍保留在本机。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认更换") { _, _ ->
                    ActivationManager.logout(this)
                    // finishAffinity closes this whole task, so after a logout the back button
                    // cannot return to screens that assumed a valid license.
                    startActivity(Intent(this, ActivationActivity::class.java))
                    finishAffinity()
                }
                .show()
        }
        findViewById<TextView>(R.id.tvAppFilingMain).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")))
        }

        val intervalGroup = findViewById<RadioGroup>(R.id.intervalGroup)
        val selected = WallpaperScheduler.intervalMinutes(this)
        // Only 5 and 10 have their own buttons; any other stored value, such as 20, checks the 15
        // button, but nothing is stored until the user picks a button.
        val checkedId = when (selected) {
            5 -> R.id.interval5
            10 -> R.id.interval10
            else -> R.id.interval15
        }
        // The check is made before the listener is attached, so restoring the saved choice does
        // not write it back or change the status text.
        intervalGroup.check(checkedId)
        intervalGroup.setOnCheckedChangeListener { _, id ->
            val minutes = when (id) {
                R.id.interval5 -> 5
                R.id.interval10 -> 10
                else -> 15
            }
            WallpaperScheduler.setIntervalMinutes(this, minutes)
            tvStatus.text = "已设置每 $minutes 分钟自动跳转"
        }

        val modeGroup = findViewById<RadioGroup>(R.id.displayModeGroup)
        val mode = DisplayModeManager.current(this)
        // Here too the saved mode is checked before the listener exists, so startup does not call
        // applyDisplayMode and cannot stop the service or send the user to a permission screen.
        modeGroup.check(
            when (mode) {
                DisplayMode.WALLPAPER -> R.id.modeWallpaper
                DisplayMode.POPUP -> R.id.modePopup
                DisplayMode.BOTH -> R.id.modeBoth
            }
        )
        modeGroup.setOnCheckedChangeListener { _, checkedModeId ->
            val nextMode = when (checkedModeId) {
                R.id.modeWallpaper -> DisplayMode.WALLPAPER
                R.id.modePopup -> DisplayMode.POPUP
                else -> DisplayMode.BOTH
            }
            applyDisplayMode(nextMode)
        }

        btnSubject.setOnClickListener { showSubjectChooser() }
        btnCategory.setOnClickListener { showCategoryChooser() }

        // "Update now" and "next card" make the same scheduler call; they differ only in the
        // status text shown.
        findViewById<MaterialButton>(R.id.btnUpdateNow).setOnClickListener {
            WallpaperScheduler.triggerNow(this)
            tvStatus.text = "正在更新壁纸…"
        }

        findViewById<MaterialButton>(R.id.btnNextCard).setOnClickListener {
            WallpaperScheduler.triggerNow(this)
            tvStatus.text = "正在切换到下一条…"
        }

        findViewById<MaterialButton>(R.id.btnPreviousCard).setOnClickListener {
            // A null result means there is no earlier point; otherwise the current point is
            // re-rendered to the wallpaper and the widgets at once, without waiting for the
            // scheduler.
            val previous = KnowledgeRepo.previousPoint(this)
            if (previous == null) {
                tvStatus.text = "没有可显示的上一条"
            } else {
                WallpaperScheduler.renderCurrent(this)
                StudyWidgetProvider.updateAll(this)
                tvStatus.text = "已切换到上一条：第 ${previous.id} 条"
            }
        }

        // A null result means no current point is set yet, which is why the message asks for a
        // wallpaper change first; on success the next card is requested and the counts are
        // refreshed.
        findViewById<MaterialButton>(R.id.btnMastered).setOnClickListener {
            val point = KnowledgeRepo.markCurrentMastered(this)
            if (point == null) {
                tvStatus.text = "请先更换一张壁纸"
            } else {
                tvStatus.text = "已掌握第 ${point.id} 条，今后不再出现"
                WallpaperScheduler.triggerNow(this)
                StudyWidgetProvider.updateAll(this)
                refreshProgress()
            }
        }

        findViewById<MaterialButton>(R.id.btnKnowledgeMap).setOnClickListener {
            startActivity(Intent(this, KnowledgeMapActivity::class.java))
        }

        // In wallpaper-only mode the button only explains itself, so that mode never asks for
        // overlay permission.
        findViewById<MaterialButton>(R.id.btnFloatingMode).setOnClickListener {
            if (DisplayModeManager.usesPopup(this)) {
                enableFloatingMode()
            } else {
                tvStatus.text = "当前为“仅壁纸”，请先选择弹窗或壁纸＋弹窗"
            }
        }

        // 启动时根据上次选择恢复壁纸与悬浮窗。
        if (DisplayModeManager.usesPopup(this) && Settings.canDrawOverlays(this)) {
            // At startup the service is restarted only when permission is already granted; this
            // path never sends the user to settings.
            startFloatingService()
        }
        // In popup-only mode the knowledge wallpaper must not stay on screen, so the saved
        // original wallpaper is put back.
        if (DisplayModeManager.current(this) == DisplayMode.POPUP) {
            OriginalWallpaperManager.restore(this)
        }

        refreshProgress()
        // The cloud sync runs without reset or render, so on launch it only updates the status
        // text and the counts.
        syncCloudKnowledge()
        scheduleMarketingSync()
        // The sync callback may arrive off the main thread, so the refresh is posted with
        // runOnUiThread; the direct call after it shows the messages already stored on the device.
        MarketingMessageManager.sync(this) { runOnUiThread { refreshMarketing() } }
        refreshMarketing()
    }

    /**
     * Shows two side-by-side panels; the exam panel only closes the dialog, and the parent panel
     * goes on to the parent-mode choice.
     */
    private fun showEditionChooser() {
        // The dialog is declared first as a nullable var so that the panel click lambdas can
        // capture it; it is assigned before the dialog is shown, so a click always sees it.
        var dialog: AlertDialog? = null
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(18, 18, 18, 18)
            addView(chooserPanel("考试学习版", "大学生 · 职场人\n壁纸 / 浮窗 / 同步", Color.rgb(203, 228, 255)) { dialog?.dismiss() })
            addView(chooserPanel("家长督导版", "小初高\n普通浮窗 + 督导控制", Color.rgb(251, 218, 239)) {
                dialog?.dismiss()
                showParentModeChooser()
            })
        }
        dialog = AlertDialog.Builder(this).setTitle("选择使用版本").setView(content).setCancelable(false).create()
        dialog.show()
        // This records that the chooser has been shown, in the activity's own preferences file.
        getPreferences(MODE_PRIVATE).edit().putBoolean("edition_chooser_shown", true).apply()
        // 让弹窗内容铺满屏幕，不保留系统默认边距。
        content.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The full-screen size and zero padding are set after show, once the dialog's window
        // exists, so they replace the default dialog size.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
    }

    /**
     * Builds one tappable panel for the edition chooser; the title and subtitle are joined with a
     * blank line between them.
     */
    private fun chooserPanel(
        title: String,
        subtitle: String,
        background: Int,
        onClick: () -> Unit
    ): Button = Button(this).apply {
        text = "$title\n\n$subtitle"
        textSize = 16f
        setTextColor(Color.rgb(42, 57, 80))
        setBackgroundColor(background)
        setOnClickListener { onClick() }
        // A width of 0 with weight 1 makes panels in the same row share the width equally; the
        // height of 360 and the margin of 8 are raw pixels, not dp.
        layoutParams = LinearLayout.LayoutParams(0, 360, 1f).apply { marginEnd = 8 }
    }

    /**
     * "Ordinary" applies the parent subject set at once without a password; "supervised" goes to
     * password setup when no password exists, or else to verification.
     */
    private fun showParentModeChooser() {
        AlertDialog.Builder(this)
            .setTitle("家长督导版")
            .setMessage("先选择使用方式：普通版本功能与考试学习版相同，仅知识库不同；督导版本需要家长密码，知识点出现后只能由密码隐藏或关闭。")
            .setPositiveButton("普通版本") { _, _ ->
                SubjectManager.ensureParentSelection(this)
                // "__all__" is the category key meaning nothing is chosen yet; refreshProgress
                // shows it as a prompt to pick a category.
                CategoryManager.select(this, CategoryManager.ALL)
                refreshProgress()
            }
            .setNegativeButton("督导版本") { _, _ ->
                if (!ParentModeSecurity.hasPassword(this)) {
                    // The setup screen is a separate activity, so supervision is not enabled here;
                    // the user comes back through onResume, which only refreshes the labels.
                    openParentPasswordSetup()
                } else {
                    showVerifyParentPassword()
                }
            }
            .setNeutralButton("返回选择版本") { _, _ ->
                startActivity(Intent(this, EditionChooserActivity::class.java))
                finish()
            }
            .show()
    }

    private fun openParentPasswordSetup() {
        startActivity(Intent(this, ParentPasswordResetActivity::class.java))
    }

    /**
     * Supervision is enabled only after ParentModeSecurity.verify accepts the typed text; a wrong
     * password only shows a toast and changes nothing.
     */
    private fun showVerifyParentPassword() {
        val input = EditText(this).apply {
            hint = "输入家长密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("家长密码验证")
            .setView(input)
            .setPositiveButton("打开督导版") { _, _ ->
                if (ParentModeSecurity.verify(this, input.text.toString())) {
                    ParentModeManager.enable(this)
                    restartAsNormalMode()
                } else {
                    Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("忘记密码") { _, _ -> openParentPasswordSetup() }
            .show()
    }

    /**
     * Besides the parent subject and category reset, this recreates the activity so that onCreate
     * rebuilds every label from the new parent-mode state.
     */
    private fun restartAsNormalMode() {
        SubjectManager.ensureParentSelection(this)
        CategoryManager.select(this, CategoryManager.ALL)
        // recreate reuses the current intent, so without this removal the new instance would open
        // the parent-mode chooser again.
        intent.removeExtra("open_parent_choice")
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // The refresh runs only when onCreate got past the activation gate and bound the views.
        if (::tvProgress.isInitialized) {
            refreshProgress()
            val parentGuard = findViewById<MaterialButton>(R.id.btnParentGuard)
            // Only the PARENT edition updates the guard button here; in other editions its
            // visibility is left as onCreate set it.
            if (AppEditionManager.current(this) == AppEdition.PARENT) {
                parentGuard.visibility = View.VISIBLE
                parentGuard.text = if (ParentModeManager.isEnabled(this)) {
                    "督导模式已开启 · 点击管理"
                } else {
                    "开启家长督导设置"
                }
            }
            MarketingMessageManager.sync(this) { runOnUiThread { refreshMarketing() } }
            refreshMarketing()
        }
        // This handles the return from the overlay settings screen; if permission is still
        // missing, the flag stays true and the next resume checks again.
        if (waitingForOverlayPermission && DisplayModeManager.usesPopup(this) &&
            Settings.canDrawOverlays(this)
        ) {
            waitingForOverlayPermission = false
            startFloatingService()
        }
    }

    /**
     * Uses a unique work name with the UPDATE policy, so the enqueue that runs in every onCreate
     * updates one six-hour periodic job rather than adding more.
     */
    private fun scheduleMarketingSync() {
        val request = PeriodicWorkRequest.Builder(
            MarketingSyncWorker::class.java, 6, TimeUnit.HOURS
        ).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "marketing_message_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * Recomputes the message-button badge and the campaign card; a null message hides the card and
     * stops early, so the campaign views keep their old text while hidden.
     */
    private fun refreshMarketing() {
        val unread = MarketingMessageManager.unreadCount(this)
        findViewById<MaterialButton>(R.id.btnMessages).text =
            if (unread > 0) "消息 $unread" else "消息"
        val card = findViewById<MaterialCardView>(R.id.cardCampaign)
        val message = MarketingMessageManager.activeForCurrentSubject(this)
        card.visibility = if (message == null) View.GONE else View.VISIBLE
        if (message == null) return
        findViewById<TextView>(R.id.tvCampaignTitle).text = message.title
        findViewById<TextView>(R.id.tvCampaignBody).text = message.body
        findViewById<MaterialButton>(R.id.btnCampaignOpen).apply {
            text = message.cta
            // Opening a campaign marks it read first, so the unread badge is lower when this
            // screen resumes.
            setOnClickListener {
                MarketingMessageManager.markRead(this@MainActivity, message.id)
                startActivity(Intent(this@MainActivity, MessageCenterActivity::class.java)
                    .putExtra("message_id", message.id))
            }
        }
        // Dismissing refreshes at once, which either hides the card or fills it with the next
        // message activeForCurrentSubject returns.
        findViewById<MaterialButton>(R.id.btnCampaignDismiss).setOnClickListener {
            MarketingMessageManager.dismiss(this, message.id)
            refreshMarketing()
        }
    }

    /**
     * Derives every progress label from stored counts; it is the single method the other actions
     * call after changing the subject, category or mastered set.
     */
    private fun refreshProgress() {
        val total = KnowledgeRepo.total(this)
        val mastered = KnowledgeRepo.masteredCount(this)
        val remaining = total - mastered
        tvProgress.text = "已掌握 $mastered 条 · 待背 $remaining 条"
        // Integer percentage: for example 37 mastered of 200 gives 3700 / 200 = 18. The zero check
        // avoids dividing by zero when the subject has no points.
        progressBar.setProgressCompat(if (total == 0) 0 else mastered * 100 / total, true)
        btnSubject.text = "当前科目：${SubjectManager.current(this).label}　点击切换"
        val categoryKey = CategoryManager.currentKey(this)
        // The "__all__" sentinel, and a stored key no longer in the catalog, both show the same
        // prompt to choose a category.
        val categoryName = if (categoryKey == CategoryManager.ALL) {
            "请选择类目"
        } else {
            availableCategories().firstOrNull { it.key == categoryKey }?.label ?: "请选择类目"
        }
        btnCategory.text = "当前类目：$categoryName　点击筛选"
    }

    /**
     * The parent edition walks school level, then grade, semester and course; other editions walk
     * exam group, then subject.
     */
    private fun showSubjectChooser() {
        if (AppEditionManager.current(this) == AppEdition.PARENT) {
            showParentSchoolLevelChooser()
        } else {
            showAdultExamGroupChooser()
        }
    }

    /**
     * The group's position in the list is the position of its label in the dialog, so the chosen
     * index maps straight back to a group.
     */
    private fun showAdultExamGroupChooser() {
        val groups = SubjectManager.adultExamGroups()
        AlertDialog.Builder(this)
            .setTitle("选择考试类别")
            .setItems(groups.map { it.label }.toTypedArray()) { _, index ->
                showAdultSubjectChooser(groups[index])
            }
            .setNegativeButton("返回学习主页", null)
            .show()
    }

    private fun showAdultSubjectChooser(group: AdultExamGroup) {
        showSubjectList("${group.label} · 选择科目", group.subjects) { showAdultExamGroupChooser() }
    }

    private fun showParentSchoolLevelChooser() {
        val levels = arrayOf("小学", "初中", "高中")
        AlertDialog.Builder(this)
            .setTitle("选择学段")
            .setItems(levels) { _, index ->
                when (index) {
                    // Primary and junior levels ask for grade and semester; the high-school level
                    // goes straight to the parent subject list for that level.
                    0 -> showSchoolGradeChooser("小学")
                    1 -> showSchoolGradeChooser("初中")
                    else -> showParentSubjectChooser("高中")
                }
            }
            .setNegativeButton("返回学习主页", null)
            .show()
    }

    /**
     * Same as choosing the primary level in the level dialog; it adds nothing to
     * showSchoolGradeChooser.
     */
    private fun showPrimaryGradeChooser() {
        showSchoolGradeChooser("小学")
    }

    private fun showSchoolGradeChooser(level: String) {
        val grades = SubjectManager.schoolGrades(level)
        AlertDialog.Builder(this)
            .setTitle("$level · 选择年级")
            .setItems(grades.toTypedArray()) { _, index ->
                showSchoolSemesterChooser(level, grades[index])
            }
            .setNegativeButton("返回") { _, _ -> showParentSchoolLevelChooser() }
            .show()
    }

    /**
     * Fixes the level to primary and otherwise behaves like showSchoolSemesterChooser.
     */
    private fun showPrimarySemesterChooser(grade: String) {
        showSchoolSemesterChooser("小学", grade)
    }

    private fun showSchoolSemesterChooser(level: String, grade: String) {
        val semesters = SubjectManager.schoolSemesters(level, grade)
        AlertDialog.Builder(this)
            .setTitle("$level · $grade · 选择学期")
            .setItems(semesters.toTypedArray()) { _, index ->
                showSchoolSubjectChooser(level, grade, semesters[index])
            }
            .setNegativeButton("返回") { _, _ -> showSchoolGradeChooser(level) }
            .show()
    }

    /**
     * Fixes the level to primary and otherwise behaves like showSchoolSubjectChooser.
     */
    private fun showPrimarySubjectChooser(grade: String, semester: String) {
        showSchoolSubjectChooser("小学", grade, semester)
    }

    private fun showSchoolSubjectChooser(level: String, grade: String, semester: String) {
        val subjects = SubjectManager.schoolCourses(level, grade, semester)
        showSubjectList("$level · $grade · $semester", subjects) { showSchoolSemesterChooser(level, grade) }
    }

    private fun showParentSubjectChooser(level: String) {
        val subjects = SubjectManager.parentAtLevel(level)
        showSubjectList("$level · 选择科目", subjects) { showParentSchoolLevelChooser() }
    }

    /**
     * Shared last step of every subject path; back reopens whichever dialog led here, so the
     * caller decides where "back" goes.
     */
    private fun showSubjectList(title: String, subjects: List<StudySubject>, back: () -> Unit) {
        val current = SubjectManager.current(this)
        // A blank course falls back to the label after its last "·", so a label like "高中 · 数学" is
        // shown as "数学".
        val items = subjects.map { it.course.ifBlank { it.label.substringAfterLast("·").trim() } }
            .toTypedArray()
        // When the current subject is not in this list, the first item is shown as checked, but
        // nothing is stored until an item is tapped.
        val checked = subjects.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, checked) { dialog, index ->
                SubjectManager.select(this, subjects[index].id)
                // A new subject drops the old category, since category keys come from the current
                // subject's catalog.
                CategoryManager.select(this, CategoryManager.ALL)
                refreshProgress()
                tvStatus.text = "已选择${subjects[index].label}，请继续选择知识类目"
                dialog.dismiss()
                // Picking a subject always goes on to the category chooser, so the user is led
                // through both steps.
                showCategoryChooser()
            }
            .setNegativeButton("返回") { _, _ -> back() }
            .show()
    }

    /**
     * With an empty catalog only the status text changes; otherwise the current key's position is
     * checked, and -1 (for "__all__" or an unknown key) leaves nothing checked.
     */
    private fun showCategoryChooser() {
        val categories = availableCategories()
        if (categories.isEmpty()) {
            tvStatus.text = "当前科目暂未配置知识类目"
            return
        }
        val current = CategoryManager.currentKey(this)
        AlertDialog.Builder(this)
            .setTitle("选择${SubjectManager.current(this).label}类目")
            .setSingleChoiceItems(
                categories.map { it.label }.toTypedArray(),
                categories.indexOfFirst { it.key == current }
            ) { dialog, index ->
                CategoryManager.select(this, categories[index].key)
                refreshProgress()
                tvStatus.text = "正在安全加载类目：${categories[index].label}…"
                syncCloudKnowledge(renderAfter = true, reset = true)
                dialog.dismiss()
            }
            .setNegativeButton("返回学习主页", null)
            .show()
    }

    /**
     * Categories always come from CloudCatalog for the current context; this screen keeps no copy
     * of them.
     */
    private fun availableCategories(): List<StudyCategory> = CloudCatalog.categories(this)

    /**
     * Without overlay permission this only opens the system permission screen for this package and
     * returns; onResume finishes the start once the user grants it.
     */
    private fun enableFloatingMode() {
        if (!Settings.canDrawOverlays(this)) {
            waitingForOverlayPermission = true
            tvStatus.text = "请允许“显示在其他应用上层”"
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        startFloatingService()
    }

    /**
     * The mode is stored before anything else, because startFloatingService and onResume both read
     * it back through DisplayModeManager.
     */
    private fun applyDisplayMode(mode: DisplayMode) {
        DisplayModeManager.select(this, mode)
        if (mode == DisplayMode.WALLPAPER) {
            waitingForOverlayPermission = false
            if (ParentModeManager.isEnabled(this)) {
                // Under supervision only the parent password closes the popup; the password
                // screen sends the stop, and a cancel brings the card back.
                startActivity(
                    Intent(this, ParentOverlayPasswordActivity::class.java).putExtra(
                        ParentOverlayPasswordActivity.EXTRA_ACTION, "com.melvolor.wallcard.action.STOP_FLOATING"
                    )
                )
            } else {
                // The stop action is sent to the running service first, and then the service is
                // stopped, so the floating window is removed as well as the service.
                startService(
                    Intent(this, FloatingKnowledgeService::class.java)
                        .setAction("com.melvolor.wallcard.action.STOP_FLOATING")
                )
                stopService(Intent(this, FloatingKnowledgeService::class.java))
            }
            WallpaperScheduler.renderCurrent(this)
            tvStatus.text = "仅壁纸已开启；悬浮弹窗已关闭"
        } else {
            // Popup modes may leave here without the service running, when permission is still
            // pending; the status text below is set in either case.
            enableFloatingMode()
            if (mode == DisplayMode.BOTH) {
                WallpaperScheduler.renderCurrent(this)
            } else {
                // Popup-only puts back the user's original wallpaper, while BOTH keeps the
                // knowledge wallpaper drawn.
                OriginalWallpaperManager.restore(this)
            }
            tvStatus.text = if (mode == DisplayMode.POPUP) {
                "仅弹窗已开启；知识壁纸已撤下"
            } else {
                "壁纸和弹窗均已开启，并保持同步"
            }
        }
    }

    /**
     * The early return makes this a no-op in wallpaper-only mode, even when it is called from
     * onResume or at startup.
     */
    private fun startFloatingService() {
        if (!DisplayModeManager.usesPopup(this)) return
        // On Android 13 and later the notification permission request is asynchronous; the
        // foreground service is started in the same call whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2026)
        }
        ContextCompat.startForegroundService(
            this,
            Intent(this, FloatingKnowledgeService::class.java)
        )
        tvStatus.text = "悬浮模式已开启：10 秒后收起为悬浮球"
    }

    /**
     * renderAfter re-renders the wallpaper and widgets after a successful sync; reset is passed
     * straight to CloudKnowledgeManager.
     */
    private fun syncCloudKnowledge(renderAfter: Boolean = false, reset: Boolean = false) {
        CloudKnowledgeManager.syncCurrentAsync(this, reset) { success, message ->
            runOnUiThread {
                // The callback may come after the activity is closing, or on an instance that
                // never bound its views, so it returns before touching them.
                if (isFinishing || !::tvStatus.isInitialized) return@runOnUiThread
                tvStatus.text = message
                refreshProgress()
                // A failed sync still shows its message and refreshes the counts, but it leaves
                // the wallpaper and widgets unchanged.
                if (success && renderAfter) {
                    WallpaperScheduler.renderCurrent(this)
                    StudyWidgetProvider.updateAll(this)
                }
            }
        }
    }

}
