/*
 * Mutable state passed from an operation to its extension handlers and from one handler to the
 * next. Bill, project, operation and view go in; success, verification and message come out; two
 * free maps carry anything else. ExtPluginFactory.executeExtplugin reads isSucced to decide
 * whether to stop, and in continue mode records failures through setSucced and setMessage. The
 * bill id and entity id fall back to the bill object, so a caller may set only the bill.
 */
package kd.scm.pds.common.extplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * The state handed from an operation to its extension handlers and from one handler to the next.
 */
public class ExtPluginContext {

    /** 当前单据 */
    private DynamicObject billObj;

    /** 当前单据ID */
    private long billId;

    /** 寻源项目 */
    private DynamicObject projectObj;

    /** 寻源项目ID */
    private long projectId;

    /** 操作编码 */
    private String operationKey;

    /** 实体编码 */
    private String entityId;

    /** 当前界面 */
    private IFormView view;

    /** 源数据 */
    private DynamicObject sourceObj;

    /** 目标数据 */
    private DynamicObject targetObj;

    /** 是否成功 */
    private boolean succed = true;

    /** 校验是否通过 */
    private boolean verifyOk = true;

    /** 提示信息 */
    private String message;

    /** 参数 */
    private Map<String, Object> paramMap = new HashMap<>();

    /** 参数2 */
    private Map<String, Object> paramMap2 = new HashMap<>();

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** The bill id that was set, else the primary key of the bill. */
    public long getBillId() {
        // Falls back only when no id was set (still 0) and the key is numeric, e.g. billId 0 with
        // key 123L gives 123; a text key gives 0.
        if (billId == 0L && billObj != null && billObj.getPkValue() instanceof Number) {
            return ((Number) billObj.getPkValue()).longValue();
        }
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    /**
     * Not derived from projectObj; the two are kept separately, so set both.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The entity id that was set, else the entity of the bill. */
    public String getEntityId() {
        // Falls back to the bill's entity name only when no entity id was set; with no bill
        // either, the result is null.
        if (entityId == null && billObj != null) {
            return billObj.getDataEntityType().getName();
        }
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    /**
     * Starts true; in continue mode a handler exception sets it false, and in stop mode a false
     * value ends the run before the next handler.
     */
    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    /**
     * Separate from the success flag and starts true; executeExtplugin does not read it, so
     * handlers and callers decide what it means.
     */
    public boolean isVerifyOk() {
        return verifyOk;
    }

    public void setVerifyOk(boolean verifyOk) {
        this.verifyOk = verifyOk;
    }

    /**
     * In continue mode, the messages of failing handlers are appended here, one per line, after
     * any existing text.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Live map, empty at first and shared by all handlers of a run; setParamMap replaces it.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Live map with no setter, so handlers can only add to the one created with the context.
     */
    public Map<String, Object> getParamMap2() {
        return paramMap2;
    }
}
