/*
 * When project-member permission control is on, checks that the bill's member table names at least
 * one member with the project-leader role SYS001; validate reads the switch and validateProjectMan
 * runs the check.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 
 * <p>启用项目成员权限控制时，校验项目成员是否包含项目负责人角色
 */
public class SrcProjectManManagerValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;
    
    @Override
    public void validate(SrcValidatorData context) {
        Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");

        // Only an explicit false turns the check off; a missing (null) parameter still runs it.
        if (null != isbidderAuth && !(Boolean)isbidderAuth){
            return;
        }
        
        validateProjectMan(context);
    }
    
    /**
     *  功能描述:项目成员表不为空时，至少有一个项目成员的角色是:项目负责人(SYS001)
     * @param context
     */
    public void validateProjectMan(SrcValidatorData context) {
        
        DynamicObject billObj = context.getBillObj();
        
        if (null == billObj) {
            return;
        }
        
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // A null or empty member table passes, since the rule applies only once members have been
        // entered.
        if (rows == null || rows.size() == 0) {
            return; 
        }

        // Rows without a role are skipped before the role number is read; for example, roles
        // SYS002 and SYS001 yield one match, so the bill passes.
        List<DynamicObject> projectLeaderList = rows.stream()
                .filter(e -> null != e.get("bizrole") && e.getString("bizrole.number").equals("SYS001"))
                .collect(Collectors.toList());

        if (projectLeaderList.size() == 0) {
            getUnSuccedResult(context, String.format(ResManager.loadKDString("启用项目成员权限控制时，项目成员须包含项目负责人角色。",
                    "SrcProjectManManagerValidator_0", "scm-src-opplugin", new Object[0])));
            return;
        }
    }
}
