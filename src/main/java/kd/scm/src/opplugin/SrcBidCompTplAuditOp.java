/*
 * On audit of a bid component template bill, moves the bill forward in its flow. Validators check
 * audit and parent status first. After the transaction the bills are reloaded, each bill not yet
 * ended is marked handled and its current flow entry updated, and bills that need audit also
 * advance to the next node. For extension objects the matching src_project records copy the new
 * current node, and the source plan update plugin runs. Bills and projects are saved together at
 * the end.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.opplugin.validator.SrcBidCompTplAuditValidator;
import kd.scm.src.opplugin.validator.SrcBidCompTplParentStatusValidator;

public class SrcBidCompTplAuditOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("currentnodename");
        e.getFieldKeys().add("currentnode");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("entrymainflow.biznode");
        e.getFieldKeys().add("entrymainflow.bizobject");
        e.getFieldKeys().add("entrymainflow.extobject");
        e.getFieldKeys().add("entrymainflow.isflowchart");
        e.getFieldKeys().add("entrymainflow.flowbillstatus");
        e.getFieldKeys().add("entrymainflow.flowbizstatus");
        e.getFieldKeys().add("entrymainflow.nodename");
        e.getFieldKeys().add("entrysubflow.subbiznode");
        e.getFieldKeys().add("entrysubflow.subisaudit");
        e.getFieldKeys().add("entrysubflow.subbizobject");
        e.getFieldKeys().add("entrysubflow.subextobject");
        e.getFieldKeys().add("entrysubflow.subisflowchart");
        e.getFieldKeys().add("entrysubflow.subflowbillstatus");
        e.getFieldKeys().add("entrysubflow.subflowbizstatus");
        e.getFieldKeys().add("entrysubflow.subnodename");
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // An empty batch returns before objs[0] is read.
        if (objs.length == 0) {
            return;
        }
        // Whether the bills are extension objects is decided from the first bill and applied to
        // the whole batch.
        boolean isExtObj = SrcBidCompTplUtil.isExtObj(objs[0]);
        // 重新加载单据
        Object[] pkVals = new Object[objs.length];
        for(int i = 0; i < objs.length; i++) {
        	pkVals[i] = objs[i].getPkValue();
        }
        // Reloading by primary key with the same entity type fetches full bills, not just the
        // prepared fields, before they are changed and saved.
        objs = BusinessDataServiceHelper.load(pkVals, objs[0].getDynamicObjectType());
        DynamicObject[] projectObjs = null;
        Map<Long, DynamicObject> projectIdMap = new HashMap<>(pkVals.length);
        if (isExtObj) {
            // 批量获取寻源项目
            QFilter filter = new QFilter("id", "in", pkVals);
            // Projects are fetched in one query by the same ids as the bills, and the map lets
            // each bill find its project by its own id.
            projectObjs = BusinessDataServiceHelper.load("src_project", "id,currentnode,currentnodename", filter.toArray());
            for (DynamicObject projectObj : projectObjs) {
            	projectIdMap.put(projectObj.getLong("id"), projectObj);
            }
        }
        for (DynamicObject obj : objs) {
            // 已结束的不需要更新
            boolean isEnded = SrcProjectUtil.isEnded(obj);
            if (isEnded == false) {
                // 业务状态修改为‘已处理’
                obj.set("bizstatus", SrcBizStatusEnum.HANDLED.getVal());
                // 更新当前流转节点状态
                SrcBidCompTplUtil.updateCurrFlowEntryNode(obj,e.getOperationKey());
                // 需要审核的组件 更新节点信息
                if (SrcBidCompTplUtil.isNeedAudit(obj)) {
                    // 更新流转节点信息
                    SrcBidCompTplUtil.updateNextNode(obj, SrcBizStatusEnum.PROCESSING.getVal());
                    // 更新当前节点信息
                    SrcBidCompTplUtil.updateCurrentNode(obj);
                    DynamicObject projectObj = projectIdMap.get(obj.getLong("id"));
					// 修改寻源项目的当前节点
                    if (null != projectObj) {
                        // The node fields are copied after updateCurrentNode so the project
                        // receives the bill's new current node.
                        updateProjectByExt(obj, projectObj);
                    }
                    // 更新寻源计划
                    updateSourcePlan(obj);
                }
            }
        }
        // Saving happens once for the whole batch; projects are saved only when they were loaded
        // for extension objects.
        SaveServiceHelper.save(objs);
        if (null != projectObjs) {
            SaveServiceHelper.save(projectObjs);
        }
    }

	public void updateProjectByExt(DynamicObject extObj, DynamicObject projectObj) {
		// Only currentnode and currentnodename are copied; the project keeps its other fields.
		projectObj.set("currentnode", extObj.get("currentnode"));
		projectObj.set("currentnodename", extObj.get("currentnodename"));
	}
    

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators run before the transaction, so rejected bills never reach
        // endOperationTransaction.
        e.addValidator(new SrcBidCompTplAuditValidator());
        e.addValidator(new SrcBidCompTplParentStatusValidator());
    }

    // 执行更新寻源计划的扩展插件
    public void updateSourcePlan(DynamicObject billObj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        // The operation key is fixed to audit whatever operation triggered this, and the plugin
        // key is the SrcBidCompTplUpdatePlan class simple name.
        context.setOperationKey("audit");
        ExtPluginFactory.executeExtplugin(SrcBidCompTplUpdatePlan.class.getSimpleName(), context, false);
    }

}
