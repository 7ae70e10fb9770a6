/*
 * Groups a root CompletableFuture, the executor meant for related work, and a list of child
 * futures that callers add to through getChildFutures.
 */
package com.galrivio.ap.services.reportgenerator.builder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class ExtractionContext {
    private final CompletableFuture<Void> rootFuture;
    /**
     * The list is a CopyOnWriteArrayList, so threads can add and iterate concurrently without
     * locking, and each add copies the backing array.
     */
    private final List<CompletableFuture<Void>> childFutures = new CopyOnWriteArrayList<>();
    private final ExecutorService executor;

    public ExtractionContext(CompletableFuture<Void> rootFuture, ExecutorService executor) {
        this.rootFuture = rootFuture;
        this.executor = executor;
    }

    public CompletableFuture<Void> getRootFuture() {
        return rootFuture;
    }

    public List<CompletableFuture<Void>> getChildFutures() {
        return childFutures;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
