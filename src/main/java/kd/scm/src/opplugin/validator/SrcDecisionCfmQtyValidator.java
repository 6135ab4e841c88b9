/*
 * Checks, on decision submission, that the confirmed quantities for each purchase-list item match
 * that item's quantity. One of three rules applies, chosen by the confirmQty extension parameter.
 * The check does nothing when SrcWinruleUtils.isNeedValidateOrderRatio holds, which is exactly
 * when SrcDecisionOrderRatioValidator runs its checks, so the two never both check one project.
 * Qualifying src_purlistf7 rows are grouped by purchase-list id, and their cfmqty values are
 * summed and compared with the item qty. Names of failing items are joined into one message.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 定标信息提交时：核对定标数量之和与原数量
 */
public class SrcDecisionCfmQtyValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		verifyCfmQty(context);
	}

	/**
	 * 按参数confirmQty核对定标数量之和：1等于原数量，2小于或等于原数量，3大于或等于原数量
	 */
	protected void verifyCfmQty(SrcValidatorData context) {
		StringBuilder sb = new StringBuilder();
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		if(SrcWinruleUtils.isNeedValidateOrderRatio(projectId)){
			return;
		}
		// "1" is passed as the fallback value, which selects the equal-sum rule.
		String cfmQtyType = (String) ExtParameterUtils.getExtParameterValueByPluginname("pds_validatorconfig",
				this.getClass().getName(), "confirmQty", "1");
		String message = null;
		// Any value other than 1, 2 or 3 leaves message null, and the method returns below without
		// touching the context.
		switch (cfmQtyType) {
		    case "1":
		        message = ResManager.loadKDString("定标数量之和应等于原数量，请检查。", "SrcDecisionCfmQtyValidator_4", "scm-src-opplugin");
		    	break;
		    case "2" :
		    	message = ResManager.loadKDString("定标数量之和应小于或等于原数量，请检查。", "SrcDecisionCfmQtyValidator_5", "scm-src-opplugin");
	            break;
		    case "3":
		    	message = ResManager.loadKDString("定标数量之和应大于或等于原数量，请检查。", "SrcDecisionCfmQtyValidator_6", "scm-src-opplugin");
	        default:
		}
		
		if (null == message) {
			return;
		}

		QFilter qFilter = new QFilter("project.id", "=", projectId);
		qFilter.and("isdiscarded", "=", "0");
		qFilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
		// A null or empty purlist id list means every item of the project is checked; otherwise
		// only the given items are.
		if (null != context.getPurlistIds() && context.getPurlistIds().size() > 0) {
			qFilter.and("purlist", "in", context.getPurlistIds());
		}

		String selectFields = "purlist.id,purlist.materialnane,result,entrystatus,qty,cfmqty";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qFilter.toArray());
		// The orderratio parameter lists the result codes whose rows are counted; when absent,
		// ",1,2,5," is used, and the blank pieces from the outer commas are dropped, giving 1, 2
		// and 5.
		Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
		String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);
		List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

		List<String> qtyResult = new ArrayList<String>(16);
		// Rows are kept only when their result is in that list and their entrystatus is opened,
		// then grouped per purchase-list item.
		Map<String, List<DynamicObject>> purListMap = rows.stream()
				.filter(row -> orderRatioIndex.contains(row.getString("result")))
				.filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
				.collect(Collectors.groupingBy(row -> row.getString("purlist.id")));

		for (Map.Entry<String, List<DynamicObject>> purListEntry : purListMap.entrySet()) {
			List<DynamicObject> entries = purListEntry.getValue();
			if(entries.size() == 1){
			}

			// 供应商定标数量之和与标的数量进行比较
			BigDecimal qtySum = entries.stream().map(e -> e.getBigDecimal("cfmqty"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			// The first row of the group supplies the item quantity. Example: qty 100 with cfmqty
			// 60 and 40 sums to 100 and passes every rule; 60 and 30 give 90, failing rules 1 and
			// 3 but passing rule 2.
			BigDecimal qty = entries.get(0).getBigDecimal("qty");
			boolean isVerifyOk = false;
			// cfmQtyType can only be 1, 2 or 3 here, since other values returned earlier.
			switch (cfmQtyType) {
			    case "1":
			    	if (qtySum.compareTo(qty) == 0) {
						isVerifyOk = true;
					}
			    	break;
			    case "2":
			    	if (qtySum.compareTo(qty) <= 0) {
						isVerifyOk = true;
					}
			    	break;
			    case "3":
			    	if (qtySum.compareTo(qty) >= 0) {
						isVerifyOk = true;
					}
			    	break;
			}
            // Each failing item adds its material name once, because it has exactly one group.
            if (!isVerifyOk) {
                qtyResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
            }
		}

		// 汇总定标数量不符合要求的标的
		String qtyMaterialName = String.join(",", qtyResult);
		if (StringUtils.isNotEmpty(qtyMaterialName)) {
			// Failing names are joined with commas and put before the rule text, e.g. items A and
			// B give one sentence naming "A,B".
			sb.append(String.format(
					ResManager.loadKDString("标的名称为“%1$s”的%2$s", "SrcDecisionCfmQtyValidator_3", "scm-src-opplugin"),
					qtyMaterialName, message));
        }

		if (sb.length() > 0) {
			context.setMessage(sb.toString());
			context.setSucced(false);
		}
	}
}
