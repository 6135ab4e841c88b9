/*
 * Stops a supplier tender or quote from going on when every line of its purchase list has been
 * discarded, unless the sourcing flow of the referenced project allows zero prices. The flow
 * parameter is read by the project's sourcing type id and project id, and defaults to "0" when
 * unset.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 投标清单所有标的都已弃标, 不能再继续采购与投标流程
 *
 */
public class SrcPurlistDiscardValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		String pentitykey = billObj.getString("pentitykey");
		if (!Objects.equals(pentitykey, "tnd_tenderbill") && !Objects.equals(pentitykey, "tnd_quotebill")) {
			return;
		}

		long projectId = billObj.getLong("projectf7.id");
		long sourceFlowId = billObj.getLong("projectf7.srctype.id");
		// 获取是否允许零价
		boolean isAllowZeroPrice = PdsCommonUtils.object2Boolean(ExtParameterUtils
				.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isAllowZeroPrice", "0", projectId));
		if (isAllowZeroPrice) {
			return;
		}

		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// This early return matters: allMatch on an empty stream is true, so without it an empty
		// list would be rejected as all discarded.
		if (CollectionUtils.isEmpty(rows)) {
			return;
		}
		boolean isAllDiscarded = rows.stream().allMatch(e -> {
			// 如果是标的已弃标
			if (e.getBoolean("isdiscarded")) {
				return true;
			}
			return false;
		});

		// A single kept line is enough to pass; the message wording depends on whether the bill is
		// a tender or a quote.
		if (isAllDiscarded) {
			if (Objects.equals(pentitykey, "tnd_tenderbill")) {
				context.setMessage(ResManager.loadKDString("该采购清单的所有标的均已弃标，不能允许投标。",
						"SrcPurlistDiscardValidator_0", "scm-src-opplugin", new Object[0]));
			} else {
				context.setMessage(ResManager.loadKDString("该采购清单的所有标的均已弃标，不能允许报价。",
						"SrcPurlistDiscardValidator_1", "scm-src-opplugin", new Object[0]));
			}
			context.setSucced(false);
		}
	}
}
