/*
 * Abstract base for set-valued nodes. It delegates location and drillthrough MDX to the source
 * instruction and reports constrained evaluation as disabled, leaving evaluation to subclasses.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public abstract class GFSetNode extends GFNode
	{
	private final OlapInstr instr;

	public GFSetNode(boolean markedForValueEvaluation, OlapInstr instr)
		{
		super(false);

		this.instr = instr;
		}

	@Override
	public OlapInstrLocationRange getLocationRange()
		{
		return instr.getLocationRange();
		}

	@Override
	public String getMdxForDrillthrough()
		{
		return instr.getMdxForDrillthrough();
		}

	@Override
	public boolean isConstrainedEnabled()
		{
		return false;
		}

	}
