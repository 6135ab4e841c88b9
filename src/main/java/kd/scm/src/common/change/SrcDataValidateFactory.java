/*
 * Checks a change bill before it is handled. It fails with a message when the bill is missing,
 * names no project, or names a project that does not exist; otherwise it returns a successful
 * result for the same event.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.change.HandleEvent;

/**
 * Checks that a sourcing change bill (src_bidchange) can be applied: the bill exists and names a sourcing
 * project (src_project) that exists.
 */
public class SrcDataValidateFactory extends DataValidateFactory {

    public SrcDataValidateFactory(DynamicObject bidChangeObj) {
        super(bidChangeObj);
    }

    @Override
    public DataChangeResult validate() {
        HandleEvent event = getValidateEvent();
        DynamicObject bidChangeObj = event.getObj();
        // Checked first so getLong is never called on a missing bill.
        if (bidChangeObj == null) {
            return new DataChangeResult(false,
                    ResManager.loadKDString("变更单不存在。", "SrcDataValidateFactory_0", "scm-src-common"), event);
        }
        long projectId = bidChangeObj.getLong("project.id");
        // A zero id fails without a query; otherwise one existence query against src_project
        // decides.
        if (projectId == 0L || !QueryServiceHelper.exists("src_project", projectId)) {
            return new DataChangeResult(false, ResManager.loadKDString("变更单未指定寻源项目，或寻源项目不存在。",
                    "SrcDataValidateFactory_1", "scm-src-common"), event);
        }
        return new DataChangeResult(true, null, event);
    }
}
