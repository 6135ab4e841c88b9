/*
 * Checks at decision submission that at least one entry row carries a positive amount or ratio.
 * verifyAmountOrRatio returns early in three cases: the bill's pentitykey is not src_decision, the
 * project's source type number is one of the two scheme-award values, or the project's sourcing
 * flow allows zero prices. Otherwise it scans entryentity. If no row has a positive amount, taxed
 * amount or either ratio, it sets the message and clears the success flag.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 定标提交时校验中标金额和中标比例
 * 
 * 
 */
public class SrcDecisionWinSupplierValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		this.verifyAmountOrRatio(context);
	}
	
	protected void verifyAmountOrRatio( SrcValidatorData context ) {
  	  
        String pentitykey = context.getBillObj().getString("pentitykey");
          if (!Objects.equals(pentitykey, "src_decision")) {
              return;
          }
        String sourceType = context.getBillObj().getString("projectf7.sourcetype.number");
        Set<String> sourceTypeSet = SourceTypeEnums.getValues(new String[] { SourceTypeEnums.SCHEME_AWARD.getValue(), SourceTypeEnums.SCHEME_AWARD2.getValue() });
        if (sourceTypeSet.contains(sourceType)) {
            return;
        }
        DynamicObjectCollection entryRows = context.getBillObj().getDynamicObjectCollection("entryentity");
        StringBuilder  message = new StringBuilder();
        // Project id and flow id are read through the projectf7 reference rather than the bill's
        // own key. They feed the flow configuration lookup, which defaults to "0".
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("projectf7"));
        long sourceFlowId = context.getBillObj().getLong("projectf7.srctype.id");
        boolean isAllowZeroPrice = PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isAllowZeroPrice", "0", projectId));
        if(isAllowZeroPrice){
        	return;
        }
        // One positive field on one row is enough. A row with amount 0, taxamount 0, orderratio 0
        // and orderratio1 10 passes. An empty entry list makes anyMatch false, so the bill fails.
        boolean anyMatch = entryRows.stream().anyMatch(e->{
        	return e.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0 ||
        			e.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0 ||
        			e.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) > 0 ||
        			e.getBigDecimal("orderratio1").compareTo(BigDecimal.ZERO) > 0;
        });
        if(!anyMatch) {
            message.append(ResManager.loadKDString("中标未税金额、中标未税占比、中标含税金额、中标含税占比均为0，请点击“综合计算”按钮后再提交。",
                    "SrcDecisionWinSupplierValidator_1", "scm-src-opplugin", new Object[0]));
        }

        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
	}
}
