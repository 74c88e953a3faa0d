/*
 * The signal a WorkNode sends when its step finishes, which lets the next step run.
 */
package com.lorlabex.tools.workflow;

public interface WorkCallback {

    void onWorkCompleted();
}
