/*
 * Applies order ratio checks on decision submission, only for projects where
 * SrcWinruleUtils.isNeedValidateOrderRatio is true. It loads the project's opened, non-discarded
 * src_purlistf7 rows and keeps those whose result code is in the orderratio parameter's list.
 * Three checks follow: no kept row may have a zero share, shares of an item with several kept rows
 * must total 100, and their confirmed quantities must equal the item quantity. Each kind of
 * failure appends its own text to one message. The context fails only if that message is
 * non-empty.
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
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 定标信息提交时：按订单比例矩阵核对定标份额与定标数量
 */
public class SrcDecisionOrderRatioValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		verifyOrderRatio(context);
	}

	/**
	 * 需要校验订单比例矩阵时：定标份额不能为0；同一标的有多家供应商时，份额之和必须为100，定标数量之和必须等于标的数量
	 */
	protected void verifyOrderRatio(SrcValidatorData context) {
		StringBuilder sb = new StringBuilder();
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		// 是否需要校验订单比例矩阵
		if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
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

		String selectFields = "purlist.id,purlist.materialnane,result,entrystatus,orderratio,qty,cfmqty";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qFilter.toArray());
		Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
		// The default ",1,2,5," yields the codes 1, 2 and 5 once the blank pieces from the outer
		// commas are filtered out.
		String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);

		List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        // 必须填写定标份额
        boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result")))
                .filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
                .anyMatch(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("orderratio")) == 0);
        if (orderRatioIsBreak) {
            // The message names every counted result type joined with "/", not only the types that
            // have a zero share.
            String message = orderRatioIndex.stream()
							.map(result -> PdsLettersTypeEnum.fromVal(result).getName()).collect(Collectors.joining("/"));
            sb.append(String.format(ResManager.loadKDString("%1$s供应商份额不能为空。",
					"SrcDecisionOrderRatioValidator_0", "scm-src-opplugin"), message));
        }

        List<String> ratioResult = new ArrayList<String>(16);
        List<String> qtyResult = new ArrayList<String>(16);
		Map<String, List<DynamicObject>> purListMap = rows.stream()
				.filter(row -> orderRatioIndex.contains(row.getString("result")))
				.filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
				.collect(Collectors.groupingBy(row -> row.getString("purlist.id")));

		for (Map.Entry<String, List<DynamicObject>> purListEntry : purListMap.entrySet()) {
			List<DynamicObject> entries = purListEntry.getValue();
			// Items with a single kept row skip both the share sum and the quantity sum checks.
			if(entries.size() == 1){continue;}
				// 份额之和必须等于100
                BigDecimal ratioSum = entries.stream().map(e -> e.getBigDecimal("orderratio")).reduce(BigDecimal.ZERO,
                        BigDecimal::add);
                // compareTo ignores scale, so a sum of 100.00 passes; shares 60 and 30 sum to 90
                // and the item is listed.
                if (ratioSum.compareTo(new BigDecimal(100)) != 0) {
                    ratioResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
                }

            // 供应商定标数量之和与标的数量进行比较
            BigDecimal qtySum = entries.stream().map(e -> e.getBigDecimal("cfmqty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The first row supplies the item quantity; cfmqty 50 and 40 against qty 100 lists the
            // item.
            BigDecimal qty = entries.get(0).getBigDecimal("qty");
            if (qtySum.compareTo(qty) != 0) {
                qtyResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
            }
        }

        // 份额
		String ratioMaterialName = String.join(",", ratioResult);
        // Share failures are appended after any zero-share text and before quantity failures, so
        // the message keeps that order.
        if (StringUtils.isNotEmpty(ratioMaterialName)) {
            sb.append(String.format(
                    ResManager.loadKDString("标的名称为%1$s的份额之和需为100。", "SrcDecisionOrderRatioValidator_3",
                            "scm-src-opplugin"),
                    ratioMaterialName));
        }

        // 标的定标数量需要与原来数量相等
		String qtyMaterialName = String.join(",", qtyResult);
		if (StringUtils.isNotEmpty(qtyMaterialName)) {
			sb.append(String.format(
					ResManager.loadKDString("标的名称为“%1$s”的定标数量之和必须等于标的数量。",
							"SrcDecisionOrderRatioValidator_2", "scm-src-opplugin"),
					qtyMaterialName));
        }

		// Any one of the three checks failing is enough to fail the context with the combined
		// text.
		if (sb.length() > 0) {
			context.setMessage(sb.toString());
			context.setSucced(false);
		}
	}
}
