package kd.scm.src.common.score;

/**
 * State of one assessment-status update: the project and whether all of its packages are scored.
 */
public class SrcScoreContext {

    private long projectId;

    private boolean allScored;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public boolean isAllScored() {
        return allScored;
    }

    public void setAllScored(boolean allScored) {
        this.allScored = allScored;
    }
}
