package kd.scm.src.common.score;

/**
 * Context of one assessment-status update (SrcScoreHelper.handleAssessStatus); the update takes all it needs
 * from the scorer task, so the context carries nothing.
 */
public class SrcScoreContext {
}
