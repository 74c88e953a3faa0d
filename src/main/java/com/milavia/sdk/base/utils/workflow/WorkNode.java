/*
 * One prioritized step of a sequential flow, which ends its turn through the nested WorkCallback.
 */
package com.milavia.sdk.base.utils.workflow;

/**
 * One step of a FunWorkFlow. Steps run in ascending priority.
 */
public interface WorkNode {

    interface WorkCallback {
        void onWorkCompleted();
    }

    int getPriority();

    /**
     * Must call callback.onWorkCompleted() when done, or the flow stops here.
     */
    void doWork(WorkCallback callback);
}
