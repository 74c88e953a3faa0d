/*
 * Runs WorkNodes one after another. Each node's doWork receives a callback, and once
 * onWorkCompleted is called, the next node by index starts. Nodes sit in a SparseArray keyed by
 * node id, which keeps keys sorted, so the run order is ascending id, not the order they were
 * added. After the last node completes, the array is cleared, so a built flow runs only once.
 */
package com.lorlabex.tools.workflow;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class WorkFlow {

    private SparseArray<WorkNode> mFlowNodes;

    private WorkFlow() {
        this.mFlowNodes = new SparseArray<>();
    }

    public void start() {
        if (this.mFlowNodes.size() == 0) {
            return;
        }
        final int firstId = this.mFlowNodes.keyAt(0);
        this.startWithNode(firstId);
    }

    public void startWithNode(final int nodeId) {
        // An id that is not present, or a flow that has already finished and been cleared, does
        // nothing.
        final int startIndex = this.mFlowNodes.indexOfKey(nodeId);
        if (startIndex < 0) {
            return;
        }
        final WorkNode workNode = this.mFlowNodes.valueAt(startIndex);
        workNode.doWork(new WorkCallback() {
            @Override
            public void onWorkCompleted() {
                // Continues from the start node's index, so nodes with smaller ids are skipped.
                // For example, with ids 3, 7 and 9, startWithNode(7) runs 7 and then 9.
                findAndExecuteNextNodeIfExist(startIndex);
            }
        });
    }

    private void findAndExecuteNextNodeIfExist(final int previousIndex) {
        final int nextIndex = previousIndex + 1;
        if (nextIndex >= this.mFlowNodes.size()) {
            this.mFlowNodes.clear();
            return;
        }
        final WorkNode workNode = this.mFlowNodes.valueAt(nextIndex);
        if (workNode != null) {
            // If a node never calls onWorkCompleted, the chain stops at that node and the array is
            // not cleared.
            workNode.doWork(new WorkCallback() {
                @Override
                public void onWorkCompleted() {
                    findAndExecuteNextNodeIfExist(nextIndex);
                }
            });
        }
    }

    public static class Builder {

        private List<WorkNode> list;

        public Builder() {
            this.list = new ArrayList<>();
        }

        public Builder addNode(WorkNode workNode) {
            if (workNode != null) {
                this.list.add(workNode);
            }
            return this;
        }

        public WorkFlow build() {
            WorkFlow workFlow = new WorkFlow();
            for (WorkNode workNode : this.list) {
                // Nodes with the same id replace each other, so only the last one added remains.
                workFlow.mFlowNodes.append(workNode.getId(), workNode);
            }
            return workFlow;
        }

    }

}
