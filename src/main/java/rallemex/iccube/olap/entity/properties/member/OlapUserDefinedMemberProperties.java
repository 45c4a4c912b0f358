/*
 * Defines intrinsic member properties exposed under $IC3_...$ names, each a constant anonymous
 * subclass of OlapIntrinsicMemberProperty that carries its name and declared XMLA type. At
 * evaluation the caller passes an OlapMemberPropertyEvalContext and the member, and the overridden
 * eval reads one fact from the member. Boolean-typed properties always produce a boolean entity.
 * String-typed ones return OlapEmptyEntity.INSTANCE when the member has nothing to report, so an
 * absent value never shows up as a string. The context supplies only the locale and the name
 * context these evaluations need, and the holder class keeps no state of its own.
 */
package rallemex.iccube.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

/**
 * Abstract with a private constructor, so it is never instantiated and is reached only through its
 * static constants.
 */
public abstract class OlapUserDefinedMemberProperties {
    // ---------------------------------------------------------------------------

    // $IC3_DESCRIPTION$ (String)
    // Member description value (string) for the current locale id.

    public static final OlapIntrinsicMemberProperty DESCRIPTION =
            new OlapIntrinsicMemberProperty("$IC3_DESCRIPTION$", CdXmlaSchemaType.DBTYPE_WSTR)
            {
                // The eval of each constant ignores any state of its own and reads everything from
                // the member and the context, so one instance serves every request.
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // The description is fetched for the request's locale, so the same member can
                    // yield different text for different callers.
                    String description = member.getDescription(propertyEvalContext.getLocale());
                    // Only a description that passes the not-null-and-not-blank check becomes a
                    // string value; anything else is reported as empty rather than as a string.
                    if (CdStringUtils.isNotNullAndNotBlank(description))
                        return new OlapStringEntity<>(description);
                    else
                        return OlapEmptyEntity.INSTANCE;
                }
            };

    // ---------------------------------------------------------------------------

    // $IC3_IS_CATEGORY$ (Boolean)
    // has value "True" if member is a category's member, "False" otherwise

    public static final OlapIntrinsicMemberProperty IS_CATEGORY =
            new OlapIntrinsicMemberProperty("$IC3_IS_CATEGORY$", CdXmlaSchemaType.DBTYPE_BOOL)
            {
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // Always yields a boolean entity, never empty, so an ordinary member reports
                    // False rather than no value.
                    return OlapBooleanEntity.value(member.isCategoryMember());
                }
            };

    // ---------------------------------------------------------------------------

    // $IC3_IS_CALCULATED$ (Boolean)
    // has value "True" if member is a calculated member, "False" otherwise

    public static final OlapIntrinsicMemberProperty IS_CALCULATED =
            new OlapIntrinsicMemberProperty("$IC3_IS_CALCULATED$", CdXmlaSchemaType.DBTYPE_BOOL)
            {
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // Reads the calculated flag straight from the member; the evaluation context
                    // is not consulted.
                    return OlapBooleanEntity.value(member.isCalculated());
                }
            };

    // ---------------------------------------------------------------------------

    // $IC3_NON_EMPTY_BEHAVIOR$ (String)
    // has value if member has defined non empty behavior

    public static final OlapIntrinsicMemberProperty NON_EMPTY_BEHAVIOR =
            new OlapIntrinsicMemberProperty("$IC3_NON_EMPTY_BEHAVIOR$", CdXmlaSchemaType.DBTYPE_WSTR)
            {
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // Only a behavior defined on the member itself is read, and null means none
                    // was defined.
                    S_NonEmptyBehavior nonEmptyBehavior = member.getDefinedNonEmptyBehavior();
                    // A present behavior is rendered through its MDX result value, giving text
                    // that fits the declared string type; a null one yields the empty entity.
                    if (nonEmptyBehavior != null)
                        return new OlapStringEntity<>(nonEmptyBehavior.asMdxResult().value());
                    else
                        return OlapEmptyEntity.INSTANCE;
                }
            };

    // ---------------------------------------------------------------------------

    // $IC3_UNKNOWN_MEMBER$ (Boolean)
    // has value "True" if member is a created unknown member, "False" otherwise

    public static final OlapIntrinsicMemberProperty IS_UNKNOWN_MEMBER =
            new OlapIntrinsicMemberProperty("$IC3_UNKNOWN_MEMBER$", CdXmlaSchemaType.DBTYPE_BOOL)
            {
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // Asks the member whether it was created as an unknown member, whereas
                    // IS_UNKNOWN_MEMBER_FOR_FACTS compares against the member its dimension
                    // designates.
                    return OlapBooleanEntity.value(member.isCreatedUnknownMember());
                }
            };

    // $IC3_UNKNOWN_MEMBER_FOR_FACTS$ (Boolean)
    // has value "True" if member is the unknown member for facts of its dimension,
    //    "False" otherwise

    public static final OlapIntrinsicMemberProperty IS_UNKNOWN_MEMBER_FOR_FACTS =
            new OlapIntrinsicMemberProperty("$IC3_UNKNOWN_MEMBER_FOR_FACTS$", CdXmlaSchemaType.DBTYPE_BOOL)
            {
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // True only when the dimension's unknown member for facts and this member are
                    // judged equal by OlapMember.equal; every other member yields False.
                    return OlapBooleanEntity.value(OlapMember.equal(member.getDimension().getUnknownMemberForFacts(), member));
                }
            };

    // ---------------------------------------------------------------------------

    // $IC3_STRUCT_HOLLOW_OF$ (String)
    // has value if member is a structural fact hollow

    public static final OlapIntrinsicMemberProperty STRUCT_HOLLOW_OF =
            new OlapIntrinsicMemberProperty("$IC3_STRUCT_HOLLOW_OF$", CdXmlaSchemaType.DBTYPE_WSTR)
            {
                // The declared XMLA type is string, and the value returned is the unique name of
                // the fact indexing member, or empty.
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // Only structural fact hollows qualify here, while HOLLOW_OF tests
                    // isFactHollow instead but returns the same kind of value.
                    if (member.isStructuralFactHollow())
                    {
                        // The name context comes from the evaluation context, so the unique name
                        // follows the naming rules of the current request.
                        OlapNameContext nameContext = propertyEvalContext.getNameContext();
                        // The fact indexing member is fetched only after the hollow check has
                        // passed.
                        return new OlapStringEntity<>(member.getFactIndexingMember().getUniqueName(nameContext));
                    }
                    else
                        return OlapEmptyEntity.INSTANCE;
                }
            };

    // ---------------------------------------------------------------------------

    // $IC3_HOLLOW_OF$ (String)
    // has value if member is a fact hollow

    public static final OlapIntrinsicMemberProperty HOLLOW_OF =
            new OlapIntrinsicMemberProperty("$IC3_HOLLOW_OF$", CdXmlaSchemaType.DBTYPE_WSTR)
            {
                @Override
                public OlapScalarEntity eval(OlapMemberPropertyEvalContext propertyEvalContext, OlapMember member)
                {
                    // A member that is not a fact hollow yields the empty entity, never an empty
                    // string.
                    if (member.isFactHollow())
                    {
                        // As in STRUCT_HOLLOW_OF, the request's name context shapes the unique
                        // name returned.
                        OlapNameContext nameContext = propertyEvalContext.getNameContext();
                        // The result is the fact indexing member's unique name, not a reference to
                        // the member.
                        return new OlapStringEntity<>(member.getFactIndexingMember().getUniqueName(nameContext));
                    }
                    else
                        return OlapEmptyEntity.INSTANCE;
                }
            };

    // ---------------------------------------------------------------------------

    private OlapUserDefinedMemberProperties() { }
}
