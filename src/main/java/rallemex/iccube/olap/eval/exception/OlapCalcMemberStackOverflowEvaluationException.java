/*
 * Stack-overflow evaluation error for calculated members; it keeps the given list of calculated
 * members as its cycle, uses the CALC_MEMBER_STACK_OVERFLOW code, and passes the message as the
 * only error parameter.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;

import java.util.List;

public class OlapCalcMemberStackOverflowEvaluationException extends OlapStackOverflowEvaluationException {
    private static final long serialVersionUID = -2163426452237118628L;

    /**
     * Transient, so after deserialization this is null and getCycle returns null.
     */
    private transient List<OlapCalculatedMember> cycle;

    public OlapCalcMemberStackOverflowEvaluationException(IOlapEvaluationExceptionContext context, List<OlapCalculatedMember> cycle, String message) {
        super(context, OlapErrorCode.CALC_MEMBER_STACK_OVERFLOW, message);
        this.cycle = cycle;
    }

    public List<OlapCalculatedMember> getCycle() {
        return cycle;
    }
}
