/*
 * Keeps the table of MDX functions that the evaluator looks up by name. The table is filled with
 * the built-in set on construction and can grow at runtime with plugin statistical functions and
 * with Java functions found by reflection. Every registration goes through the public
 * registerStandardFunction. It trims the name, rejects an empty one, and checks for duplicates
 * against a set of upper-cased names before putting the function into a map keyed by the trimmed
 * name. The set and the map are shared state that reset clears and refills together, and they must
 * stay in step because only the set decides whether a name is already taken; the lookup methods
 * read only the map.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.eval.function.extra.OlapDrilldownStopFunction;
import rallemex.iccube.olap.eval.function.extra.OlapNonEmptyBehaviorFunction;
import rallemex.iccube.olap.eval.function.mdx.hierarchy.OlapDimensionFunction;
import rallemex.iccube.olap.eval.function.mdx.hierarchy.OlapDimensionsFunction;
import rallemex.iccube.olap.eval.function.mdx.hierarchy.OlapHierarchyFunction;
import rallemex.iccube.olap.eval.function.mdx.hierarchy.OlapUnknownMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.level.OlapLevelFunction;
import rallemex.iccube.olap.eval.function.mdx.level.OlapLevelsFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsAncestorFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsEmptyFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsErrorFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsFilteringFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsGenerationFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsLeafFunction;
import rallemex.iccube.olap.eval.function.mdx.logical.OlapIsSiblingFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapAncestorFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapClosingPeriodFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapContextMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapCousinFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapCurrentMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapDeclaredMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapDefaultMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapDefinedFactsMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapFactsMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapFirstChildFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapFirstSiblingFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapLagFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapLastChildFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapLastSiblingFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapLeadFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapLinkMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMemberValueFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapNextMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapOpeningPeriodFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapParallelPeriodFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapParentFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapPrevMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapSiblingsFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapStrToMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapValTypeNameFunction;
import rallemex.iccube.olap.eval.function.mdx.member.OlapVarTypeNameFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapAggregateFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapAvgFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCoalesceEmptyFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCorrelationFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCountFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCovarianceFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapCovarianceNFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapDistinctCountFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapDivideFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapEvalFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapIIfFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapLinRegInterceptFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapLinRegPointFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapLinRegR2Function;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapLinRegSlopeFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapMaxFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapMedianFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapMinFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapOrdinalFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapRankFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapStDevFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapStDevPFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapStrToValueFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapSumFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapUserStatisticalFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapUserStatisticalTwoExprFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapValueFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapVarianceFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapVariancePFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapCompactSetFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapCompactSetXFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapCurrentValueFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapErrorFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapEvalEntityFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapFisFxRateFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapFormatterFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapGetPropertyUniqueValuesFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapHslFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapHsvFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapListScalarsFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapPatternMatchesContainsFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapPatternMatchesEndsWithFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapPatternMatchesEqualsFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapPatternMatchesFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapPatternMatchesStartsWithFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapRgbFunction;
import rallemex.iccube.olap.eval.function.mdx.others.OlapWithFormattedValueFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapAddCalculatedMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapAllMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapAncestorsFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapAscendantsFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapAxisFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapBottomCountFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapBottomPercentFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapBottomSumFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapChildrenFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapCrossjoinFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDescendantsFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDistinctFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrillUpLevelFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrillUpMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownLevelBottomFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownLevelFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownLevelTopFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownMemberBottomFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapDrilldownMemberTopFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapExceptFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapExistsFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapExpandFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapExtractFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapFilterFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapGenerateFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapGetFilterInfoFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapHeadFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapHierarchizeFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapIntersectFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapLastPeriodsFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapMeasureGroupMeasuresFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapMtdFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapNameToSetFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapNonEmptyFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapNonEmptyMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapOrderFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapPeriodsToDateFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapQtdFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapSlicerFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapStripCalculatedMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapSubSelectAxisFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapSubsetFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapTailFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapTopCountFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapTopPercentFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapTopSumFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapUnionFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapUnorderFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapWtdFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapYtdFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapZipFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapCaptionFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapDescriptionFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapMemberToStrFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapNameFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapPropertiesFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapSetToStrFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapTupleToStrFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapUniqueNameFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapUserLanguageFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapUserLocaleFunction;
import rallemex.iccube.olap.eval.function.mdx.string.OlapUserNameFunction;
import rallemex.iccube.olap.eval.function.mdx.subcube.OlapSubCubeComplementFunction;
import rallemex.iccube.olap.eval.function.mdx.subcube.OlapSubCubeIntersectFunction;
import rallemex.iccube.olap.eval.function.mdx.subcube.OlapSubCubeMinusFunction;
import rallemex.iccube.olap.eval.function.mdx.subcube.OlapSubCubeOthersFunction;
import rallemex.iccube.olap.eval.function.mdx.subcube.OlapSubCubeSymDifferenceFunction;
import rallemex.iccube.olap.eval.function.mdx.subcube.OlapSubCubeUnionFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapContextMemberFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapCurrentFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapCurrentOrdinalFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapItemFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapRootFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapStrToSetFunction;
import rallemex.iccube.olap.eval.function.mdx.tuple.OlapStrToTupleFunction;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;
import rallemex.iccube.plugin.function.OlapPluginOneExprStatFunctions;
import rallemex.iccube.plugin.function.OlapPluginTwoExprStatFunctions;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Both collections are instance fields, so each repository object has its own independent table;
 * nothing here is static except the log prefix.
 */
public class OlapFunctionRepository
{
    /**
     * Prefix for the debug line written when a user function is registered. It is shared by the
     * plugin path in registerStandardFunction and by the Java path in _registerJavaUserFunction,
     * so both produce the same message shape.
     */
    private static final String REGISTERING_USER_MDX_FUNCTION = "registering user MDX function ";
    
    /**
     * Holds the trimmed, upper-cased name of each registered function and is used only to detect
     * duplicates. For example, "Sum" and "SUM" both become "SUM" here and so collide. Set.add
     * returns false for a name that is already present, so a single call both tests and records
     * the name.
     */
    private final Set<String> upperCaseNames = new HashSet<String>();
    /**
     * Maps each trimmed name, spelled as it was registered, to its function; every lookup method
     * reads from here. The name set above is what enforces uniqueness, so this map is written only
     * after that check passes.
     */
    private final Map<String, OlapFunction> functions = new CdCaseInsensitiveHashMap<OlapFunction>();

    /**
     * Gives a fully populated repository by delegating with empty set to false.
     */
    public OlapFunctionRepository()
    {
        this(false);
    }

    /**
     * Passing true leaves both collections empty, so only functions registered afterwards exist;
     * calling reset later loads the built-ins.
     */
    public OlapFunctionRepository(boolean empty)
    {
        if (!empty) {
            // Fills the table with the built-ins; a failure surfaces here as the unchecked
            // exception thrown by reset.
            reset();
        }
    }

    // A duplicate standard function name is a programming error.
    public void reset()
    {
        // One try block covers every registration, so the first failure stops the rest of the list
        // from being registered.
        try {
            // Both collections are cleared before the refill. If the set were not cleared, a
            // second reset would find every built-in name already present and, since overwrite is
            // false, would throw on the first one.
            upperCaseNames.clear();
            functions.clear();
            
            // Each built-in goes through the private overload with overwrite false and isPlugin
            // false. This means no debug line is logged, and a repeated name throws at its second
            // occurrence in this list.
            registerStandardFunction(new OlapAddCalculatedMembersFunction());
            registerStandardFunction(new OlapAggregateFunction());
            registerStandardFunction(new OlapAllMembersFunction());
            registerStandardFunction(new OlapAncestorFunction());
            registerStandardFunction(new OlapAncestorsFunction());
            registerStandardFunction(new OlapAscendantsFunction());
            registerStandardFunction(new OlapAvgFunction());
            registerStandardFunction(new OlapAxisFunction());
            registerStandardFunction(new OlapBottomCountFunction());
            registerStandardFunction(new OlapBottomPercentFunction());
            registerStandardFunction(new OlapBottomSumFunction());
            registerStandardFunction(new OlapCaptionFunction());
            registerStandardFunction(new OlapChildrenFunction());
            registerStandardFunction(new OlapClosingPeriodFunction());
            registerStandardFunction(new OlapCoalesceEmptyFunction());
            registerStandardFunction(new OlapCompactSetFunction());
            registerStandardFunction(new OlapCompactSetXFunction());
            registerStandardFunction(new OlapZipFunction());
            registerStandardFunction(new OlapContextMemberFunction());
            registerStandardFunction(new OlapContextMembersFunction());
            registerStandardFunction(new OlapCountFunction());
            registerStandardFunction(new OlapCousinFunction());
            registerStandardFunction(new OlapCorrelationFunction());
            registerStandardFunction(new OlapCovarianceFunction());
            registerStandardFunction(new OlapCovarianceNFunction());
            registerStandardFunction(new OlapCrossjoinFunction());
            registerStandardFunction(new OlapCurrentFunction());
            registerStandardFunction(new OlapCurrentMemberFunction());
            registerStandardFunction(new OlapCurrentOrdinalFunction());
            registerStandardFunction(new OlapCurrentValueFunction());
            registerStandardFunction(new OlapDeclaredMembersFunction());
            registerStandardFunction(new OlapDefaultMemberFunction());
            registerStandardFunction(new OlapDefinedFactsMemberFunction());
            registerStandardFunction(new OlapDescendantsFunction());
            registerStandardFunction(new OlapDescriptionFunction());
            registerStandardFunction(new OlapDimensionFunction());
            registerStandardFunction(new OlapDimensionsFunction());
            registerStandardFunction(new OlapDistinctFunction());
            registerStandardFunction(new OlapDistinctCountFunction());
            registerStandardFunction(new OlapDivideFunction());
            registerStandardFunction(new OlapDrilldownLevelBottomFunction());
            registerStandardFunction(new OlapDrilldownLevelFunction());
            registerStandardFunction(new OlapDrilldownLevelTopFunction());
            registerStandardFunction(new OlapDrilldownMemberBottomFunction());
            registerStandardFunction(new OlapDrilldownMemberFunction());
            registerStandardFunction(new OlapDrilldownMemberTopFunction());
            registerStandardFunction(new OlapDrilldownStopFunction());
            registerStandardFunction(new OlapDrillUpMemberFunction());
            registerStandardFunction(new OlapDrillUpLevelFunction());
            registerStandardFunction(new OlapErrorFunction());
            registerStandardFunction(new OlapEvalFunction());
            registerStandardFunction(new OlapEvalEntityFunction());
            registerStandardFunction(new OlapExceptFunction());
            registerStandardFunction(new OlapExistsFunction());
            registerStandardFunction(new OlapExtractFunction());
            registerStandardFunction(new OlapFactsMemberFunction());
            registerStandardFunction(new OlapFormatterFunction());
            registerStandardFunction(new OlapFilterFunction());
            registerStandardFunction(new OlapFirstChildFunction());
            registerStandardFunction(new OlapFirstSiblingFunction());
            registerStandardFunction(new OlapGenerateFunction());
            registerStandardFunction(new OlapGetFilterInfoFunction());
            registerStandardFunction(new OlapGetPropertyUniqueValuesFunction());
            registerStandardFunction(new OlapHeadFunction());
            registerStandardFunction(new OlapHierarchizeFunction());
            registerStandardFunction(new OlapHierarchyFunction());
            registerStandardFunction(new OlapHsvFunction());
            registerStandardFunction(new OlapHslFunction());
            registerStandardFunction(new OlapIIfFunction());
            registerStandardFunction(new OlapIntersectFunction());
            registerStandardFunction(new OlapIsAncestorFunction());
            registerStandardFunction(new OlapIsEmptyFunction());
            registerStandardFunction(new OlapIsErrorFunction());
            registerStandardFunction(new OlapIsGenerationFunction());
            registerStandardFunction(new OlapIsLeafFunction());
            registerStandardFunction(new OlapIsSiblingFunction());
            registerStandardFunction(new OlapIsFilteringFunction());
            registerStandardFunction(new OlapItemFunction());
            registerStandardFunction(new OlapLagFunction());
            registerStandardFunction(new OlapLastChildFunction());
            registerStandardFunction(new OlapLastPeriodsFunction());
            registerStandardFunction(new OlapLastSiblingFunction());
            registerStandardFunction(new OlapLeadFunction());
            registerStandardFunction(new OlapLevelFunction());
            registerStandardFunction(new OlapLevelsFunction());
            registerStandardFunction(new OlapLinkMemberFunction());
            registerStandardFunction(new OlapLinRegInterceptFunction());
            registerStandardFunction(new OlapLinRegPointFunction());
            registerStandardFunction(new OlapLinRegR2Function());
            registerStandardFunction(new OlapLinRegSlopeFunction());
            registerStandardFunction(new OlapListScalarsFunction());
            registerStandardFunction(new OlapMaxFunction());
            registerStandardFunction(new OlapMeasureGroupMeasuresFunction());
            registerStandardFunction(new OlapMedianFunction());
            registerStandardFunction(new OlapMemberToStrFunction());
            registerStandardFunction(new OlapMemberValueFunction());
            registerStandardFunction(new OlapMembersFunction());
            registerStandardFunction(new OlapMinFunction());
            registerStandardFunction(new OlapMtdFunction());
            registerStandardFunction(new OlapNameFunction());
            registerStandardFunction(new OlapNameToSetFunction());
            registerStandardFunction(new OlapNextMemberFunction());
            registerStandardFunction(new OlapNonEmptyFunction());
            registerStandardFunction(new OlapNonEmptyBehaviorFunction());
            registerStandardFunction(new OlapNonEmptyMembersFunction());
            registerStandardFunction(new OlapOpeningPeriodFunction());
            registerStandardFunction(new OlapOrderFunction());
            registerStandardFunction(new OlapOrdinalFunction());
            registerStandardFunction(new OlapPatternMatchesFunction());
            registerStandardFunction(new OlapPatternMatchesEqualsFunction());
            registerStandardFunction(new OlapPatternMatchesContainsFunction());
            registerStandardFunction(new OlapPatternMatchesStartsWithFunction());
            registerStandardFunction(new OlapPatternMatchesEndsWithFunction());
            registerStandardFunction(new OlapPeriodsToDateFunction());
            registerStandardFunction(new OlapParallelPeriodFunction());
            registerStandardFunction(new OlapParentFunction());
            registerStandardFunction(new OlapPrevMemberFunction());
            registerStandardFunction(new OlapPropertiesFunction());
            registerStandardFunction(new OlapQtdFunction());
            registerStandardFunction(new OlapRankFunction());
            registerStandardFunction(new OlapRgbFunction());
            registerStandardFunction(new OlapRootFunction());
            registerStandardFunction(new OlapSetToStrFunction());
            registerStandardFunction(new OlapSiblingsFunction());
            registerStandardFunction(new OlapSlicerFunction());
            registerStandardFunction(new OlapSubCubeIntersectFunction());
            registerStandardFunction(new OlapSubCubeUnionFunction());
            registerStandardFunction(new OlapSubCubeComplementFunction());
            registerStandardFunction(new OlapSubCubeMinusFunction());
            registerStandardFunction(new OlapSubCubeSymDifferenceFunction());
            registerStandardFunction(new OlapSubCubeOthersFunction());
            registerStandardFunction(new OlapSubSelectAxisFunction());
            registerStandardFunction(new OlapSubsetFunction());
            registerStandardFunction(new OlapSumFunction());
            // The same class is registered under two names. Each instance carries its own name,
            // which becomes its key, so "Stdev" and "Stddev" resolve to two separate but
            // equivalent function objects.
            registerStandardFunction(new OlapStDevFunction("Stdev"));
            registerStandardFunction(new OlapStDevFunction("Stddev"));
            // Same aliasing as above for the population form: "StdevP" and "StddevP" get one
            // instance each.
            registerStandardFunction(new OlapStDevPFunction("StdevP"));
            registerStandardFunction(new OlapStDevPFunction("StddevP"));
            registerStandardFunction(new OlapStripCalculatedMembersFunction());
            registerStandardFunction(new OlapStrToMemberFunction());
            registerStandardFunction(new OlapStrToSetFunction());
            registerStandardFunction(new OlapStrToTupleFunction());
            registerStandardFunction(new OlapStrToValueFunction());
            registerStandardFunction(new OlapTailFunction());
            registerStandardFunction(new OlapTopCountFunction());
            registerStandardFunction(new OlapTopPercentFunction());
            registerStandardFunction(new OlapTopSumFunction());
            registerStandardFunction(new OlapTupleToStrFunction());
            registerStandardFunction(new OlapUnionFunction());
            registerStandardFunction(new OlapUniqueNameFunction());
            registerStandardFunction(new OlapUnknownMembersFunction());
            registerStandardFunction(new OlapUnorderFunction());
            registerStandardFunction(new OlapUserNameFunction());
            registerStandardFunction(new OlapUserLocaleFunction());
            registerStandardFunction(new OlapUserLanguageFunction());
            registerStandardFunction(new OlapValTypeNameFunction());
            registerStandardFunction(new OlapVarTypeNameFunction());
            registerStandardFunction(new OlapValueFunction());
            // Variance is reachable as both "Variance" and "Var", again as two instances that each
            // carry their own name.
            registerStandardFunction(new OlapVarianceFunction("Variance"));
            registerStandardFunction(new OlapVarianceFunction("Var"));
            // The population variance is aliased the same way, under "VarianceP" and "VarP".
            registerStandardFunction(new OlapVariancePFunction("VarianceP"));
            registerStandardFunction(new OlapVariancePFunction("VarP"));
            registerStandardFunction(new OlapVisualTotalsFunction());
            registerStandardFunction(new OlapWithFormattedValueFunction());
            registerStandardFunction(new OlapWtdFunction());
            registerStandardFunction(new OlapYtdFunction());
            registerStandardFunction(new OlapFisFxRateFunction());

            registerStandardFunction(new OlapExpandFunction());
        }
        catch (OlapConfigurationException ex) {
            // Both a repeated built-in name and an empty one reach this point. The checked
            // configuration exception becomes an unchecked programming exception, and the original
            // is kept as its cause so the offending name and class stay visible.
            throw new CdProgrammingException("Function repository error!", ex);
        }
    }

    /**
     * Wraps a two-expression plugin statistical function and registers it with isPlugin true, so
     * registerStandardFunction logs the debug line itself. The wrapper is returned so the caller
     * keeps a handle on what was registered.
     */
    public OlapFunction registerOlapStatUserFunction(String functionName, OlapPluginTwoExprStatFunctions function,
    		boolean overwriteExisting, String functionDescription)
        throws OlapConfigurationException
	{
    	// The key used for registration is whatever the wrapper's getName returns, trimmed, not
    	// the functionName argument directly.
    	OlapUserStatisticalTwoExprFunction olapFunction = new OlapUserStatisticalTwoExprFunction(functionName, function, functionDescription);
    	// With overwriteExisting true, a name already present, including a built-in, is replaced;
    	// with false, a clash throws REP_FUNCTION_ALREADY_IN_REPOSITORY and nothing is stored.
    	registerStandardFunction(olapFunction, overwriteExisting, true);
    	return olapFunction;
	}

    /**
     * One-expression counterpart of the overload above; Java picks between the two by the static
     * type of the function argument.
     */
    public OlapFunction registerOlapStatUserFunction(String functionName, OlapPluginOneExprStatFunctions function,
    		boolean overwriteExisting, String functionDescription)
        throws OlapConfigurationException
	{
    	// Same flow as the two-expression case, only with the single-expression wrapper class.
    	OlapUserStatisticalFunction olapFunction = new OlapUserStatisticalFunction(functionName, function, functionDescription);
    	registerStandardFunction(olapFunction, overwriteExisting, true);
    	return olapFunction;
	}

    /**
     * Registers one or two MDX functions for each public static field of clazz whose declared type
     * is OlapPluginUserJavaFunction or a subtype, using the field name as the MDX name. For
     * example, a field Npv with module "Fin" can yield "Fin!Npv" and "Npv". The two nullable flags
     * decide which of those names are registered (see _registerJavaUserFunction). The result lists
     * every function created, field by field.
     */
    public List<OlapFunction> registerJavaUserFunctions(@Nullable String moduleName, Class clazz, @Nullable Boolean overwriteMain, Boolean overwriteModule)
        throws OlapConfigurationException
	{
    	List<OlapFunction> registeredFunctions = new ArrayList<OlapFunction>();
    	
    	// getFields returns only public fields, including inherited ones, in an order the JDK does
    	// not specify. Registration order therefore follows that order.
    	for (Field field : clazz.getFields()) {
    		// The type test uses the field's declared type, not the runtime class of its value;
    		// instance fields are skipped by the static check.
    		if (Modifier.isStatic(field.getModifiers()) && OlapPluginUserJavaFunction.class.isAssignableFrom(field.getType())) {
    			try {
					// The Java field name is used verbatim as the MDX name, so renaming the field
					// changes the name MDX code must use.
					String mdxName = field.getName();
	    			// Passing null as the receiver is valid because the field is static.
	    			OlapPluginUserJavaFunction javaFunction = (OlapPluginUserJavaFunction)field.get(null);

	    			// Each field contributes zero, one or two functions, depending on which
	    			// overwrite flags are non-null.
	    			registeredFunctions.addAll(_registerJavaUserFunction(moduleName, mdxName, javaFunction, overwriteMain, overwriteModule));
		        }
		        catch (IllegalAccessException ex) {
    				// An access failure becomes a configuration error naming the field and class.
    				// Functions registered from earlier fields in this loop stay in the
    				// repository, since nothing here removes them.
    				throw new OlapConfigurationException(OlapConfigurationErrorCode.REP_INTERNAL_ERROR, field.getName(), clazz, ex.getMessage());
    	        }
    		}
    	}

    	// Can be empty when the class has no matching field or when both overwrite flags are null.
    	return registeredFunctions;
	}

    /**
     * The two Boolean flags are three-state. A null flag skips that name entirely, and a non-null
     * flag both enables that name and sets its overwrite rule. The module-qualified entry needs
     * both moduleName and overwriteModule to be non-null. The plain entry needs only
     * overwriteMain, and the possibly null moduleName is still handed to that function.
     */
    private List<OlapFunction> _registerJavaUserFunction(@Nullable String moduleName, String mdxName, OlapPluginUserJavaFunction javaFunction, @Nullable Boolean overwriteMain, Boolean overwriteModule)
        throws OlapConfigurationException
	{
    	// Collects the entries actually created, in the order module-qualified then plain.
    	List<OlapFunction> registeredFunctions = new ArrayList<OlapFunction>();

		// Accumulates the registered names so that one combined debug line is logged; it stays
		// null if neither branch runs.
		String names = null;

		// Checking overwriteModule for null here also makes its unboxing to boolean in the call
		// below safe.
		if (moduleName != null && overwriteModule != null) {
			// Builds the qualified name as module, "!" and MDX name, for example "Fin" and "Npv"
			// give "Fin!Npv".
			OlapJavaFunction olapFunction = new OlapJavaFunction(moduleName, moduleName + "!" + mdxName, javaFunction);
			names = olapFunction.getName();
			// isPlugin is false, so registerStandardFunction does not log; this method logs once
			// at the end instead, covering both names.
			registerStandardFunction(olapFunction, overwriteModule, false);
			registeredFunctions.add(olapFunction);
		}

		// The null check guarantees that unboxing overwriteMain for the call below cannot fail.
		if (overwriteMain != null) {
			// The same javaFunction instance backs both the qualified and the plain entry.
			OlapJavaFunction olapFunction = new OlapJavaFunction(moduleName, mdxName, javaFunction);
			// Joins the names for the log. With both branches it gives "Fin!Npv & Npv"; with only
			// this branch it gives just "Npv".
			names = (names == null ? "" : names + " & ") + olapFunction.getName(); 
			// If this throws because the plain name is taken and overwrite is false, the qualified
			// entry registered just above stays in both the map and the set.
			registerStandardFunction(olapFunction, overwriteMain, false);
			registeredFunctions.add(olapFunction);
		}

		// Runs even when neither branch registered anything, in which case names is still null.
		OlapLoggers.MDX_FUNCTIONS.debug(REGISTERING_USER_MDX_FUNCTION + names);

		return registeredFunctions;
	}

    // Make sure there is no duplicates when searching the compatible functions.
    public void registerStandardFunction(OlapFunction function, boolean overwriteFunction, boolean isPlugin)
        throws OlapConfigurationException
    {
        // The trimmed name is both the map key and the basis of the duplicate check, so " Sum " is
        // stored as "Sum". The debug line further down calls getName again and logs the untrimmed
        // form.
        String name = function.getName().trim();

        // The check runs after trimming, so a name made only of whitespace is rejected too. It
        // happens before the set is touched, so a rejected name leaves no trace.
        if (name.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.REP_EMPTY_MDX_FUNCTION_NAME, name);
        }

        // contains is true when the upper-cased name was already present. When the name is new,
        // the add has already recorded it by the time the flag is read.
        boolean contains = !upperCaseNames.add(name.toUpperCase());
        // A duplicate with overwrite true falls through to the put below, so the new function is
        // stored under that name while the set keeps its single entry.
        if (contains && !overwriteFunction) {
            // The error carries the clashing name and the new function's Java class name, which
            // points to the registration that collided.
            throw new OlapConfigurationException(OlapConfigurationErrorCode.REP_FUNCTION_ALREADY_IN_REPOSITORY, name, function.getActualJavaClassName());
        }

        // Only the plugin statistical path logs here; the Java path and the built-ins pass false.
        if (isPlugin) {
            OlapLoggers.MDX_FUNCTIONS.debug(REGISTERING_USER_MDX_FUNCTION + function.getName());
        }

        // Reached only for a non-empty name that is either new or allowed to overwrite.
        functions.put(name, function);
    }

    /**
     * Shorthand used by reset: never overwrites and never logs, so every built-in name must be
     * unique.
     */
    private void registerStandardFunction(OlapFunction function)
        throws OlapConfigurationException
    {
    	// Delegates to the public overload with both flags false.
    	registerStandardFunction(function, false, false);
    }

    /**
     * True only when the name is registered and that function declares postfix notation; an
     * unknown name gives false instead of failing.
     */
    public boolean containsPostFixedFunction(String name)
    {
        // The name is used as given, with no trimming, unlike at registration.
        OlapFunction fun = functions.get(name);
        return fun != null && fun.withPostFixedNotation();
    }

    public boolean containsFunction(String name)
    {
        // Like the other lookups, this does not trim its argument, so a name with surrounding
        // spaces is passed to the map unchanged.
        return functions.containsKey(name);
    }

    @Nullable
    public OlapFunction lookupFunction(String name)
    {
        // Returns null when the name is not registered, so callers must check before use.
        return functions.get(name);
    }

    public Collection<OlapFunction> getAllFunctions()
    {
        // Holds one entry per registered name, so aliases such as Stdev and Stddev appear as two
        // separate functions.
        return functions.values();
    }

    public Iterable<String> getAllFunctionNames()
    {
        // Returns the names as registered, trimmed but otherwise spelled as given, such as
        // "Fin!Npv" for a module-qualified Java function.
        return functions.keySet();
    }
}
