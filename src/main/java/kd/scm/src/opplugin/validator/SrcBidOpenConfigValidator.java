/*
 * Loads the bid-open configuration stored in the database under this bill's primary key and runs
 * the common submit validation for src_bidopen_config on it. A missing config passes. Any returned
 * messages are joined and reported as one failure.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcBidOpenConfigValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject cfgObj = ComponentUtils
            .getCompDataFromDB(context.getBillObj().getPkValue(), "src_bidopen",
                "src_bidopen_config");
        // No saved configuration means there is nothing to check, so the bill passes.
        if (null == cfgObj) {
            return;
        }
        List<String> messageList = SrcCommonValidatorHelper.validate(cfgObj,
            "src_bidopen_config", "submit", null, null);
        if (null != messageList && messageList.size() > 0) {
            // The messages are joined with no separator, so each message's own text has to keep
            // them apart.
            getUnSuccedResult(context, String.join("", messageList));
        }
    }

}
