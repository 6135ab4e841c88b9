/*
 * Reads a flow-configuration switch for the bill's source flow and, when it is on, rewrites every
 * bid-open package of the project, then pushes score tasks or deletes earlier open data, and
 * finally resets the project's open status. process runs these three steps in that order.
 * autoBidOepn and autoPushScoreTask each branch on the operation key. On "audit", packages are
 * marked opened and score tasks are pushed. On any other key, the package flags and dates are
 * cleared and the old open data is deleted.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenOldDataDelete;

/**
*  控制是否自动开标和推送评分任务
*/
public class SrcAutoBidOpenHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        // The returned names are bill properties to prepare for process; srctype backs the
        // srctype.id read below.
        Set<String> proSet = new HashSet<String>(2);
        proSet.add("sourceclass");
        proSet.add("srctype");
        return proSet;
    }

    @Override
    public void process(ExtPluginContext context) {
        // The source flow id selects which pds_flowconfig record the auto-open parameter is read
        // from, scoped to the current project.
        long sourceFlowId = context.getBillObj().getLong("srctype.id");

        // 参数：询价类型定义 - 是否自动开标并推送评分任务
        boolean isAutoOpenAndPushScoreTask = PdsCommonUtils
                .object2Boolean(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
                        "isAutoOpenAndPushScoreTask", "0", context.getProjectId()));
        // With the switch off, no package is touched, no task is pushed and the open status is
        // left as it is.
        if (!isAutoOpenAndPushScoreTask) {
            return;
        }
        // 自动开标
        autoBidOepn(context);
        // 推送评分任务或删除开标旧数据
        autoPushScoreTask(context);
        // 设置开标状态
        SrcBidOpenFacade.setProjectOpenStatus(context.getProjectId());
    }

    /**
     * @Description 自动开标
     */
    public void autoBidOepn(ExtPluginContext context) {
        // Packages are matched by billid equal to the project id, and only the flag, date and user
        // fields rewritten below are loaded.
        QFilter openFilter = new QFilter("billid", "=", context.getProjectId());
        String selectFields = "istecopen,istecassess,isbizopen,tecopendate,tecopenuser,tecassessdate,bizopendate,bizopenuser";
        DynamicObject[] openObjs = BusinessDataServiceHelper.load("src_bidopenpackage", selectFields,
                openFilter.toArray());
        // With no packages nothing is saved here, but process still goes on to push tasks or
        // delete data and to set the open status.
        if (openObjs == null || openObjs.length == 0) {
            return;
        }
        for (DynamicObject openObj : openObjs) {
            // Any key other than "audit" takes the else branch, which sets the flags to "0" and
            // nulls each date and user.
            if ("audit".equals(context.getOperationKey())) {
                openObj.set("istecopen", "1");
                openObj.set("tecopendate", TimeServiceHelper.now());
                openObj.set("tecopenuser", RequestContext.get().getCurrUserId());
                openObj.set("istecassess", "1");
                openObj.set("tecassessdate", TimeServiceHelper.now());
                openObj.set("isbizopen", "1");
                openObj.set("bizopendate", TimeServiceHelper.now());
                openObj.set("bizopenuser", RequestContext.get().getCurrUserId());
            } else {
                openObj.set("istecopen", "0");
                openObj.set("tecopendate", null);
                openObj.set("tecopenuser", null);
                openObj.set("istecassess", "0");
                openObj.set("tecassessdate", null);
                openObj.set("isbizopen", "0");
                openObj.set("bizopendate", null);
                openObj.set("bizopenuser", null);
            }
        }
        // All packages are saved in one call after the loop, so either branch's values are written
        // together.
        PdsCommonUtils.saveDynamicObjects(openObjs);
    }

    /**
     * @Description 推送评分任务/删除开标旧数据
     */
    public void autoPushScoreTask(ExtPluginContext context) {
        // On audit, score tasks are pushed for the whole bill with the "allopen" mode and an empty
        // list. Otherwise a context holding only the project id drives the old-data deletion.
        if ("audit".equals(context.getOperationKey())) {
            SrcBidOpenFacade.pushScoreTask(null, context.getBillObj(), "allopen", Collections.emptyList(),
                    "pushscore");
        } else {
            SrcBidOpenContext bidOpenContext = new SrcBidOpenContext();
            bidOpenContext.setProjectId(context.getProjectId());
            SrcBidOpenOldDataDelete bidOpenOldDataDelete = new SrcBidOpenOldDataDelete();
            bidOpenOldDataDelete.process(bidOpenContext);
        }
    }

}
