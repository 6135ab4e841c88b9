/*
 * Mutable state of one enrolment, passed through the IPdsEnrollHandler steps in turn. Early steps
 * set the project, supplier and bill; later steps read them, add invitation and enrolment rows to
 * the lists, and may mark failure or record errors. Every list getter returns the live list, so
 * changes made by one step are seen by the next.
 */
package kd.scm.pds.common.enroll;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The state of one supplier's enrolment in a sourcing project, handed from one enrolment step to the next.
 */
public class PdsEnrollContext {

    /** 寻源项目 */
    private DynamicObject projectObj;

    /** 寻源项目ID */
    private long projectId;

    /** 报名供应商ID */
    private long supplierId;

    /** 报名单 */
    private DynamicObject billObj;

    /** 报名的标段（多选基础资料行，fbasedataid 为标段） */
    private List<DynamicObject> packageObjs = new ArrayList<>();

    /** 项目的管理方式（"2" 按标段） */
    private String manageType;

    /** 是否自动发布 */
    private boolean autoPublish;

    /** 报名是否成功 */
    private boolean succed = true;

    /** 选中的邀请供应商行（src_supplierinvite） */
    private List<DynamicObject> selectSupplierList = new ArrayList<>();

    /** 创建的报名供应商行（src_enrollsupplier） */
    private List<DynamicObject> enrollSupplierList = new ArrayList<>();

    /** 各步骤记录的错误 */
    private final List<String> errorMessages = new ArrayList<>();

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    /**
     * Not derived from projectObj; setting one leaves the other as it was, so steps should set
     * both.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /**
     * Steps add package rows to this list directly; setPackageObjs replaces it with whatever is
     * given, null included.
     */
    public List<DynamicObject> getPackageObjs() {
        return packageObjs;
    }

    public void setPackageObjs(List<DynamicObject> packageObjs) {
        this.packageObjs = packageObjs;
    }

    public String getManageType() {
        return manageType;
    }

    public void setManageType(String manageType) {
        this.manageType = manageType;
    }

    public boolean isAutoPublish() {
        return autoPublish;
    }

    public void setAutoPublish(boolean autoPublish) {
        this.autoPublish = autoPublish;
    }

    /**
     * Starts true and is reset only through setSucced; logErrorMessage records errors without
     * changing it.
     */
    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    /**
     * Empty at first; steps fill it in place or replace it through the setter.
     */
    public List<DynamicObject> getSelectSupplierList() {
        return selectSupplierList;
    }

    public void setSelectSupplierList(List<DynamicObject> selectSupplierList) {
        this.selectSupplierList = selectSupplierList;
    }

    /**
     * Empty at first; the rows a step creates are added here for the steps after it.
     */
    public List<DynamicObject> getEnrollSupplierList() {
        return enrollSupplierList;
    }

    public void setEnrollSupplierList(List<DynamicObject> enrollSupplierList) {
        this.enrollSupplierList = enrollSupplierList;
    }

    /**
     * The list is final with no setter, so every step adds to the same list.
     */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
