/*
 * Resolves one entity by name below a hierarchy, dimension, level or member argument, and returns
 * a null entity when nothing matches. The second argument is evaluated as a scalar, read as a
 * string and wrapped as a one-part identifier. The runtime type of the first argument then picks
 * the lookup path. Each lookup gets the context's naming context and dimension permissions, so
 * resolution follows the same naming rules and access limits as the rest of the query.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

public class OlapLookupByNameFunction extends OlapMdxNavigationFunction {
	public static final String NAME = "LookupByName";
	// n(hierarchy, search name | level, search name | member, search name)
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			// Position 1 is typed as a VALUE so the search name is evaluated as a scalar, while
			// every other position keeps the default argument type of the base class.
			if (pos == 1) {
				return OlapFunctionArgumentType.VALUE;
			}
			return super.getType(pos);
		}
	};

	@SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
	public OlapLookupByNameFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|level|member");
		// The whole name string becomes the single part of the identifier, which is why the member
		// branch below can read it with getPart(0).
		OlapEntityIdentifier name = new OlapEntityIdentifier(new String[]{args.toValue(context, 1, "name").asString()});

		OlapNameContext nameContext = context.getNameContext();
		IOlapDimensionsPermission permissions = context.getDimensionsPermissions();
		// For a member, only its children are searched: the match is the child that passes the
		// member filter and that the identifier part identifies under the naming context.
		if (arg0 instanceof OlapMember member) {
			OlapEntityIdentifierPart part = name.getPart(0);
			OlapMember lookup = member.lookupChildByMdxIdentifier(nameContext, permissions.getMemberFilter(),
					m -> part.isIdentifying(nameContext, m));
			return asNullable(lookup);
		}
		if (arg0 instanceof OlapLevel level) {
			return asNullable(level.lookupEntityByMdxIdentifier(nameContext, permissions, name));
		}

		OlapHierarchy hierarchy;
		// A dimension is first reduced to its only hierarchy through toOnlyHierarchy, so the
		// dimension and hierarchy cases share the final lookup.
		if (arg0 instanceof OlapDimension) {
			hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
		} else if (arg0 instanceof OlapHierarchy) {
			hierarchy = (OlapHierarchy) arg0;
		} else {
			// Any other entity type is reported as a type mismatch on argument 0, and whatever the
			// error handler returns is passed on as the result.
			return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0,
					"hierarchy|dimension|level|member", arg0.getFriendlyTypeName());
		}
		return asNullable(hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, name));
	}

}
