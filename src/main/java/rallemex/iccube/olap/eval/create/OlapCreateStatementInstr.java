package rallemex.iccube.olap.eval.create;

import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

/**
 * <p>
 * Base class of the script statements requiring a schema write lock.
 * </p>
 *
 */
public abstract class OlapCreateStatementInstr<CTXT extends OlapInstrExecutionContext> extends OlapScriptCommandStatementInstr<CTXT> {

	/**
	 * Creates an evaluation instruction for the given range of locations in the MDX script.
	 *
	 * @param range
	 * 		the locations information for instruction
	 */
	public OlapCreateStatementInstr(OlapInstrLocationRange range) {
		super(range);
	}

	@Override
	public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
		// Every subclass inherits the write lock; a statement that only reads must not extend this
		// class.
		return IcCubeSchemaAccessLockMode.WRITE;
	}

}
