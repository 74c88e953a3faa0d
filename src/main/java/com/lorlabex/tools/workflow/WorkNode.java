/*
 * One step in an ordered chain, sorted by getId() and finished through a WorkCallback.
 */
package com.lorlabex.tools.workflow;

/**
 * One step of a WorkFlow. Steps run in ascending id order.
 */
public interface WorkNode {

    int getId();

    /**
     * Must call callback.onWorkCompleted() when done, or the flow stops here.
     */
    void doWork(WorkCallback callback);
}
