/*
 * Callback receiving progress as two long values, named sum and count.
 */
package com.dravedex.shortvideos;

public interface DownloadingCallback {
    void updateProgress(long sum, long count);
}
