/*
 * Carries the state shared by the add-supplier handlers. The facade copies its arguments into it,
 * runs the handlers registered under a name, and reads results such as the tender supplier row or
 * the component row back out. Members are plain field accessors, so every handler sees and changes
 * the same maps and rows. The three caching maps start as empty HashMaps, while the lookup maps,
 * supplier list and excluded-field set stay null until set.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.sdk.annotation.SdkPublic;

/**
 * Bill object, bill id, project id and the success flag used by the facade come from
 * ExtPluginContext, which also declares the source and target row accessors overridden below.
 */
@SdkPublic
public class SrcAddSupplierContext extends ExtPluginContext {

    /**
     * 寻源包ID
     */
    private long packageId;

    /**
     * 供应商ID
     */
    private long supplierId;

    /**
     * (待添加的供应商)邀请单供应商集合
     */
    private List<DynamicObject> tenderSupObjs;

    /**
     * 采购清单  key:采购清单标的分录ID  value: 采购清单标的分录行
     */
    private Map<String, DynamicObject> purlistCompMap;

    /**
     * 采购清单  key:组件值   value:组件表头行
     */
    private Map<String, DynamicObject> compMap;

    /**
     * 当前轮次
     */
    private String turns;

    /**
     * 采购清单标的分录ID
     */
    private long purlistId;

    /**
     * 实体
     */
    private String entityname;

    /**
     * 源数据分录行
     */
    private DynamicObject sourceObj;

    /**
     * 目标分录行
     */
    private DynamicObject targetObj;

    /**
     * 邀请单行
     */
    private DynamicObject tenderSupObj;

    /**
     * 待设置的组件行
     */
    private DynamicObject compObj;

    /**
     * 当前元数据属性
     */
    private DataEntityPropertyCollection properties;

    /**
     * 排除掉的字段
     */
    private Set<String> excFields;

    /**
     * 供应商名称
     */
    private String supplierName;

    /**
     * 采购清单相同来源pur_key：采购清单标的分录_供应商id  value：标的原始数据的对象
     */
    private Map<String, DynamicObject> prePurlistMap = new HashMap<>();

    /**
     * 采购清单组件对应需要清空值的报价事项map
     * key:组件值   value:需要清空值的字段
     */
    private Map<String, List<String>> noValueFieldMap = new HashMap<>();

    /**
     * key:组件值 value：采购清单标的分录的元数据属性
     */
    private Map<String, DataEntityPropertyCollection> propertiesMap = new HashMap<>();

    /**
     * 磋商单
     */
    private DynamicObject negBillObj;

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * Filled by createInviteSupplier just before the invite-supplier handlers run.
     */
    public List<DynamicObject> getTenderSupObjs() {
        return tenderSupObjs;
    }

    public void setTenderSupObjs(List<DynamicObject> tenderSupObjs) {
        this.tenderSupObjs = tenderSupObjs;
    }

    /**
     * Keyed by the purlist entry id as a string, so purlistId 1001 is looked up as "1001"; it is
     * null until set, and the purlist-entry handler reads it without a null check.
     */
    public Map<String, DynamicObject> getPurlistCompMap() {
        return purlistCompMap;
    }

    public void setPurlistCompMap(Map<String, DynamicObject> purlistCompMap) {
        this.purlistCompMap = purlistCompMap;
    }

    /**
     * Keyed by component number; the purlist-entry handler adds newly created headers to this same
     * map object, so the caller's map gains them too.
     */
    public Map<String, DynamicObject> getCompMap() {
        return compMap;
    }

    public void setCompMap(Map<String, DynamicObject> compMap) {
        this.compMap = compMap;
    }

    public String getTurns() {
        return turns;
    }

    public void setTurns(String turns) {
        this.turns = turns;
    }

    public long getPurlistId() {
        return purlistId;
    }

    public void setPurlistId(long purlistId) {
        this.purlistId = purlistId;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    /**
     * Set by setEntryValue before the value-copy handlers run and replaced on the next call, so it
     * only describes the copy in progress.
     */
    @Override
    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    @Override
    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    @Override
    public DynamicObject getTargetObj() {
        return targetObj;
    }

    @Override
    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void setProperties(DataEntityPropertyCollection properties) {
        this.properties = properties;
    }

    /**
     * Result of createPurlistEntry; a run that finds no original row leaves the previous value in
     * place.
     */
    public DynamicObject getCompObj() {
        return compObj;
    }

    public void setCompObj(DynamicObject compObj) {
        this.compObj = compObj;
    }

    public DynamicObject getTenderSupObj() {
        return tenderSupObj;
    }

    public void setTenderSupObj(DynamicObject tenderSupObj) {
        this.tenderSupObj = tenderSupObj;
    }

    /**
     * The purlist-entry handler replaces this set on each run rather than adding to it.
     */
    public Set<String> getExcFields() {
        return excFields;
    }

    public void setExcFields(Set<String> excFields) {
        this.excFields = excFields;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * Key is purlist entry id, underscore, supplier id, e.g. 1001 and 55 give "1001_55"; a null
     * map is accepted and the handler checks for it.
     */
    public Map<String, DynamicObject> getPrePurlistMap() {
        return prePurlistMap;
    }

    public void setPrePurlistMap(Map<String, DynamicObject> prePurlistMap) {
        this.prePurlistMap = prePurlistMap;
    }

    /**
     * Cache of clear-field lists per component number, built once per component by the
     * purlist-entry handler.
     */
    public Map<String, List<String>> getNoValueFieldMap() {
        return noValueFieldMap;
    }

    public void setNoValueFieldMap(Map<String, List<String>> noValueFieldMap) {
        this.noValueFieldMap = noValueFieldMap;
    }

    /**
     * Cache of the purlist row property collection per component number, taken from the first
     * original row seen for that component.
     */
    public Map<String, DataEntityPropertyCollection> getPropertiesMap() {
        return propertiesMap;
    }

    public void setPropertiesMap(Map<String, DataEntityPropertyCollection> propertiesMap) {
        this.propertiesMap = propertiesMap;
    }

    /**
     * Passed to the clear-field lookup when a component's list is first built; the facade methods
     * here do not set it.
     */
    public DynamicObject getNegBillObj() {
        return negBillObj;
    }

    public void setNegBillObj(DynamicObject negBillObj) {
        this.negBillObj = negBillObj;
    }

}
