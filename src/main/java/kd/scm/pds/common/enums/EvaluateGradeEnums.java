/*
 * Holds the fixed basedata id of the elimination grade, for comparing with an expert's grade id.
 */
package kd.scm.pds.common.enums;

/**
 * Expert evaluation grades (basedata rows of the grade, by id).
 */
public enum EvaluateGradeEnums {
    /** 淘汰 */
    TERMINATE(3004L);

    private final long id;

    EvaluateGradeEnums(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
