/*
 * Creates open-control details for the context's project, but only when that project exists in
 * src_project_base with isopencontrol set.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

/**
 * <p>开标控制明细生成处理器 <br>
 * 项目启用开标控制时生成开标控制明细<br>
 */
public class SrcOpenControlDetailCreater implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        
        QFilter qfilter = new QFilter("id", "=", context.getProjectId());
        qfilter.and("isopencontrol", "=", true);
        
        // exists only tests for a matching row. A missing project or a false flag ends the handler
        // before any detail is created.
        if(!QueryServiceHelper.exists("src_project_base", qfilter.toArray())) {
            return;
        }
        
        PdsOpenControlFacade.createControlDetail(context);
    }

}
