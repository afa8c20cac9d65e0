package android.app.wallpaper

/**
 * Test-only placeholder for an Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager
 * names in its method signatures (robolectric issue 11520). The SDK 35 runtime lacks it, and
 * WallpaperManager cannot load without it; nothing calls it.
 */
class WallpaperDescription
