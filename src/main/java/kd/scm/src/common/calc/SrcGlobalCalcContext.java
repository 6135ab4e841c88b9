/*
 * Holds the outcome that one synthetic calculation run passes between its rank, ratio and total
 * steps: a permission flag, a success flag and a message buffer.
 */
package kd.scm.src.common.calc;

/**
 * Outcome shared by the steps of one synthetic calculation (rank, ratio, total): whether the
 * calculation was allowed, whether it succeeded, and the message when it was not.
 */
public class SrcGlobalCalcContext {

    /** 1 = allowed, 0 = synthetic calculation not allowed */
    private int isAllowSynthCalc = 1;

    private boolean succed = true;

    /**
     * Final and returned as is by getMessage, so every caller appends to the same buffer.
     */
    private final StringBuilder message = new StringBuilder();

    public int getIsAllowSynthCalc() {
        return isAllowSynthCalc;
    }

    public void setIsAllowSynthCalc(int isAllowSynthCalc) {
        this.isAllowSynthCalc = isAllowSynthCalc;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public StringBuilder getMessage() {
        return message;
    }
}
