/*
 * Marks the project's undecided invitation letters in tnd_inviteletter as decided and stamps each
 * one with the current time. process supplies the bill's own id as the project id, and
 * updateInviteLetter does the query and save.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcDecisionAuditOpInviteLetter implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // The bill's own id is used as the project id for the letter query.
        long projectId = context.getBillObj().getLong("id");
        updateInviteLetter("tnd_inviteletter", projectId);
    }

    /**
     * 更新询价函中间表成已决策
     */
    public void updateInviteLetter(String entityName, long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        // Only letters still in status A and of the INVITE letter type are loaded, so letters
        // already decided keep their earlier cfmdate.
        qfilter.and("cfmstatus", "=", "A");// 未决策
        qfilter.and("supletterstype", "=", PdsLettersTypeEnum.INVITE.getVal());
        DynamicObject[] inviteObjs = BusinessDataServiceHelper.load(entityName, "cfmstatus,cfmdate",
                qfilter.toArray());
        // With no matching letters, the method returns before any save.
        if (inviteObjs.length == 0) {
            return;
        }
        for (DynamicObject inviteObj : inviteObjs) {
            inviteObj.set("cfmstatus", ProjectStatusEnums.DECIDED.getValue());
            inviteObj.set("cfmdate", TimeServiceHelper.now());
        }
        // All changed letters are saved in a single call after the loop.
        PdsCommonUtils.saveDynamicObjects(inviteObjs);
    }
}
