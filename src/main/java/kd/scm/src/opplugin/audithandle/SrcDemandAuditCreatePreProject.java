/*
 * Creates a pre-project (src_preproject) from an audited demand and links it back to the demand.
 * initContext reloads the demand, stops for multi-scene demands, and stops for flows without a
 * pre-project node. createPreProject builds, saves and reloads the new bill. setDemandPushStatus
 * writes the new project's id and number onto the demand. The steps share the context: verifyOk
 * set to false ends process, targetObj carries the loaded flow, and billObj is replaced by the
 * reloaded demand. projectId and projectObj are set for the last step.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
* 招标需求审核 自动生成预申请项目
*/
public class SrcDemandAuditCreatePreProject implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 1. 初始化
        initContext(context);
        // A false flag from initContext means no pre-project is created and the demand is not
        // changed.
        if (!context.isVerifyOk()) {
            return;
        }
        // 2. 创建预申请项目
        createPreProject(context);
        if (!context.isVerifyOk()) {
            return;
        }
        // 3. 回写招标需求状态
        setDemandPushStatus(context);

    }

    /**
     * 加载数据 判断多场景
     */
    public void initContext(ExtPluginContext context) {
        // 源单
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), "src_demand");
        // 多场景直接退出 不生成
        if (billObj.getBoolean("ismultiscene")) {
            // Multi-scene demands stop here, so none of the later steps run.
            context.setVerifyOk(false);
            return;
        }
        // 判断询价流程配置是否包含预申请节点
        long flowId = billObj.getLong("srctype2.id");
        // The flow qualifies only if one of its node entries has the pre-project business node,
        // and queryOne returns null when none does.
        QFilter qfilter = new QFilter("id", "=", flowId);
        qfilter.and("entrynode.biznode", "=", PdsBizNodeEnums.PREPROJECT.getId());
        DynamicObject flowObj = QueryServiceHelper.queryOne("pds_flowconfig", "entrynode.template.id",
                qfilter.toArray());
        if (null == flowObj) {
            context.setVerifyOk(false);
            return;
        }
        // The full flow is loaded because createPreProject reads the template from its entrynode
        // collection.
        flowObj = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        context.setTargetObj(flowObj);
        // The reloaded demand replaces the context's bill, so later steps read from it and save
        // it.
        context.setBillObj(billObj);
    }

    /**
     * 创建预申请单 并生成分录数据 保存
     */
    public void createPreProject(ExtPluginContext context) {

        DynamicObject billObj = context.getBillObj();
        // 获得单据ID
        long projectId = SrcProjectUtil.createNewBillId("src_preproject",
                billObj.getString("sourcetype2.number"), billObj.getLong("srctype2.id"), true);
        // An id of 0 means no bill id was produced, so creation stops and the demand is left
        // unlinked.
        if (projectId == 0) {
            context.setVerifyOk(false);
            return;
        }
        context.setProjectId(projectId);
        // 加载预申请单
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_preproject");
        // A null load also sets the flag false, so setDemandPushStatus is skipped.
        if (null == projectObj) {
            context.setVerifyOk(false);
            return;
        }
        projectObj.set("bidname", billObj.getString("title"));
        projectObj.set("org", billObj.getLong("org.id"));
        projectObj.set("managetype", billObj.getString("srctype2.managetype"));// 管理方式以询价类型为准
        projectObj.set("sourceclass", billObj.getLong("srctype2.sourceclass.id"));
        // 设置业务类型
        SrcProjectUtil.setBizTypeDefaultValue(projectObj, billObj.getDynamicObject("biztype"));
        // The template comes from the flow's pre-project node entry, which initContext found.
        long templateId = context.getTargetObj().getDynamicObjectCollection("entrynode").stream()
                .filter(node -> node.getLong("biznode.id") == PdsBizNodeEnums.PREPROJECT.getId()).findFirst().get()
                .getLong("template.id");
        projectObj.set("template", templateId);
        projectObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        projectObj.set("bizstatus",ProcessStatusEnums.PROCESSING.getValue());
        projectObj.set("currentnode", PdsBizNodeEnums.PREPROJECT.getId());
        // The node name is read through the currentnode reference set just above.
        projectObj.set("currentnodename", projectObj.get("currentnode.name"));

        // 源头单据 ID
        projectObj.set("source", context.getBillId());
        // 场景改为基础资料类型 分录第一条数据
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entry");
        // Only the first entry row's key becomes the scene, and an empty entry leaves scene unset.
        if (rows.size() > 0) {
            projectObj.set("scene", rows.get(0).getPkValue());
        }
        projectObj.set("ispreproject", "1");
        projectObj.set("createtime", billObj.get("createtime"));
        projectObj.set("creator", billObj.get("creator"));
        // 生成分录数据
        SrcProjectUtil.createEntryData(projectObj);
        PdsCommonUtils.saveDynamicObjects(projectObj);
        
        // The bill is reloaded after saving, and setDemandPushStatus reads its billno from this
        // copy.
        projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_preproject");
        context.setProjectObj(projectObj);
    }

    /**
     * 回写招标需求：关联预申请单并更新场景状态
     */
    public void setDemandPushStatus(ExtPluginContext context) {

        DynamicObject billObj = context.getBillObj();
        // These three fields point the demand at the new pre-project entity and id.
        billObj.set("parentid", context.getProjectId());
        billObj.set("pentitykey", "src_preproject");
        billObj.set("entitykey", "src_demand_comp");
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entry");
        // Only the first entry row gets the status, project id and project number, which matches
        // the row used as the scene.
        if (rows.size() > 0) {
            rows.get(0).set("scenestatus", "B");
            // 预申请数据
            rows.get(0).set("project", context.getProjectId());
            rows.get(0).set("projectno", context.getProjectObj().getString("billno"));
        }
        PdsCommonUtils.saveDynamicObjects(billObj);
    }

}
