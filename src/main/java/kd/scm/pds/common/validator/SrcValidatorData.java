/*
 * Holds one validation run's bill, form view, entity, operation and purchase-list limit, set once
 * by the helper, plus the per-check plug-in id, verdict and message that the helper resets before
 * each check.
 */
package kd.scm.pds.common.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * The bill under check and the outcome of one check, shared by the checks of one validation run.
 */
public class SrcValidatorData {

    /** 校验单据 */
    private DynamicObject billObj;

    /** 当前界面 */
    private IFormView view;

    /** 业务对象（校验的实体编码） */
    private String bizObject;

    /** 操作编码 */
    private String operation;

    /** 当前校验插件的配置ID（pds_validatorconfig），无配置时为0 */
    private long pluginId;

    /** 只校验这些采购清单（为空时不限） */
    private Set<Long> purlistIds;

    /** 是否通过 */
    private boolean succed = true;

    /** 不通过的提示 */
    private String message;

    /** 后续校验是否需要执行 */
    private boolean needValidate = true;

    public DynamicObject getBillObj() {
        return billObj;
    }

    /**
     * The same bill object is handed to every check of the run, so a change one check makes is
     * seen by the checks after it.
     */
    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Zero means no pds_validatorconfig row names the running check's class.
     */
    public long getPluginId() {
        return pluginId;
    }

    public void setPluginId(long pluginId) {
        this.pluginId = pluginId;
    }

    public Set<Long> getPurlistIds() {
        return purlistIds;
    }

    public void setPurlistIds(Set<Long> purlistIds) {
        this.purlistIds = purlistIds;
    }

    /**
     * The helper reads this right after each check; false sends the message into its result list.
     */
    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    /**
     * A null message of a failed check is reported as an empty string.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNeedValidate() {
        return needValidate;
    }

    public void setNeedValidate(boolean needValidate) {
        this.needValidate = needValidate;
    }
}
