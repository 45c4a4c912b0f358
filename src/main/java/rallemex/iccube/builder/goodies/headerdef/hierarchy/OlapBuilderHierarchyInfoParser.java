/*
 * Turns one header column name into an OlapBuilderHierarchyInfo. The name must have two or three
 * identifier tokens: hierarchy, then level, then an optional property. Its annotations set the
 * flags and the all-level definition. Size and annotation problems are thrown as
 * OlapBuilderErrorException rather than collected, and one shared INSTANCE serves all calls
 * because the parser has no fields.
 */
package rallemex.iccube.builder.goodies.headerdef.hierarchy;

import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.dimension.annotation.OlapBuilderDefaultTimeDimensionAnnotation;
import rallemex.iccube.builder.goodies.headerdef.dimension.annotation.OlapBuilderStatisticalDimensionAnnotation;
import rallemex.iccube.builder.goodies.headerdef.dimension.annotation.OlapBuilderTimeDimensionAnnotation;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation.OlapBuilderAllLevelAnnotation;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation.OlapBuilderAllMemberAnnotation;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation.OlapBuilderDefaultHierarchyAnnotation;
import rallemex.iccube.builder.goodies.headerdef.level.annotation.OlapBuilderLevelTypeAnnotation;
import rallemex.iccube.builder.goodies.headerdef.level.annotation.OlapBuilderLevelUniqueAnnotation;
import rallemex.iccube.builder.goodies.headerdef.parser.OlapBuilderColumnDefInfoParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

public final class OlapBuilderHierarchyInfoParser
	extends OlapBuilderColumnDefInfoParser<OlapBuilderHierarchyInfo>
{
	public static final OlapBuilderHierarchyInfoParser INSTANCE = new OlapBuilderHierarchyInfoParser();

	private OlapBuilderHierarchyInfoParser()
	{
	}

	/**
	 * Example: the tokens Geography, City and Key give hierarchy Geography, level City and
	 * property Key. With only Geography and City, the property is whatever findTokenValue returns
	 * at index 2, and OlapBuilderLevelInfo turns a null there into Name.
	 */
	@Override
	protected OlapBuilderHierarchyInfo parseDefinition(List<CdMdxIdentifierToken> tokens, IOlapBuilderDataColumnDef columnDef, MdxIdentifierExpression identifierExpression)
	{
		String stringDefinition = columnDef.getName();
		// Counts outside two to three cannot map onto hierarchy, level and property, so the column
		// is rejected and the header text goes into the error.
		if (tokens.size() > 3)
		{
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_DATA_COLUMN_NAME_TOO_LONG, stringDefinition);
		}
		if (tokens.size() < 2)
		{
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_DATA_COLUMN_NAME_TOO_SHORT, stringDefinition);
		}

		String firstToken = findTokenValue(tokens, 0);
		String secondToken = findTokenValue(tokens, 1);
		String thirdToken = findTokenValue(tokens, 2);

		boolean isDefaultHierarchy = false;
		OlapLevelType levelType = null;
		String allLevel = null;
		String allMember = null;
		boolean isLevelUnique = false;
		boolean isTimeDimension = false;
		boolean isDefaultTimeDimension = false;
		boolean isStatisticalDimension = false;

		// annotations
		List<String> annotations = parseAnnotations(identifierExpression, stringDefinition);
		// Annotations are applied in order. Flag annotations only set true, so repeating one
		// changes nothing. A repeated all-level, all-member or level-type annotation overwrites
		// the earlier value, so the last one wins.
		for (String annotation : annotations)
		{
			if (OlapBuilderDefaultHierarchyAnnotation.INSTANCE.isAnnotation(annotation))
			{
				isDefaultHierarchy = true;
			}
			else if (OlapBuilderAllLevelAnnotation.INSTANCE.isAnnotation(annotation))
			{
				allLevel = OlapBuilderAllLevelAnnotation.INSTANCE.parseEntity(stringDefinition, annotation);
			}
			else if (OlapBuilderAllMemberAnnotation.INSTANCE.isAnnotation(annotation))
			{
				allMember = OlapBuilderAllMemberAnnotation.INSTANCE.parseEntity(stringDefinition, annotation);
			}
			else if (OlapBuilderLevelTypeAnnotation.INSTANCE.isAnnotation(annotation))
			{
				levelType = OlapBuilderLevelTypeAnnotation.INSTANCE.parseEntity(stringDefinition, annotation);
			}
			else if (OlapBuilderLevelUniqueAnnotation.INSTANCE.isAnnotation(annotation))
			{
				isLevelUnique = true;
			}
			else if (OlapBuilderTimeDimensionAnnotation.INSTANCE.isAnnotation(annotation))
			{
				isTimeDimension = true;
			}
			else if (OlapBuilderDefaultTimeDimensionAnnotation.INSTANCE.isAnnotation(annotation))
			{
				isDefaultTimeDimension = true;
			}
			else if (OlapBuilderStatisticalDimensionAnnotation.INSTANCE.isAnnotation(annotation))
			{
				isStatisticalDimension = true;
			}
			else
			{
				// An annotation outside this list fails the whole column instead of being ignored.
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_UNEXPECTED_ANNOTATION, annotation, stringDefinition);
			}
		}

		// UNDEFINED is used only when neither value was given. An all-member annotation alone, or
		// an all-level annotation alone, still goes through create, which makes isAllLevel true.
		OlapBuilderAllLevelParsedDefinition allLevelDefinition = (allLevel == null) && (allMember == null) ?
			OlapBuilderAllLevelParsedDefinition.UNDEFINED : OlapBuilderAllLevelParsedDefinition.create(allLevel, allMember);
		// The whole column definition is passed along, so the level info can later hand back the
		// column itself.
		OlapBuilderLevelInfo property = new OlapBuilderLevelInfo(thirdToken, columnDef);
		return new OlapBuilderHierarchyInfo(firstToken, isDefaultHierarchy, allLevelDefinition, secondToken, levelType, isLevelUnique, property, isTimeDimension, isDefaultTimeDimension, isStatisticalDimension);
	}
}
