// Stand-in for the host platform's type: users' roles and permitted orgs, kept in the store as rows of
// perm_userrole {user, org, role, includesub} and perm_userorg {user, org, allorg}.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Query;

/**
 * Answers role and permitted-org lookups by filtering store rows with Query.matching, and grants a
 * role by saving a new row only when no row for the same user, org and role exists, so a repeated
 * grant adds no duplicate.
 */
public class PermissionServiceHelper {
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : Query.matching("perm_userrole", new QFilter("user", "=", userId).toArray())) {
            roles.add(row.getString("role"));
        }
        return roles;
    }

    /** Grants (isAssign) or revokes the roles of each org in assignInfo; includeSub per org is kept on a grant. */
    public static boolean userAssignRole(Long userId, String orgViewType, Map<Long, List<String>> assignInfo,
            Map<Long, Boolean> includeSub, boolean isAssign) {
        for (Map.Entry<Long, List<String>> entry : assignInfo.entrySet()) {
            for (String role : entry.getValue()) {
                QFilter filter = new QFilter("user", "=", userId).and("org", "=", entry.getKey()).and("role", "=", role);
                if (!isAssign) {
                    DeleteServiceHelper.delete("perm_userrole", filter.toArray());
                } else if (Query.matching("perm_userrole", filter.toArray()).isEmpty()) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                    row.set("user", userId);
                    row.set("org", entry.getKey());
                    row.set("role", role);
                    row.set("includesub", includeSub != null && Boolean.TRUE.equals(includeSub.get(entry.getKey())));
                    SaveServiceHelper.save(new DynamicObject[] {row});
                }
            }
        }
        return true;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Query.matching("perm_userorg", new QFilter("user", "=", userId).toArray())) {
            all = all || row.getBoolean("allorg");
            if (row.getLong("org") != 0L) {
                orgs.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
