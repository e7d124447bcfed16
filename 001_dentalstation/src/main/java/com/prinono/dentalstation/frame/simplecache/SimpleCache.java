/*
 * Keeps key-value pairs in a ConcurrentHashMap, each wrapped with the epoch second it was stored,
 * and evicts old entries lazily. Only put starts a sweep: once the map holds at least
 * cacheCheckLimit entries, each entry whose age against DateUtil.nowByStamp() exceeds
 * cacheCleanLimit is removed. get and remove never look at age, so a stale value stays readable
 * until a later put sweeps it.
 */
package com.prinono.dentalstation.frame.simplecache;

import com.prinono.dentalstation.util.DateUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SimpleCache<K,V> {

    private final Map<K,CacheEntityWrapper<V>> cache;

    public SimpleCache(){
        this.cache = new ConcurrentHashMap<>();
    }

    // cache检查内存的条数
    private final int DEFAULT_CACHE_CHECK_LIMIT = 100;
    // 数据缓存时长，超过这个就会被清理
    private final int DEFAULT_CACHE_CLEAN_LIMIT = 60;

    private int cacheCheckLimit = DEFAULT_CACHE_CHECK_LIMIT;
    private int cacheCleanLimit = DEFAULT_CACHE_CLEAN_LIMIT;

    /**
     * Calls the no-arg constructor first so the map exists before the limits are overridden.
     */
    public SimpleCache(int cacheCheckLimit,int cacheCleanLimit) {
        this();
        this.cacheCheckLimit = cacheCheckLimit;
        this.cacheCleanLimit = cacheCleanLimit;
    }

    public void setCacheCheckLimit(int cacheCheckLimit) {
        this.cacheCheckLimit = cacheCheckLimit;
    }

    public void setCacheCleanLimit(int cacheCleanLimit) {
        this.cacheCleanLimit = cacheCleanLimit;
    }

    public V get(K k){
        CacheEntityWrapper<V> entityWrapper = cache.get(k);
        return entityWrapper != null ? entityWrapper.cacheEntity : null;
    }

    /**
     * Wraps v with the current second, so replacing a key resets its age; the sweep runs after the
     * put, and the previous value or null is returned.
     */
    public V put(K k,V v){
        CacheEntityWrapper<V> entityWrapper = new CacheEntityWrapper<>(v);
        entityWrapper = cache.put(k,entityWrapper);
        checkAndClean();
        return entityWrapper != null ? entityWrapper.cacheEntity : null;
    }

    public V remove(K k){
        CacheEntityWrapper<V> remove = cache.remove(k);
        return remove != null ? remove.cacheEntity : null;
    }

    private void checkAndClean(){
        // With the default 100, a put that leaves 99 entries skips the sweep, and the put that
        // brings the count to 100 runs it.
        if (cache.size() < cacheCheckLimit){
            return;
        }

        log.info("开始执行缓存淘汰，淘汰前缓存个数：{}",cache.size());

        long now = DateUtil.nowByStamp();
        // ConcurrentHashMap iterators tolerate removal during the loop, so this raises no
        // ConcurrentModificationException.
        for (Map.Entry<K, CacheEntityWrapper<V>> entry : cache.entrySet()) {
            // With a limit of 60, an entry stamped 1000 survives at now 1060 and is removed at
            // 1061.
            if (now - entry.getValue().cacheTime > cacheCleanLimit){
                cache.remove(entry.getKey());
            }
        }

        log.info("淘汰后缓存个数：{}",cache.size());
    }

    private static class CacheEntityWrapper<T>{

        private final T cacheEntity;
        /**
         * Seconds since the epoch, truncated to int when the wrapper is built.
         */
        private final int cacheTime;

        private CacheEntityWrapper(T cacheEntity) {
            this.cacheEntity = cacheEntity;
            this.cacheTime = (int) (System.currentTimeMillis() / 1000);
        }
    }
}
