/*
 * Lists the purchase-list items of a project that have no valid quote and fails the validation
 * with their names. getValidPurlistIds collects the purlist ids of src_purlistf7 rows in OPENED
 * entry status. getINValidPurlistRows then loads the materialnane of the project's billtype "1"
 * rows whose id is outside that set. The overloaded validate joins those names into the message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcNoValidQuotedPurlistValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        StringBuilder message = new StringBuilder();
        // The validated bill is the project itself, so its primary key is the project id used by
        // both queries.
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        
        DynamicObjectCollection rows = this.getINValidPurlistRows(projectId
                , this.getValidPurlistIds(projectId));
        if (null != rows && rows.size() > 0) {
            this.validate(rows, message);
        }
        if (message.length() > 0) {
            context.setMessage(message.toString());
            context.setSucced(false);
        }
    }
    
    public Set<Long> getValidPurlistIds(long projectId) {
        QFilter qfilters = new QFilter("project", QCP.equals, projectId);
        qfilters.and("entrystatus", QCP.equals, ProjectStatusEnums.OPENED.getValue());
        qfilters.and("isbizitem", QCP.equals, "0");
        
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilters.toArray());
        
        // Collecting into a set drops duplicate purlist ids coming from several rows.
        return rows.stream().map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
    }
    
    public DynamicObjectCollection getINValidPurlistRows(long projectId, Set<Long> validIds) {
        QFilter qfilters = new QFilter("project", QCP.equals, projectId);
        qfilters.and("billtype", QCP.equals, "1");
        qfilters.and("isbizitem", QCP.equals, "0");
        // Only rows whose id is absent from the valid set are returned; the isbizitem filter
        // matches the one in getValidPurlistIds.
        qfilters.and("id", QCP.not_in, validIds);
        return QueryServiceHelper.query("src_purlistf7", "materialnane", qfilters.toArray());
    }
    
    public void validate(DynamicObjectCollection rows, StringBuilder message) {
        for (DynamicObject row : rows) {
            // The first name is preceded by the header text and later names by "、", so rows A and
            // B give the header followed by "A、B". A builder that is already non-empty skips the
            // header.
            message.append(message.length() == 0 ? 
                    ResManager.loadKDString("以下标的无有效报价(供应商未报价或全部弃标的)，建议发起标的流标变更：",
                            "SrcNoValidQuotedPurlistValidator_1", "scm-src-opplugin") : "、")
                .append(row.getString("materialnane"));
        }

    }
}
