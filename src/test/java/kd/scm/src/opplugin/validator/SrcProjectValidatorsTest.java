/*
 * Validates four project-keyed operations, each on projects 900 and 901 from one fixture loaded
 * before each test. Each check compares full message lists.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;
import kd.scm.src.opplugin.JobTestBase;

/** Project-keyed checks; project 900 breaks each rule, project 901 keeps it. */
class SrcProjectValidatorsTest extends JobTestBase {

    @BeforeEach
    void loadData() {
        load("validator/SrcProject.json");
    }

    @Test
    void baseInfo() {
        // Three base-info sentences arrive as one message: opening mode against the opening nodes,
        // management mode, and the negotiation control scheme.
        assertEquals(List.of("当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术标后开商务标”或“并行开技术标和商务标”。"
                + "寻源项目表头的管理方式与基本信息组件不一致，请重新选择。本流程需要进行议价管控，请选择议价管控方案。"),
                Runner.validate("src_project_base", "submit", 900L));
        assertEquals(List.of(), Runner.validate("src_project_base", "submit", 901L));
    }

    @Test
    void manManager() {
        // Project 900 uses member permission control, but its members do not include the project
        // leader role.
        assertEquals(List.of("启用项目成员权限控制时，项目成员须包含项目负责人角色。"), Runner.validate("src_project", "save", 900L));
        assertEquals(List.of(), Runner.validate("src_project", "save", 901L));
    }

    @Test
    void unAuditTaskAndNotice() {
        // Two separate messages: the async publish task did not succeed, and an invitation letter
        // was submitted.
        assertEquals(List.of("异步发标任务未执行成功，不允许反审核，请通过：日志查询-->任务处理日志，查看详情。", "已提交邀请函，不允许反审核。"),
                Runner.validate("src_project", "unaudit", 900L));
        assertEquals(List.of(), Runner.validate("src_project", "unaudit", 901L));
    }

    @Test
    void noValidQuotedPurlist() {
        // The compare submit for 900 names item M2 as having no valid quote.
        assertEquals(List.of("以下标的无有效报价(供应商未报价或全部弃标的)，建议发起标的流标变更：M2"),
                Runner.validate("src_compare", "submit", 900L));
        assertEquals(List.of(), Runner.validate("src_compare", "submit", 901L));
    }
}
