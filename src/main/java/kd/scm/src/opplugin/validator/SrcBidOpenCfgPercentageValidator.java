/*
 * Checks the scoring ratios of a bid-opening configuration. The check runs only when the flow's
 * manual-score parameter is on, or when the source type is one of the four bid types. It needs the
 * ratios to total 100, with the wording of that message set by a system parameter. It also needs
 * nonzero technical and business ratios when the open type is "2" or "4" and evaluation is not by
 * project. Both failures are joined into one message on the context.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 竞价方式配置保存、提交前校验
 */
public class SrcBidOpenCfgPercentageValidator implements ISrcValidator {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		//校验技术与商务占比
		DynamicObject billObj = context.getBillObj();
		long sourceFlowId = context.getBillObj().getLong("projectf7.srctype.id");;
		// The manual-score flag is read from the pds_flowconfig extension parameters of the
		// project's source flow and converted to a boolean. Its default is false.
		boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "ismanualscoretask", false, context.getBillObj().getLong("projectf7.id")));//是否手工填写评标信息
		//参与校验的寻源方式编码
		Set<String> sourceTypeSet = SourceTypeEnums.getValues(
		        new String[] {SourceTypeEnums.BID.getValue(), SourceTypeEnums.BID2.getValue(), SourceTypeEnums.BID3.getValue(), SourceTypeEnums.BID4.getValue()});
        if(isManualScoreTask || sourceTypeSet.contains(billObj.getString("sourcetype.number"))) {	//启用手工填写评标信息参数 or 寻源方式在上述范围内
			BigDecimal tecPercent = billObj.getBigDecimal("ratio_tec");
			if(tecPercent.compareTo(BigDecimal.ZERO) == 0) {
			}
			BigDecimal bizPercent = billObj.getBigDecimal("ratio_biz");
			BigDecimal othPercent = billObj.getBigDecimal("ratio_oth");
			BigDecimal synPercent = billObj.getBigDecimal("ratio_syn");
			BigDecimal all = BigDecimal.ZERO;
			// With isbyproject set, only the synthesis ratio has to equal 100. Otherwise all four
			// ratios are summed. Example: 60 + 30 + 0 + 10 = 100 passes.
			if (billObj.getBoolean("isbyproject")) {
				//按包评标
				all = synPercent;
			} else {
				//不按包评标
				all = tecPercent.add(bizPercent).add(othPercent).add(synPercent);
			}
			BigDecimal hundred = new BigDecimal("100");
			StringBuilder sb = new StringBuilder();
			// compareTo ignores scale, so a total of 100.00 counts as equal to 100.
			if (hundred.compareTo(all) != 0) {
				Object isratio_othObj = ParamUtil.getParamObj( "0DUM2+6E41IA", "isratio_oth");
				// The parameter only changes the wording of the message. A null or false value
				// gives the technical-plus-business wording.
				if(Objects.nonNull(isratio_othObj) && (Boolean) isratio_othObj) {
					sb.append(String.format(ResManager.loadKDString(
							"技术+商务价格+商务综合占比的总和必须为100%1$s。",
							"SrcBidOpenCfgPercentageValidator_3", "scm-src-opplugin", new Object[] {}), "%"));
				}else {
					sb.append(String.format(ResManager.loadKDString(
							"技术+商务占比的总和必须为100%1$s。",
							"SrcBidOpenCfgPercentageValidator_1", "scm-src-opplugin", new Object[]{}),"%"));
				}
			}
			BigDecimal zero = new BigDecimal("0");
			boolean isAllOpen = isAllOpen(billObj);
			// This check can fail even when the total is right. Example: technical 100 and
			// business 0 sum to 100, but open type "2" still rejects the zero business ratio.
			if (isAllOpen && !billObj.getBoolean("isbyproject")
					 && (tecPercent.compareTo(zero) == 0 || bizPercent.compareTo(zero) == 0)) {
				sb.append(String.format(ResManager.loadKDString(
						"开标方式为“先开技术标，后开商务标”或“并行开技术标和商务标”，技术与商务的占比必须大于0%1$s。",
						"SrcBidOpenCfgPercentageValidator_2", "scm-src-opplugin", new Object[] {}),"%"));
			}
			// Both messages can be present, and they are joined with no separator.
			if (sb.length() > 0) {
				context.setMessage(sb.toString());
				context.setSucced(false);
			}
		}
	}

	/**
	 * 是否全部开标
	 */
	private boolean isAllOpen(DynamicObject billObj) {
		String openType = billObj.getString("opentype");
		// Only open types "2" and "4" count here. Any other value, including null, returns false.
		if ("2".equals(openType) || "4".equals(openType)) {
			return true;
		}
		return false;
	}
	
}
