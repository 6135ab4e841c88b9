/*
 * Mutable holder shared by a change's checks, handlers and IDataHandleService extensions: the bill
 * and parameters are set before handling, and log lines are appended as it runs.
 */
package kd.scm.pds.common.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The change bill and its parameters handed to the checks and handlers of a data change, and the log lines
 * the handling writes.
 */
public class HandleEvent {

    /** 变更单 */
    private DynamicObject obj;

    /** 参数：组件编码 -> 组件数据，以及 "opkey" -> 操作编码 */
    private Map<String, Object> params = new HashMap<>();

    /** 处理日志 */
    private final List<String> handLogList = new ArrayList<>();

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    /**
     * Returns the live map, so an entry put in by one step is seen by the next.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * The list is final and has no setter; steps add to the returned list rather than replacing
     * it.
     */
    public List<String> getHandLogList() {
        return handLogList;
    }
}
