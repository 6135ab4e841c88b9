/*
 * Requires at least one invited supplier on a project before fees are charged, unless the
 * project's source flow is set to auto-publish. It honours the needValidate flag of
 * SrcValidatorData, which SrcPaymanageCfgValidator clears when the project has no fee check to
 * make.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPaymanageCfgSupplierValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        if (!validatorData.isNeedValidate()) {
            return;
        }
        // Skips bills that are not src_paymanage and whose tendertype is "2"; a src_paymanage bill
        // always goes on to the supplier check.
        if (!"src_paymanage".equals(validatorData.getBillObj().getDataEntityType().getName()) 
                && "2".equals(
                validatorData.getBillObj().getString("tendertype"))) {
            return;
        }
        StringBuilder verifyMessage = new StringBuilder();
        
        long projectId = SrmCommonUtil.getPkValue(validatorData.getBillObj());
        long sourceFlowId = SrmCommonUtil.getPkValue(validatorData.getBillObj().getDynamicObject("srctype"));
        // Reads the isautopublish extension parameter of the pds_flowconfig record for the bill's
        // srctype with a default of false, so a missing setting still requires invited suppliers.
        boolean isAutoPublish = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isautopublish",
                false, SrmCommonUtil.getPkValue(validatorData.getBillObj())));
        if(!isAutoPublish){
            // Looks for any src_supplierinvite row of this project with isinvite true; one such
            // row is enough.
            QFilter supplierFilter = new QFilter("billid", QCP.equals, projectId);
            supplierFilter.and("isinvite", QCP.equals, Boolean.TRUE);
            if (!QueryServiceHelper.exists("src_supplierinvite", supplierFilter.toArray())) {
                verifyMessage.append(ResManager.loadKDString("当前项目需要收费，请先邀请供应商。", "SrcPaymanageCfgSupplierValidator_0", "scm-src-opplugin"));
            }
        }

        if (verifyMessage.length() > 0) {
            validatorData.setMessage(verifyMessage.toString());
            validatorData.setSucced(false);
        }
    }

}
