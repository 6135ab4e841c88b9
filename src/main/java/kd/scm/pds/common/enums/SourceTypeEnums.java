/*
 * Lists the source types with the basedata number and id of each, so a bill's source type can be
 * checked by number or by id. The two static helpers build sets of either kind for membership
 * tests.
 */
package kd.scm.pds.common.enums;

import java.util.HashSet;
import java.util.Set;

/**
 * Source types (寻源方式): each member carries the number of its source-type basedata row (value,
 * compared with sourcetype.number) and that row's id (compared with sourcetype2.id / purtype.id).
 */
public enum SourceTypeEnums {
    /** 公开招标 */
    BID("C010101", 1001L),
    /** 邀请招标 */
    BID2("C010102", 1002L),
    /** 公开招标（资格预审） */
    BID3("C010103", 1003L),
    /** 邀请招标（资格预审） */
    BID4("C010104", 1004L),
    /** 单一来源谈判 */
    NEGOTIATE_SOLE("C010201", 1005L),
    /** 单一来源谈判（资格预审） */
    NEGOTIATE_SOLE2("C010202", 1006L),
    /** 方案定标 */
    SCHEME_AWARD("C010301", 1007L),
    /** 方案定标（资格预审） */
    SCHEME_AWARD2("C010302", 1008L),
    /** 确认价格 */
    CONFIRM_PRICE("C010401", 1009L),
    /** 录入价格 */
    INPUT_PRICE("C010402", 1010L),
    /** 直接采购 */
    DIRECT_PUR("C010403", 1011L),
    /** 内部销售 */
    INTERNAL_SALE("C010404", 1012L),
    /** 网上采购 */
    NET_PUR("C010405", 1013L),
    /** 变卖 */
    SELL_OFF("C010501", 1014L);

    private final String value;
    private final long id;

    /**
     * A member's number and id are fixed here and cannot change.
     */
    SourceTypeEnums(String value, long id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public long getId() {
        return id;
    }

    /** The given source-type numbers as a set. */
    public static Set<String> getValues(String... values) {
        // The set is sized to the argument count; duplicates collapse, no arguments give an empty
        // set, and a null array throws.
        Set<String> set = new HashSet<>(values.length);
        for (String value : values) {
            set.add(value);
        }
        return set;
    }

    /** The given source-type ids as a set. */
    public static Set<Long> getIds(Long... ids) {
        Set<Long> set = new HashSet<>(ids.length);
        // A null id is kept as an element, since HashSet allows one null.
        for (Long id : ids) {
            set.add(id);
        }
        return set;
    }
}
