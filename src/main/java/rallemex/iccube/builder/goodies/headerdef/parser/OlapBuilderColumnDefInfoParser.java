/*
 * Parses a column header as an MDX identifier, optionally followed by "@" annotations. The
 * concrete subclass receives the identifier's parts from parse() through parseDefinition and
 * builds its own definition type from them. While doing so it can use findTokenValue to read a
 * part by position and parseAnnotations to check the text after the identifier. Every syntax
 * problem is reported as an OlapBuilderErrorException that carries the header text.
 */
package rallemex.iccube.builder.goodies.headerdef.parser;

import rallemex.common.collection.CdCollections;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.annotation.IOlapBuilderHeaderAnnotationDefinition;
import rallemex.iccube.builder.goodies.headerdef.dimension.annotation.OlapBuilderDefaultTimeDimensionAnnotation;
import rallemex.iccube.builder.goodies.headerdef.dimension.annotation.OlapBuilderStatisticalDimensionAnnotation;
import rallemex.iccube.builder.goodies.headerdef.dimension.annotation.OlapBuilderTimeDimensionAnnotation;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation.OlapBuilderAllLevelAnnotation;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation.OlapBuilderAllMemberAnnotation;
import rallemex.iccube.builder.goodies.headerdef.hierarchy.annotation.OlapBuilderDefaultHierarchyAnnotation;
import rallemex.iccube.builder.goodies.headerdef.level.annotation.OlapBuilderLevelTypeAnnotation;
import rallemex.iccube.builder.goodies.headerdef.level.annotation.OlapBuilderLevelUniqueAnnotation;
import rallemex.iccube.builder.goodies.headerdef.measure.annotation.OlapBuilderAggregationTypeAnnotation;
import rallemex.iccube.builder.goodies.headerdef.measure.annotation.OlapBuilderFormatAnnotation;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescriptions;
import rallemex.iccube.mdx.parser.MdxParser;
import rallemex.iccube.mdx.parser.MdxParsingContext;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Column headers are read from IOlapBuilderDataColumnDef.getName(). The header is handed to
 * subclasses only after it is known to be a non-empty identifier.
 */
public abstract class OlapBuilderColumnDefInfoParser<DEFINITION> implements IOlapBuilderDefinitionParser<IOlapBuilderDataColumnDef,DEFINITION> {

    @Override
    public final DEFINITION parse(IOlapBuilderDataColumnDef columnDef) {
        final String stringDefinition = columnDef.getName();

        // Scanner and parser failures keep the underlying message. A header that parses to some
        // other expression kind, or to an identifier with no parts, falls through to the plain
        // HEADER_INCORRECT_SYNTAX_FOR_COLUMN error below.
        try {
            MdxExpression mdxExpression = parseMdxExpression(stringDefinition);
            if (mdxExpression instanceof MdxIdentifierExpression) {
                MdxIdentifierExpression  identifierExpression = (MdxIdentifierExpression) mdxExpression;
                List<CdMdxIdentifierToken> tokens = identifierExpression.getParts();

                if (CdCollections.isNotEmpty(tokens)) {
                    return parseDefinition(tokens,columnDef,identifierExpression);
                }
            }
        }
        catch (CdMdxScannerException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR,stringDefinition,ex.getMessage());
        }
        catch (MdxParserException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR,stringDefinition,ex.getMessage());
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN,stringDefinition);
    }

    protected abstract DEFINITION parseDefinition(List<CdMdxIdentifierToken> tokens, IOlapBuilderDataColumnDef columnDef, MdxIdentifierExpression identifierExpression);

    /**
     * Each call builds a fresh parsing context, with excelFixDotMembers enabled and new function
     * and property repositories, so calls share no state. The header is parsed as a value
     * expression, not a full query.
     */
    public static MdxExpression parseMdxExpression(String mdx) throws MdxParserException, CdMdxScannerException {
        OlapProperties properties = new OlapProperties(Arrays.asList(
                OlapPropertyDescriptions.excelFixDotMembers.asProperty(true)
        ));
        OlapFunctionRepository functionRepository = new OlapFunctionRepository(true);
        OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
        OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager(true);

        MdxParsingContext context = new MdxParsingContext(properties, functionRepository, schemaFunctionRepository.createSnapshot(), memberPropertyManager, false);
        // A new random UUID is passed as the hash argument on every call.
        String mdxHash = UUID.randomUUID().toString();
        MdxExpression mdxExpression = MdxParser.parseValueExpression(context, mdx, mdxHash);
        return mdxExpression;
    }

    @Nullable
    protected String findTokenValue(List<CdMdxIdentifierToken> tokens, int position) {
        if (tokens.size()>position) {
            CdMdxIdentifierToken token = tokens.get(position);
            if (token.isKey()) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_UNSUPPORTED_SYNTAX_FOR_KEY_COLUMN,token.getMdx());
            }
            return token.getIdentifier();
        }
        return null;
    }

    /**
     * Returns the raw text of each annotation found after the identifier, in order.
     * stringDefinition must be the same text the identifier was parsed from, because the end
     * offset of the last token is used as an index into it.
     */
    protected List<String> parseAnnotations(MdxIdentifierExpression identifierExpression, String stringDefinition) {
        int pos = identifierExpression.getLastToken().getEndOffset();
        // If the identifier ends exactly at the end of the text, there are no annotations. An end
        // offset past the text length reaches the final throw.
        if (pos == stringDefinition.length()) {
            return Collections.emptyList();
        }
        if (pos < stringDefinition.length()) {
            List<String> allAnnotations = new ArrayList<>();

            String annotationString = StringUtils.substring(stringDefinition, pos);
            // String.split drops trailing empty pieces. For example, a suffix " @a @b" splits into
            // " ", "a " and "b", and "@a@" splits into "" and "a". Each piece keeps its
            // surrounding whitespace.
            String[] annotations = annotationString.split(ANNOTATION_SEPARATOR);
            for (int idx=0; idx<annotations.length; idx++) {
                String annotation = annotations[idx];

                // Only whitespace may sit between the identifier and the first "@". A suffix such
                // as "x@a" is rejected. A suffix that is only blanks yields an empty list.
                if (idx == 0) {
                    if (!annotation.trim().isEmpty()) {
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN,stringDefinition);
                    }
                }
                else {
                    // An empty piece from "@@" is still checked against the registry.
                    allAnnotations.add(parseAnnotation(annotation,stringDefinition));
                }
            }
            return allAnnotations;
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN,stringDefinition);
    }

    /**
     * Registry of the ten recognised annotation kinds, filled once when the class loads. A piece
     * is accepted if any entry's isAnnotation matches it.
     */
    private static final List<IOlapBuilderHeaderAnnotationDefinition> ANNOTATIONS = new ArrayList<>();
    static {
        ANNOTATIONS.add(OlapBuilderDefaultHierarchyAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderAllLevelAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderAllMemberAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderLevelTypeAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderLevelUniqueAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderTimeDimensionAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderDefaultTimeDimensionAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderStatisticalDimensionAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderAggregationTypeAnnotation.INSTANCE);
        ANNOTATIONS.add(OlapBuilderFormatAnnotation.INSTANCE);
    }

    /**
     * Returns the piece unchanged, not the matching definition, so callers must interpret the
     * annotation text themselves. A piece that no entry accepts raises HEADER_UNKNOWN_ANNOTATION,
     * which names both the piece and the full header.
     */
    private String parseAnnotation(String annotation, String stringDefinition) {
        for (IOlapBuilderHeaderAnnotationDefinition ann : ANNOTATIONS) {
            if (ann.isAnnotation(annotation)) {
                return annotation;
            }
        }
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_UNKNOWN_ANNOTATION,annotation,stringDefinition);
    }
}
