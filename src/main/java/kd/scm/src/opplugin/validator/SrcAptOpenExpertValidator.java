/*
 * Blocks opening of the qualification-review bid when, for any selected package, fewer experts
 * have signed in than a config row requires. Config rows with a positive expertcount are loaded
 * for the project. Sign-ins are fetched from src_memberclarify and grouped by config row id, and
 * each row that belongs to a selected package is compared with its sign-in count. All shortfalls
 * are collected into one message and the data is marked unsuccessful.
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
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 资审开标校验：校验资审评委签到人数是否符合要求
 */
public class SrcAptOpenExpertValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // 项目id
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if (projectId == 0) {
            return;
        }
        String entityName = validatorData.getBillObj().getDataEntityType().getName();
        // 资审配置页实体
        String cfgEntityName = "src_aptitudeconfigf7";
        // The second audit entity reads its own config entity; any other entity name falls back to
        // src_aptitudeconfigf7.
        if ("src_aptitudeaudit2".equals(entityName)) {
            cfgEntityName = "src_aptitudeconfig2f7";
        }
        // 配置了评委人数的配置行
        QFilter cfgfilter = new QFilter("billid", "=", projectId).and("expertcount", ">", 0L);
        String selectFields = DynamicObjectUtil.getSelectfields(cfgEntityName, false);
        DynamicObject[] cfgRows = BusinessDataServiceHelper.load(cfgEntityName, selectFields,
                cfgfilter.toArray());
        if (cfgRows == null || cfgRows.length == 0) {
            // 没有配置评委人数
            return;
        }

        // 配置行id
        Set<Long> cfgEntryIds = Arrays.asList(cfgRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // 所有签到成功的评委
        QFilter signfilter = new QFilter("project.id", "=", projectId).and("srcentryid", "in", cfgEntryIds)
                .and("issignin", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "srcentryid,bidder.id",
                signfilter.toArray());
        // The grouping keys are strings, so the lookup below uses cfgRow.getString("id") rather
        // than the long id to match them.
        Map<String, List<DynamicObject>> signMap = rows.stream().collect(Collectors.groupingBy(e -> e.getString("srcentryid")));

        StringBuilder message = new StringBuilder();

        // 已选择包件
        Set<Long> selectPackageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, entityName);

        // 签到信息按配置行id记录，逐行校验签到人数
        for (DynamicObject cfgRow : cfgRows) {

            long packageId = cfgRow.getLong("package.id");
            // Rows for packages not chosen for this opening are skipped even when their sign-ins
            // fall short.
            if (!selectPackageIds.contains(packageId)) {
                continue;
            }

            // 配置行id
            String key = cfgRow.getString("id");
            // 评委签到名单
            List<DynamicObject> signList = signMap.get(key);
            // A row with no sign-ins has no map entry, so null is counted as zero.
            int expertNum = signList == null ? 0 : signList.size();

            // Example: expertcount 3 with 2 signed-in experts fails and appends a line showing 2
            // against 3; 3 or more passes.
            if (expertNum < cfgRow.getInt("expertcount")) {
                // 不能开标
                String note = SrcClarifyUtils.getScorerNote(cfgRow);
                // The header line is added once, before the first failing row's detail.
                if (message.length() == 0) {
                    message.append(ResManager.loadKDString("资审评委签到人数不符合要求，不能开标。\n", "SrcAptOpenExpertValidator_3",
                            "scm-src-opplugin", new Object[] {}));
                }

                String context = ResManager.loadKDString("%1$s评委签到人数（%2$s），不符合要求（%3$s）。",
                        "SrcAptOpenExpertValidator_5", "scm-src-opplugin", new Object[] {});
                message.append(String.format(context, note, expertNum, cfgRow.getInt("expertcount")));
            }

        }

        if (!StringUtils.isBlank(message.toString())) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }

    }

}
