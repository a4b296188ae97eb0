/*
 * Callback types through which the owner of the cache tables reports status changes by track id.
 */
package com.TalleLor.djmananaoffline;

/*
 * Implemented by the owner of the cache tables; StatusListener is told of every status change.
 */
public interface CacheCallback {
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.CacheState status);
    }
}
