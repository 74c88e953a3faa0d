/*
 * Runs WorkNode objects one after another in priority order. A node starts only after the previous
 * one calls the completion callback it was given. Builder sorts nodes by priority and stores them
 * highest-first, so the flow pops the lowest from the end of the list.
 */
package com.milavia.sdk.base.utils.workflow;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class FunWorkFlow {

    private final List<WorkNode> mFlowNodes;

    private FunWorkFlow(int capacity) {
        mFlowNodes = new ArrayList<>(capacity);
    }

    public void start() {
        if (mFlowNodes.size() == 0) {
            return;
        }

        // Nodes are removed as they run, so a finished flow is empty and calling start again does
        // nothing.
        WorkNode workNode = mFlowNodes.remove(mFlowNodes.size() - 1);
        FunWorkFlow flow = this;
        workNode.doWork(() -> flow.findAndExecuteNextNodeIfExist());
    }

    private void findAndExecuteNextNodeIfExist() {
        if (mFlowNodes.size() == 0) {
            return;
        }

        WorkNode workNode = mFlowNodes.remove(mFlowNodes.size() - 1);
        FunWorkFlow flow = this;
        workNode.doWork(() -> flow.findAndExecuteNextNodeIfExist());
    }

    public static class Builder {

        private final SparseArray<WorkNode> mArray = new SparseArray<>();

        public Builder addNode(WorkNode workNode) {
            if (null != workNode) {
                // SparseArray keeps its keys sorted. A node whose priority is already used
                // replaces the earlier node.
                mArray.append(workNode.getPriority(), workNode);
            }

            return this;
        }

        public FunWorkFlow build() {
            FunWorkFlow workFlow = new FunWorkFlow(mArray.size());
            // Priorities 3, 1, 2 are stored as 3, 2, 1, so start runs 1, then 2, then 3.
            for (int i = mArray.size() - 1; i >= 0; i--) {
                workFlow.mFlowNodes.add(mArray.valueAt(i));
            }

            return workFlow;
        }
    }
}
