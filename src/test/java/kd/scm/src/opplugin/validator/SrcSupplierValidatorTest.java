/*
 * Runs supplier checks on several entities from one data file. It covers supplier accounts on
 * src_supplier_select2, the single-source limit on src_itemsupplier and src_demand, and the count
 * of valid bidders on tecopen of src_bidopen. Each case compares the exact message list.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Supplier account, single-supplier and tender-supplier quantity checks. */
class SrcSupplierValidatorTest extends JobTestBase {
    /**
     * The %s takes a label and a name: the item for src_itemsupplier and the section for
     * src_demand. The count of 2 comes from the data file.
     */
    private static final String SINGLE = "寻源方式为单一来源时，%s仅允许选择1家供应商。当前供应商数为2，请修改后再提交。\n";
    /**
     * Shared tail of the no-bid messages; each check puts its own quantity name in front, as bill
     * 830 shows.
     */
    private static final String NO_BIDS = "校验：暂无供应商投标，或已废标，或全部弃标的，不允许操作。";

    @Test
    void selectionNeedsAccountsOfInvitedSuppliers() {
        load("validator/SrcSupplierValidator.json");
        assertEquals(List.of("以下供应商无账号，请联系管理员维护供应商账号后再提交。\n乙公司"),
                Runner.validate("src_supplier_select2", "submit", 610L));
        assertEquals(List.of(), Runner.validate("src_supplier_select2", "submit", 620L));
    }

    @Test
    void singleSourceAllowsOneSupplier() {
        load("validator/SrcSupplierValidator.json");
        assertEquals(List.of(String.format(SINGLE, "标的钢板")), Runner.validate("src_itemsupplier", "submit", 630L));
        assertEquals(List.of(), Runner.validate("src_itemsupplier", "submit", 631L));
        assertEquals(List.of(String.format(SINGLE, "标段标段一")), Runner.validate("src_demand", "submit", 640L));
    }

    @Test
    void singleSupplierCheckSkipsOtherSourceTypes() {
        load("validator/SrcSupplierValidator.json");
        assertEquals(List.of(), Runner.validate("src_demand", "submit", 641L));
    }

    @Test
    void openingNeedsEnoughValidBidders() {
        load("validator/SrcSupplierValidator.json");
        // Bill 800 has one valid bidder where both rules need two, so both messages give the
        // counts.
        assertEquals(List.of("有效投标供应商数量(1)少于中标原则的中标+备选供应商数量(2)， 不允许操作。",
                "有效投标供应商数量(1)少于中标原则的最低邀请供应商数量(2)， 不允许操作。"),
                Runner.validate("src_bidopen", "tecopen", 800L));
        assertEquals(List.of(), Runner.validate("src_bidopen", "tecopen", 810L));
        // With sections, the messages name the section and give no counts.
        assertEquals(List.of("标段二标段有效投标供应商数量少于中标原则的中标+备选供应商数量， 不允许操作。",
                "标段二标段有效投标供应商数量少于最低有效报价供应商数量， 不允许操作。"),
                Runner.validate("src_bidopen", "tecopen", 820L));
        assertEquals(List.of("中标供应商数量" + NO_BIDS, "最低邀请供应商数量" + NO_BIDS),
                Runner.validate("src_bidopen", "tecopen", 830L));
    }
}
