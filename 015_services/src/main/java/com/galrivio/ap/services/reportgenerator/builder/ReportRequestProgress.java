/*
 * Tracks a batch of requests as a fixed total plus a shared atomic counter, so threads can record
 * completions without locking. Progress is derived from the two as a percentage.
 */
package com.galrivio.ap.services.reportgenerator.builder;

import java.util.concurrent.atomic.AtomicInteger;

public record ReportRequestProgress(Integer totalRequests, AtomicInteger completedRequests) {

    /**
     * Rejects a null or negative total and a null counter; a total of zero is allowed.
     */
    public ReportRequestProgress(Integer totalRequests, AtomicInteger completedRequests) {
        if (totalRequests == null || totalRequests < 0) {
            throw new IllegalArgumentException("totalRequests must be non-null and >= 0");
        }
        if (completedRequests == null) {
            throw new IllegalArgumentException("completedRequests must not be null");
        }
        this.totalRequests = totalRequests;
        this.completedRequests = completedRequests;
    }

    public int incrementCompleted() {
        return completedRequests.incrementAndGet();
    }

    public int addToCompleted(int delta) {
        return completedRequests.addAndGet(delta);
    }

    public int getCompletedRequests() {
        return completedRequests.get();
    }

    /**
     * Needs an exact match, so a counter pushed past the total by `addToCompleted` no longer
     * counts as completed.
     */
    public boolean isCompleted() {
        return completedRequests.get() == totalRequests;
    }

    /**
     * 3 completed of 8 gives 37.5; a zero total or zero completed gives 0.
     */
    public Float getReportProgress() {
        float result = 0.0f;
        if (totalRequests > 0) {
            int completed = completedRequests.get();
            if (completed > 0) {
                result = ((float) completed / totalRequests) * 100;
            }
        }
        return result;
    }

}
