/*
 * Reads the sourcing application parameters and turns the comma-separated award-result codes into
 * a set.
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.scm.common.util.ParamUtil;

/**
 * Sourcing application parameters.
 */
public class PdsParameterUtils {

    /** Application of the sourcing parameters. */
    private static final String APP_ID = "0DUM2+6E41IA";

    /**
     * The award-result values that count as winning (定标结果), from the application parameter
     * "orderratio" (comma-separated codes such as ",1,2,5,"); ",1,2,5," when it is not set.
     */
    public static Set<String> getResultValueSet() {
        Object value = ParamUtil.getParamObj(APP_ID, "orderratio");
        String text = value == null || String.valueOf(value).trim().isEmpty() ? ",1,2,5," : String.valueOf(value);
        Set<String> results = new LinkedHashSet<>();
        // Empty and blank pieces are skipped and the rest are trimmed in order, so ",1,2,5," gives
        // {1, 2, 5} and " 3 , 3" gives {3}.
        for (String code : text.split(",")) {
            if (!code.trim().isEmpty()) {
                results.add(code.trim());
            }
        }
        return results;
    }
}
