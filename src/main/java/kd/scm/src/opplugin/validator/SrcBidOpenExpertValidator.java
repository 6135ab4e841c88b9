/*
 * Blocks bid opening when too few scorers have signed in for any scoring configuration row of the
 * project. It loads the project's src_bidopenconfig rows that require a positive expertcount. It
 * then counts the signed-in src_memberclarify rows per config row id and compares each count with
 * that row's requirement. Every shortfall adds one line to a single message, placed under a
 * general heading. The validator data is marked failed with that message only when at least one
 * row falls short.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 开标前校验评委签到人数是否符合设置要求
 */
public class SrcBidOpenExpertValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // The bill's primary key is taken as the project id; a zero key ends the check without
        // querying anything.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if (projectId == 0) {
            return;
        }
        QFilter cfgfilter = new QFilter("billid", "=", projectId);
        // Rows with an expertcount of 0 or less set no requirement, so they are excluded at query
        // time and can never produce a shortfall.
        cfgfilter.and("expertcount", ">", 0L);

        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopenconfig", false);
        DynamicObject[] cfgRows = BusinessDataServiceHelper.load("src_bidopenconfig", selectFields, cfgfilter.toArray());
        if (cfgRows == null || cfgRows.length == 0) {
            return;
        }
        // The config row ids are the srcentryid values that sign-in rows point at, so this set
        // links the two queries.
        Set<Long> cfgEntryIds = Arrays.asList(cfgRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        QFilter signfilter = new QFilter("project.id", "=", projectId).and("srcentryid", "in", cfgEntryIds)
                .and("issignin", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "srcentryid", signfilter.toArray());

        // Grouping by the string form of srcentryid lets the loop below look up by
        // cfgRow.getString("id"); a config row with no sign-ins has no group at all.
        Map<String, List<DynamicObject>> signMap = rows.stream().collect(Collectors.groupingBy(e -> e.getString("srcentryid")));

        StringBuilder message = new StringBuilder();
        for (DynamicObject cfgRow : cfgRows) {
            String key = cfgRow.getString("id");
            List<DynamicObject> signList = signMap.get(key);
            // A missing group counts as zero, e.g. expertcount 3 with two signed-in rows gives 2 <
            // 3 and adds a message line.
            int expertNum = signList == null ? 0 : signList.size();
            if (expertNum < cfgRow.getInt("expertcount")) {
                String note = SrcClarifyUtils.getScorerNote(cfgRow);
                // The heading is written once, just before the first shortfall line.
                if (message.length() == 0) {
                    message.append(ResManager.loadKDString("评委签到人数不符合要求，不能开标。\n",
                            "SrcBidOpenExpertValidator_3", "scm-src-opplugin"));
                }
                message.append(String.format(ResManager.loadKDString("%1$s评委签到人数（%2$s），不符合要求（%3$s）。",
                        "SrcBidOpenExpertValidator_5", "scm-src-opplugin"), note, expertNum, cfgRow.getInt("expertcount")));

            }
        }
        // A blank message means every loaded row met its count, and the validator data is left
        // untouched.
        if (!StringUtils.isBlank(message.toString())) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }

    }
}
