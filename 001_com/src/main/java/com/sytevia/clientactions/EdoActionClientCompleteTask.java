package com.sytevia.clientactions;

/**
 * Accepts the action with no client-side work and always returns 0.
 */
public class EdoActionClientCompleteTask extends EdoBaseAction {

    @Override
    protected int executeInternal() {
        int ret = 0;

        return ret;
    }

}
