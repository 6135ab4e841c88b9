/*
 * Carries a project id, the shared SrcGlobalCalcContext, the award flag and the loaded
 * purchase-list rows from one calculation step to the helpers it calls; loadOpenedRows fills the
 * rows.
 */
package kd.scm.src.common.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * State of one calculation step: the project it runs for, the shared outcome, the
 * option to derive award results, and the purchase-list rows it works on.
 */
public class SrcCalcContext {

    private long projectId;

    private SrcGlobalCalcContext gcontext;

    /** when true the ranking also sets the award results (rank 1 wins) */
    private boolean isSetResult;

    /**
     * Starts empty rather than null, and the setter keeps it that way, so loops over it need no
     * null check.
     */
    private DynamicObject[] purlistObjs = new DynamicObject[0];

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public SrcGlobalCalcContext getGcontext() {
        return gcontext;
    }

    public void setGcontext(SrcGlobalCalcContext gcontext) {
        this.gcontext = gcontext;
    }

    public boolean isSetResult() {
        return isSetResult;
    }

    public void setSetResult(boolean isSetResult) {
        this.isSetResult = isSetResult;
    }

    public DynamicObject[] getPurlistObjs() {
        return purlistObjs;
    }

    public void setPurlistObjs(DynamicObject[] purlistObjs) {
        // Null is stored as an empty array.
        this.purlistObjs = purlistObjs == null ? new DynamicObject[0] : purlistObjs;
    }
}
