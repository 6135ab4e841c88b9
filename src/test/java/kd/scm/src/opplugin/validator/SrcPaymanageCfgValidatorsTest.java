/*
 * Submits projects 801 to 803 to check the fee config rule and the invited supplier rule. Project
 * 801 breaks both and gets two separate messages, fee first. Project 802 keeps both rules.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** SrcPaymanageCfgValidator then SrcPaymanageCfgSupplierValidator on project submit. */
class SrcPaymanageCfgValidatorsTest extends JobTestBase {

    @Test
    void feeConfigAndInvitedSupplier() {
        load("validator/SrcPaymanageCfg.json");
        assertEquals(List.of("请先录入标书费。", "当前项目需要收费，请先邀请供应商。"), Runner.validate("src_project", "submit", 801L));
        assertEquals(List.of(), Runner.validate("src_project", "submit", 802L));
        // no fee component: the supplier check is turned off too
        assertEquals(List.of(), Runner.validate("src_project", "submit", 803L));
    }
}
