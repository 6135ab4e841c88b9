/*
 * Checks that each entry row of the bill has at least as many scorers as its required expert
 * count. A null bill, or an empty or absent entry, passes. Messages for all short rows are
 * gathered and set on the context together as one failure.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.collections.CollectionUtils;

public class SrcBidOpenCfgExpertCountValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        if (null == context.getBillObj()) {
            return;
        }
        DynamicObjectCollection rows = context.getBillObj()
            .getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        StringBuilder message = new StringBuilder();
        int index = 0;
        for (DynamicObject row : rows) {
            // The index goes up before the skip, so it matches the row's real position in the
            // entry, including rows that are skipped.
            index++;
            // A null expert count is read as 0, and rows with a count of 0 need no scorers at all.
            int expertCount = row.get("expertcount") == null ? 0
                : row.getInt("expertcount");
            if (expertCount == 0) {
                continue;
            }
            DynamicObjectCollection scorers = row
                .getDynamicObjectCollection("scorer");
            int scorersSize;
            if (CollectionUtils.isEmpty(scorers)) {
                scorersSize = 0;
            } else {
                scorersSize = scorers.size();
            }
            // Only too few scorers is an error, and extra scorers pass. Example: an expert count
            // of 3 with 2 scorers adds a message citing 2 and 3.
            if (scorersSize < expertCount) {
                message.append(String.format(
                    ResManager.loadKDString(
                        "第%1$s行的评委人数（%2$s），不符合要求（%3$s）。",
                        "SrcBidOpenCfgExpertCountValidator_2",
                        "scm-src-opplugin", new Object[] {}),
                    index, scorersSize, expertCount));
            }
        }
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }

    }
}
