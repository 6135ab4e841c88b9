/*
 * Checks a sourcing project against the stored src_project record with the same key and against
 * the bid nodes of its flow. Every failed rule appends its localized message to one buffer, so all
 * problems come back together in a single unsuccessful result. The node checks, the header
 * comparisons and the flow parameter lookup all read the stored record, not the edited bill.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.SubEntryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/***
 * 校验计划填报阶段，基础信息数据与原项目不一致
 *
 */
public class SrcProjectBaseInfoValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        StringBuilder sb = new StringBuilder(64);
        DynamicObject billObj = context.getBillObj();
        // Loads by the bill's own primary key, so billObj holds the values being edited and
        // projectObj the values last saved for the same project.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(),
                "src_project");

        // Opening modes "2" and "4" need both the technical-bid and business-bid nodes and must
        // not be combined with a scorer-task node; both checks can fire and append two messages.
        if ("2".equals(billObj.getString("opentype")) || "4".equals(billObj.getString("opentype"))){
            if (!SrcBidCompTplUtil.hasNode(projectObj,"src_bidassess") ||
                    !SrcBidCompTplUtil.hasNode(projectObj,"src_compare")){
                sb.append(ResManager.loadKDString("当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术标后开商务标”或“并行开技术标和商务标”。","SrcProjectBaseInfoValidator_7", "scm-src-opplugin", new Object[0]));
            }
            if (SrcBidCompTplUtil.hasNode(projectObj,"src_scorertask")){
                sb.append(ResManager.loadKDString("当前流程含开标与评标节点，开标方式只能为“同时开技术标和商务标”或“报价即开标(非密封报价)”。","SrcProjectBaseInfoValidator_6", "scm-src-opplugin", new Object[0]));
            }
        }

        if ("4".equals(billObj.getString("opentype"))){
            // Mode "4" also needs the business-bid node to be a subsidiary node: a missing node,
            // or one whose entity type is not SubEntryType, fails.
            DynamicObject bizNode = SrcBidCompTplUtil.getCurrNode(projectObj, "src_compare", false);
            if (null == bizNode || !(bizNode.getDataEntityType() instanceof SubEntryType)){
                sb.append(ResManager.loadKDString("当前流程没有开商务标附属节点，开标方式不能为“并行开技术标和商务标”。","SrcProjectBaseInfoValidator_8", "scm-src-opplugin", new Object[0]));
            }
        }

        // The four header fields are compared as strings, and each mismatch adds its own message.
        if (!billObj.getString("managetype").equals(projectObj.getString("managetype"))){
            sb.append(ResManager.loadKDString("寻源项目表头的管理方式与基本信息组件不一致，请重新选择。","SrcProjectBaseInfoValidator_1", "scm-src-opplugin", new Object[0]));
        }
        if (!billObj.getString("taxtype").equals(projectObj.getString("taxtype"))){
            sb.append(ResManager.loadKDString("寻源项目表头的价格录入方式与基本信息组件不一致，请重新选择。","SrcProjectBaseInfoValidator_2", "scm-src-opplugin", new Object[0]));
        }
        if (!billObj.getString("decisiontype").equals(projectObj.getString("decisiontype"))){
            sb.append(ResManager.loadKDString("寻源项目表头的决标方式与基本信息组件不一致，请重新选择。","SrcProjectBaseInfoValidator_3", "scm-src-opplugin", new Object[0]));
        }
        if (!billObj.getString("tendertype").equals(projectObj.getString("tendertype"))){
            sb.append(ResManager.loadKDString("寻源项目表头的招标方式与基本信息组件不一致，请重新选择。","SrcProjectBaseInfoValidator_4", "scm-src-opplugin", new Object[0]));
        }
        // The negotiation-control flag is read from the flow configuration of the project's
        // sourcing type and defaults to false, so a negotiation scheme is demanded only when the
        // flag is on.
        long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
        // 系统控制项是否需要进行议价管控
        boolean isNeedNegotiateControl = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
                "pds_flowconfig", sourceFlowId, "isNeedNegotiateControl", Boolean.FALSE, SrmCommonUtil.getPkValue(projectObj)));
        if (isNeedNegotiateControl && null == billObj.get("negscheme")){
            sb.append(ResManager.loadKDString("本流程需要进行议价管控，请选择议价管控方案。","SrcProjectBaseInfoValidator_5", "scm-src-opplugin", new Object[0]));
        }
        // An empty buffer means every rule passed, and the context is left untouched.
        if (sb.length() > 0){
            getUnSuccedResult(context, sb.toString());
        }
    }
}
