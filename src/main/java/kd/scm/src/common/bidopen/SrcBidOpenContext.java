/*
 * Carries the project id read by pushScoreTask and the old-data delete step; it is 0 until set.
 */
package kd.scm.src.common.bidopen;

/**
 * State of one bid-open step: the project it works on.
 */
public class SrcBidOpenContext {

    private long projectId;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
