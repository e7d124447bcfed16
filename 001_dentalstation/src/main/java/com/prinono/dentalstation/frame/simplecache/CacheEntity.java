/*
 * Contract for a cached value that reports how long it stays fresh.
 */
package com.prinono.dentalstation.frame.simplecache;

public interface CacheEntity {

    // 过多久时间数据是脏的
    int getCacheTime();
}
