/*
 * Pairs each sourcing-flow node with its number and its basedata id, so a node can be matched in
 * either form.
 */
package kd.scm.pds.common.enums;

/**
 * Business nodes of a sourcing flow: the node number (value, matched against the flow's node entries)
 * and the id of the node's basedata row (entrynode.biznode, currentnode).
 */
public enum PdsBizNodeEnums {
    /** 预立项 */
    PREPROJECT("src_preproject", 2001L),
    /** 预定标 */
    PREDECISION("src_predecision", 2002L),
    /** 发布寻源公告 */
    PUBLISHNOTICE("src_publishnotice", 2003L),
    /** 发布中标公告 */
    PUBLISHWINNOTICE("src_publishwinnotice", 2004L);

    private final String value;
    private final long id;

    PdsBizNodeEnums(String value, long id) {
        this.value = value;
        this.id = id;
    }

    /**
     * Compared with node numbers, while getId is compared with basedata references; the two are
     * never converted into each other here.
     */
    public String getValue() {
        return value;
    }

    public long getId() {
        return id;
    }
}
