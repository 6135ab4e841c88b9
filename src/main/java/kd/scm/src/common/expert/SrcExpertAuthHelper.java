/*
 * Checks, with one existence query on src_expert, whether a user is still bound to another enabled
 * expert record besides the given one.
 */
package kd.scm.src.common.expert;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 专家用户权限。
 */
public class SrcExpertAuthHelper {

    /** whether another enabled expert (src_expert, enable "1") is linked to the same user */
    public static boolean hasOtherActiveExpert(long userId, long currentExpertId) {
        QFilter filter = new QFilter("user", "=", userId);
        // Excluding the given expert's own id keeps it from counting itself, so a user with only
        // this expert gives false.
        filter.and("id", "!=", currentExpertId);
        filter.and("enable", "=", "1");
        return QueryServiceHelper.exists("src_expert", filter.toArray());
    }
}
