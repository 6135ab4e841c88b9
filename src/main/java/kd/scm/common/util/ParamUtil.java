/*
 * Reads one application parameter from the system parameter cache at root organisation level.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Application parameters.
 */
public class ParamUtil {

    /**
     * The value of one application parameter of the app (e.g. "0DUM2+6E41IA" for sourcing), read for
     * the root organisation; null when it is not set.
     */
    public static Object getParamObj(String appId, String paramKey) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId(appId);
        // The lookup always uses the root organisation, whatever organisation the caller works in.
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A missing parameter map and a missing key both give null, so callers must check before
        // casting.
        return params == null ? null : params.get(paramKey);
    }
}
