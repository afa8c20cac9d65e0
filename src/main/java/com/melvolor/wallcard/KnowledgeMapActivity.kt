/*
 * Shows knowledge points as an eight-column grid of numbered circles grouped under category
 * headers, and each header fills a whole row. onCreate groups the loaded points by category key,
 * keeps only the selected category unless ALL is chosen, and builds an item list that never
 * changes afterwards. refresh recomputes the mastered set and the progress bar and rebinds every
 * cell; it runs on create, on each resume and after mastery is toggled. Tapping a circle opens a
 * dialog that can toggle mastery or make that point the current card, then updates the widgets.
 */
package com.melvolor.wallcard

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

/**
 * 知识点图谱：8列网格。
 * 绿色=已掌握、红色=待掌握、按类别分组的分类标题独占整行。
 */
class KnowledgeMapActivity : AppCompatActivity() {

    /**
     * This one value is both the grid's span count and a header's span, so each header fills
     * exactly one row.
     */
    companion object { private const val COLUMN_COUNT = 8 }

    /**
     * Loaded on first use while grouping in onCreate; this one list supplies both the grid items
     * and the progress total.
     */
    private val points by lazy { KnowledgeRepo.load(this) }
    private lateinit var progressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: MapAdapter

    private sealed class MapItem {
        data class Header(val title: String) : MapItem()
        /**
         * point can be null; tapping a light with no point opens the cloud placeholder instead of
         * the study dialog.
         */
        data class Light(val id: Int, val point: KnowledgePoint?) : MapItem()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_map)
        findViewById<MaterialButton>(R.id.btnMapBack).setOnClickListener { finish() }
        progressText = findViewById(R.id.mapProgress)
        progressBar = findViewById(R.id.mapProgressBar)
        // 科目/类目信息（说明在哪个科目的哪个类目下）
        findViewById<TextView>(R.id.mapSubject).text =
            "当前科目：${SubjectManager.current(this).label}" +
            " · 当前类目：${if (CategoryManager.currentKey(this) == CategoryManager.ALL) "全部" else
                CategoryManager.categories(KnowledgeRepo.localSubjectAll(this))
                    .find { it.key == CategoryManager.currentKey(this) }?.label ?: "全部"}"

        // 当前类别筛选：分类标题只显示该 key 对应的那一项；__all__ 显示全部
        val selectedKey = CategoryManager.currentKey(this)
        // 按分类聚合
        val byCat = LinkedHashMap<String, MutableList<KnowledgePoint>>()
        // Points are grouped in the order they come; points under a key that categories() does not
        // return are grouped but never added to the grid.
        for (p in points) byCat.getOrPut(CategoryManager.keyOf(p)) { mutableListOf() }.add(p)
        // With ALL, every category is kept in categories() order; otherwise only the matching one
        // is kept, and a key that matches none leaves the grid empty while progress still counts
        // every point.
        val cats = CategoryManager.categories(points)
            .let { list -> if (selectedKey == CategoryManager.ALL) list else list.filter { it.key == selectedKey } }
        val items = mutableListOf<MapItem>()
        // Each header comes before its points: categories with 3 and 2 points give 7 items,
        // header, 3 lights, header, 2 lights.
        for (cat in cats) {
            items += MapItem.Header(cat.label)
            (byCat[cat.key] ?: emptyList()).forEach { point ->
                items += MapItem.Light(point.id, point)
            }
        }
        adapter = MapAdapter(items)
        val lm = GridLayoutManager(this, COLUMN_COUNT)
        // Reads the same items list the adapter holds, so a header takes all 8 columns and each
        // light takes 1.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(pos: Int): Int =
                if (items[pos] is MapItem.Header) COLUMN_COUNT else 1
        }
        findViewById<RecyclerView>(R.id.knowledgeMapList).apply {
            layoutManager = lm
            adapter = this@KnowledgeMapActivity.adapter
        }
        refresh()
    }

    /**
     * Re-reads mastery on return so changes made on other screens appear; the check skips refresh
     * if onCreate has not yet assigned the adapter.
     */
    override fun onResume() { super.onResume(); if (::adapter.isInitialized) refresh() }

    private fun refresh() {
        // Mastered ids that are not among the loaded points are dropped, so the count never
        // exceeds the total. For example, 37 of 120 gives 37*100/120 = 30 by integer division, and
        // no points gives 0% with no division by zero.
        val known = points.map { it.id }.toSet()
        val mastered = KnowledgeRepo.masteredIds(this).filter { it in known }.toSet()
        val total = known.size
        val percent = if (total == 0) 0 else mastered.size * 100 / total
        progressText.text = "已点亮 ${mastered.size} / $total  ·  完成 $percent%"
        progressBar.max = total
        progressBar.progress = mastered.size
        // Only colours change, never the item list, so every cell is rebound with the new set.
        adapter.masteredIds = mastered
        adapter.notifyDataSetChanged()
    }

    /** 点击某个知识点：查看正文，可切换掌握状态，也可设为当前知识点。 */
    private fun showPoint(point: KnowledgePoint) {
        // Mastery is read fresh when the dialog opens, and the positive button writes its
        // opposite.
        val isMastered = KnowledgeRepo.masteredIds(this).contains(point.id)
        AlertDialog.Builder(this)
            .setTitle(if (isMastered) "🟢 已掌握" else "🔴 待掌握")
            .setMessage(point.studyText())
            .setPositiveButton(if (isMastered) "改为未掌握" else "点亮为已掌握") { _, _ ->
                KnowledgeRepo.setMastered(this, point.id, !isMastered)
                StudyWidgetProvider.updateAll(this)
                refresh()
            }
            .setNeutralButton("设为当前知识点") { _, _ ->
                KnowledgeRepo.setCurrentCard(this, point.id)
                // Setting the current point re-renders the wallpaper and widgets; the map is not
                // refreshed because mastery has not changed.
                WallpaperScheduler.renderCurrent(this)
                StudyWidgetProvider.updateAll(this)
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun showCloudPlaceholder(id: Int) {
        AlertDialog.Builder(this)
            .setTitle("知识点 $id")
            .setMessage("正文已存放在私有云端，将在学习轮到该知识点时安全加载。")
            .setNegativeButton("关闭", null)
            .show()
    }

    private inner class MapAdapter(private val items: List<MapItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var masteredIds: Set<Int> = emptySet()

        /**
         * Type 0 means header and 1 means light; onCreateViewHolder and the casts in
         * onBindViewHolder depend on this mapping.
         */
        override fun getItemViewType(pos: Int): Int =
            if (items[pos] is MapItem.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val layout = if (vt == 0) R.layout.item_map_header else R.layout.item_map_light
            return if (vt == 0) HeaderHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
            else LightHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            when (val item = items[pos]) {
                is MapItem.Header -> (h as HeaderHolder).text.text = item.title
                is MapItem.Light -> (h as LightHolder).bind(item.id, item.point)
            }
        }

        private inner class HeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The header layout's root view must be a TextView, otherwise this cast throws.
             */
            val text: TextView = v as TextView
        }
        private inner class LightHolder(v: View) : RecyclerView.ViewHolder(v) {
            val text: TextView = v as TextView
            fun bind(id: Int, point: KnowledgePoint?) {
                // Colour and spoken text come from the adapter's masteredIds, so they change only
                // after refresh assigns it and notifies.
                val isMastered = masteredIds.contains(id)
                text.text = id.toString()
                text.contentDescription = "知识点" + id + "，" +
                    if (isMastered) "已经掌握" else "还未掌握"
                val color = if (isMastered) "#20B87A" else "#E75862"
                text.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(color))
                    setStroke(2, Color.parseColor(
                        if (isMastered) "#B7F4D7" else "#FFD0D3"))
                }
                // Each bind replaces the listener, so a reused holder always opens the point it
                // now shows.
                text.setOnClickListener {
                    if (point == null) showCloudPlaceholder(id) else showPoint(point)
                }
            }
        }
    }
}
