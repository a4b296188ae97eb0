/*
 * Always allows downloading, caching and automatic download, so callers never take the disabled
 * branch.
 */
package com.TalleLor.djmananaoffline;

/*
 * Cache settings. The app has no screen for them, so caching and downloads are always allowed.
 */
final class CacheSettings {
    static boolean canDownload() {
        return true;
    }
    static boolean isCacheEnabled() {
        return true;
    }
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
