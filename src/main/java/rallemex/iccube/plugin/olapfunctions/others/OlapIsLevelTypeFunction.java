package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the IsXxxLevel(level|member) functions: true when the level, or the level of the member,
 * has the type the subclass expects.
 */
public abstract class OlapIsLevelTypeFunction extends OlapScalarEntityFunction {
    /**
     * Exactly one argument, which is either a level or a member.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    protected OlapIsLevelTypeFunction(String name) {
        super(name, ARGS);
    }

    /**
     * Must not return null. The check below then stays false for a level whose type is null.
     */
    @NotNull
    protected abstract OlapLevelType getExpectedLevelType();

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        final OlapEntity arg = args.getNonMissingArgEntity(context, 0, "level|member");

        final OlapLevel level;
        if (arg instanceof OlapLevel) {
            level = (OlapLevel) arg;
        } else {
            // Anything that is neither a level nor a member gives false, as IsAll does.
            final OlapMember member = args.toMemberIfApplicable(context, 0);
            level = member != null ? member.getLevel() : null;
        }

        // The types are compared with ==. A null level, for an argument that is neither a level
        // nor a member, gives false.
        return asBoolean(level != null && level.getLevelType() == getExpectedLevelType());
    }
}
