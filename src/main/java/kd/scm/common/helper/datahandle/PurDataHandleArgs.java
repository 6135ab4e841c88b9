/*
 * Carries the inputs of one data-handle task as a mutable bean that callers fill through setters
 * before passing it on. Only the bill key, bill id, task config id and params can be read back
 * here.
 */
package kd.scm.common.helper.datahandle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Input arguments of a data-handle task: which source bill (type, entity key, id) the task works on,
 * the field that receives the result, the task config, whether a new (inter-organisation) task is
 * created, and free parameters. Travels as JSON (field-based serialisation).
 */
public class PurDataHandleArgs implements Serializable {

    /**
     * Java serialisation compares this value when reading an instance back, so an incompatible
     * change to the fields needs a new value.
     */
    private static final long serialVersionUID = 1L;

    /** Source bill type, e.g. the task config number ("srcprojectaudit"). */
    private String sourceBillType;
    /** Entity key of the source bill, e.g. "src_project". */
    private String sourceBillkey;
    /** Primary key of the source bill, as text. */
    private String sourceBillId;
    /** Field of the source bill that receives the task result. */
    private String sourceBillResultFiled;
    /** Id of the task config row. */
    private Long taskConfigId;
    /** 是否新增组织间任务 */
    private boolean createNewTask;
    /** Free parameters of the task. */
    private Map<String, Object> params = new HashMap<>();

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillkey() {
        return sourceBillkey;
    }

    public void setSourceBillkey(String sourceBillkey) {
        this.sourceBillkey = sourceBillkey;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceBillResultFiled(String sourceBillResultFiled) {
        this.sourceBillResultFiled = sourceBillResultFiled;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    /**
     * A Long rather than a long, so it stays null until a config is set.
     */
    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public void setCreateNewTask(boolean createNewTask) {
        this.createNewTask = createNewTask;
    }

    /**
     * Returns the live map, so entries a caller puts in stay on the args; it starts empty and is
     * null only if setParams was given null.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replaces the whole map rather than merging, so entries put in earlier are dropped.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
