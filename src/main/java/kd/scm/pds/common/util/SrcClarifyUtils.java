/*
 * Builds the label of a configuration row from its package name and its index type name.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for the judges' clarification / sign-in (src_memberclarify).
 */
public class SrcClarifyUtils {

    /**
     * The label of a bid-open / qualification config row in messages: the package name and the index
     * type name, e.g. "标段一 技术"; "" when the row has neither.
     */
    public static String getScorerNote(DynamicObject cfgRow) {
        StringBuilder note = new StringBuilder();
        if (cfgRow.getLong("package.id") != 0L) {
            note.append(cfgRow.getString("package.packagename"));
        }
        if (cfgRow.getLong("indextype.id") != 0L) {
            // The space goes only between the two parts. A package "A" with index type "B" gives
            // "A B", and either one alone gives just its name.
            if (note.length() > 0) {
                note.append(' ');
            }
            note.append(cfgRow.getString("indextype.name"));
        }
        return note.toString();
    }
}
