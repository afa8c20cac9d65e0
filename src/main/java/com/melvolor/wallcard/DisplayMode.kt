/*
 * Each mode pairs a stored string value with a display label.
 */
package com.melvolor.wallcard

enum class DisplayMode(val value: String, val label: String) {
    WALLPAPER("wallpaper", "仅壁纸"),
    POPUP("popup", "仅悬浮弹窗"),
    BOTH("both", "壁纸＋悬浮弹窗");
}
