/*
 * Tells whether a source class row is a quick-purchase class by its isquickpur flag, with a
 * missing row counting as not quick purchase.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Quick purchase (快速采购) source classes.
 */
public class SrcQuickPurUtil {

    /**
     * Whether the source class is a quick-purchase class: its basedata row has the flag {@code isquickpur}
     * set. No source class: false.
     */
    public static boolean isQuickPurchase(DynamicObject sourceClass) {
        return sourceClass != null && sourceClass.getBoolean("isquickpur");
    }
}
