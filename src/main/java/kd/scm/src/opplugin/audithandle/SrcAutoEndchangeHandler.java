/*
 * Finds out whether a decision notice of business type D exists for this project and bill entity.
 * When one does, it builds a separate context carrying a field map for a src_bidchange bill,
 * reuses or creates that bill, and submits and audits it. createChangeContext copies the project
 * bill, id and param map into the new context. It then calls initValueMap, which stores the field
 * map in paramMap2 under "src_bidchange" and sets the template as the source object.
 * SrcBidChangeUtil reads that context.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
*  流标<p>
*  如果当前项目关联了决策通知单，则审核的时候自动发布流标公告并完成流标的审核。<p>
*/
public class SrcAutoEndchangeHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 审核时自动发起流标并提交、审核流标单
     */
    @Override
    public void process(ExtPluginContext args) {
        if (!isNeedChange(args)) {
            return;
        }
        // The caller's bill becomes the project object of the new context, so the change bill is
        // built from the audited project.
        ExtPluginContext context = createChangeContext(args);
        // 获得流标单
        DynamicObject changeObj = SrcBidChangeUtil.getBidChangeBill(context);
        // An existing change bill is reused, and a new one is created only when none is found for
        // this context.
        if (null == changeObj) {
            changeObj = SrcBidChangeUtil.createBidChangeBill(context);
        }
        // 提交、审核流标单
        PdsCommonUtils.doOperation(changeObj, "submit");
        // Submit runs before audit, the order the operations are called in.
        PdsCommonUtils.doOperation(changeObj, "audit");
    }

    /**
     * 创建流标上下文
     */
    public ExtPluginContext createChangeContext(ExtPluginContext args) {
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectObj(args.getBillObj());
        context.setProjectId(args.getProjectId());
        context.setParamMap(args.getParamMap());
        // 填充变更数据
        initValueMap(context);
        return context;
    }

    /**
     * 填充变更数据
     */
    public void initValueMap(ExtPluginContext context) {
        Map<String, Object> valueMap = new HashMap<String, Object>(8);
        valueMap.put("changesource", "3");
        // 项目
        valueMap.put("project", context.getProjectId());
        // When the param map's "template" value converts to 0, the pds_tplconfig record numbered
        // SYS042 is used instead.
        long templateId = PdsCommonUtils.object2Long(context.getParamMap().get("template"));
        if (templateId == 0) {
            templateId = PdsCommonUtils.getBasedataIdByNumber("pds_tplconfig", "SYS042");
        }
        // 流标模板
        valueMap.put("template", templateId);
        // The loaded template is kept as the context's source object alongside its id in the map.
        DynamicObject changeType = BusinessDataServiceHelper.loadSingle(templateId, "pds_tplconfig");
        context.setSourceObj(changeType);
        // 备注
        valueMap.put("remark", ResManager.loadKDString("发布流标公告后自动终止项目。", "SrcAutoEndchangeHandler_0",
                "scm-src-opplugin", new Object[0]));
        // 业务类型
        valueMap.put("biztype", context.getProjectObj().getLong("biztype.id"));
        // 组织
        valueMap.put("org", context.getProjectObj().getLong("org.id"));
        // 当前节点
        valueMap.put("currentnode",
                PdsCommonUtils.getNodeIdByEntityName(context.getProjectObj().getDataEntityType().getName()));
        context.getParamMap2().put("src_bidchange", valueMap);

    }

    /**
     * 判断是否要发布流标变更
     */
    public boolean isNeedChange(ExtPluginContext args) {
        // A notice must match all three conditions: srcbillid is the project id, biztype is D, and
        // pentitykey is this bill's entity name.
        QFilter qfilter = new QFilter("srcbillid", "=", args.getProjectId());
        qfilter.and("biztype", "=", "D");
        qfilter.and("pentitykey", "=", args.getBillObj().getDataEntityType().getName());
        if (QueryServiceHelper.exists("src_decisionnotice", qfilter.toArray())) {
            return true;
        } else {
            return false;
        }
    }

}
