/*
 * Implements the MDX Dimensions function, which returns a hierarchy chosen by name or by index. A
 * string argument is compiled into an identifier and looked up among all entity kinds but sets; a
 * hierarchy is returned, and a measures dimension yields its measure hierarchy. A numeric argument
 * indexes the hierarchies, with an out-of-range error when nothing is found there. Any other
 * argument ends in a type-mismatch error.
 */
package rallemex.iccube.olap.eval.function.mdx.hierarchy;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;

public class OlapDimensionsFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Dimensions";

    /**
     * Single argument read as a value, either string or number.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                case 0:
                    return OlapFunctionArgumentType.VALUE;

                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapDimensionsFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // A null here means the argument could not be read as a value; it skips both branches and
        // reaches the type-mismatch error at the end.
        OlapScalarEntity arg0 = args.toValueIfApplicable(context, 0, "numeric|string");

        if (arg0 != null) {
            if (arg0 instanceof OlapAbstractStringEntity) {
                String name = ((OlapAbstractStringEntity) arg0).value();
                OlapEntityIdentifier id;
                try {
                    // A name that does not compile as an MDX identifier is turned into a function
                    // error rather than letting CdMdxException escape.
                    id = args.compileIdentifier(context, name);

                } catch (CdMdxException ex) {
                    return (OlapNonScalarEntity) args.onFunctionError(context, ex);
                }

                // The lookup uses the name context of the arguments and excludes sets, so a name
                // that only matches a set is not returned.
                OlapNonScalarEntity entity = args.lookupEntityByMdxIdentifier(context, args.getNameContext(context), OlapMdxEntityLookupKinds.ALL_BUT_SET, id);

                if (entity instanceof OlapHierarchy) {
                    return (OlapHierarchy) entity;
                }

                // Only the measures dimension is mapped to a hierarchy; any other dimension, and
                // levels or members found by the name, fall through to UNKNOWN_ENTITY with the
                // original name.
                if (entity instanceof OlapDimension && ((OlapDimension) entity).isMeasures()) {
                    return ((OlapDimension) entity).getMeasureHierarchy();
                }

                return (OlapNonScalarEntity) onFunctionError(args.getErrorContext(context, 0), OlapErrorCode.UNKNOWN_ENTITY, name);

            } else if (arg0 instanceof OlapNumericEntity) {
                int index = ((OlapNumericEntity) arg0).intValue();
                OlapNonScalarEntity hierarchy  = args.lookupHierarchy(context, index);

                // An index with no hierarchy comes back as an MDX null, not as an exception, and
                // is turned into OUT_OF_RANGE here.
                if (!hierarchy.isMdxNull()) {
                    return hierarchy;
                }

                // The message joins the index with a half-open range: index 7 with 5 hierarchies
                // gives "7[0 : 5[", meaning valid indexes are 0 to 4.
                return (OlapNonScalarEntity) args.onFunctionError(context, 0, OlapErrorCode.OUT_OF_RANGE, "index", index + "[0 : " + args.getHierarchyCount(context) + "[");
            }
        }

        // Reached for a null value or a scalar that is neither string nor numeric; the raw
        // argument is fetched again so the error can name its friendly type.
        OlapEntity a0 = args.getNonMissingArgEntity(context, 0, "numeric|string");
        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "numeric|string", a0.getFriendlyTypeName());
    }
}
