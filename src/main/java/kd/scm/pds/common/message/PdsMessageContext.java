/*
 * Carries a supplier notification from the step that reads the configuration to the step that
 * builds the notify bill. PdsMessageUtils fills the two maps in place through their getters; the
 * other values are plain setters. Both maps are LinkedHashMaps, so the notify bill gets its rows
 * in the order the letters types were added.
 */
package kd.scm.pds.common.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a notification to suppliers is built from: the source bill, its project, which letters go
 * out by which send types with which templates (filled by PdsMessageUtils).
 */
public class PdsMessageContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity name of the source bill. "src_project" makes getProjectObj use the bill's own id as
     * the project.
     */
    private String srcBillType;
    private long srcBillId;
    /**
     * May be null. getProjectObj then loads the project from the source bill id alone.
     */
    private DynamicObject srcBillObj;
    /**
     * The project the notify bill is linked to. It may be the source bill itself when no project
     * row is found.
     */
    private DynamicObject projectObj;
    /** letters type (PdsLettersTypeEnum value) -> send types. */
    private Map<String, List<String>> lettersTypeSendTypesMap = new LinkedHashMap<>();
    /** "lettersType_sendType" -> message template. */
    private Map<String, DynamicObject> lettersTypeSendTypeTplObjMap = new LinkedHashMap<>();
    /**
     * Copied onto the new notify bill's onlyshowwindetail field.
     */
    private boolean onlyShowWinDetail;

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public DynamicObject getSrcBillObj() {
        return srcBillObj;
    }

    public void setSrcBillObj(DynamicObject srcBillObj) {
        this.srcBillObj = srcBillObj;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    /**
     * Returns the field itself rather than a copy, which is how callers fill the map.
     */
    public Map<String, List<String>> getLettersTypeSendTypesMap() {
        return lettersTypeSendTypesMap;
    }

    public Map<String, DynamicObject> getLettersTypeSendTypeTplObjMap() {
        return lettersTypeSendTypeTplObjMap;
    }

    public boolean isOnlyShowWinDetail() {
        return onlyShowWinDetail;
    }

    public void setOnlyShowWinDetail(boolean onlyShowWinDetail) {
        this.onlyShowWinDetail = onlyShowWinDetail;
    }
}
