/*
 * Represents one tuple under evaluation as two index-aligned lists, the tuple's members and the
 * origin each member came from, plus optional overwritten hierarchies, sub-cubes and visual-totals
 * settings passed in at construction. Queries such as member lookup, counting by origin and
 * dimensionality building scan these two lists together, so entry i of one always describes entry
 * i of the other. The axis dimensionality is built lazily from the members whose origin is AXIS
 * and then reused. getContextMembers expands each member into its members of a requested hierarchy
 * and, when both axis and sub-select members are present, prunes them through filterOut.
 * Subclasses decide whether caching applies and can add text to toString through toStringX.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tuple;

import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GFEvalTuple
{
  protected final GFEvalTupleBuilder builderDEBUG;
  protected final GFEvalTupleVisibility visibility;
  protected final OlapMemberOrigin rawTupleOrigin;
  protected final OlapMemberOrigin[] rawTupleOrigins;
  protected final OlapTuple rawTuple;
  protected final OlapTupleDimensionality allMembersDimensionality;
  /**
   * Aligned by index with allMembers: the origin at position i belongs to the member at position
   * i, which every scan below relies on.
   */
  protected final List<OlapMemberOrigin> allMembersOrigins;
  protected final List<OlapMember> allMembers;
  @Nullable
  protected final OlapTupleDimensionality overwrittenHierarchies;
  @Nullable
  protected final List<S_RequestSubCubeRef> subCubes;
  @Nullable
  protected final S_VisualTotalsDef visualTotals;

  /**
   * Filled on the first getAxisTupleDimensionality call and reused afterwards.
   */
  @Nullable
  protected OlapTupleDimensionality axisDimensionality;

  public GFEvalTuple( GFEvalTupleBuilder builderDEBUG, GFEvalTupleVisibility visibility, OlapMemberOrigin rawTupleOrigin,
      OlapMemberOrigin[] rawTupleOrigins, OlapTuple rawTuple, OlapTupleDimensionality allMembersDimensionality,
      List<OlapMemberOrigin> allMembersOrigins, List<OlapMember> allMembers, @Nullable OlapTupleDimensionality overwrittenHierarchies,
      @Nullable List<S_RequestSubCubeRef> subCubes, @Nullable S_VisualTotalsDef visualTotals )
  {
    this.builderDEBUG = builderDEBUG;
    this.visibility = visibility;
    this.rawTupleOrigin = rawTupleOrigin;
    this.rawTupleOrigins = rawTupleOrigins;
    this.rawTuple = rawTuple;
    this.allMembersDimensionality = allMembersDimensionality;
    this.allMembersOrigins = allMembersOrigins;
    this.allMembers = allMembers;
    this.overwrittenHierarchies = overwrittenHierarchies;
    this.subCubes = subCubes;
    this.visualTotals = visualTotals;
  }

  public abstract boolean isCacheEnabled();

  public boolean isFilteredOut()
  {
    return false;
  }
  
  public boolean isFromAxis()
  {
    return rawTupleOrigin == OlapMemberOrigin.AXIS;
  }

  public OlapTupleDimensionality getAllMembersDimensionality()
  {
    return this.allMembersDimensionality;
  }
  
  public List<OlapMember> getAllMembers()
  {
    return this.allMembers;
  }
  
  /**
   * The lists it is derived from are final, so the first computed value stays valid for later
   * calls.
   */
  public OlapTupleDimensionality getAxisTupleDimensionality()
  {
    if ( this.axisDimensionality == null )
      this.axisDimensionality = this.createDimensionality( OlapMemberOrigin.AXIS );

    return this.axisDimensionality;
  }

  /**
   * Picks the cheapest form for the number of members with the given origin: none gives a
   * blank-tuple dimensionality, one reuses that member's own dimensionality, and two or more
   * combine each member's dimensionality index into a bit set.
   */
  protected OlapTupleDimensionality createDimensionality( OlapMemberOrigin origin )
  {
    final int count = this.countMember( origin );
    if ( count == 0 )
    {
      return OlapTupleDimensionalityFactory.createForBlankTuple();
    }
    else
    {
      final int size = this.allMembersOrigins.size();
      if ( count == 1 )
      {
        for ( int ii = 0; ii < size; ii++ )
        {
          if ( origin == this.allMembersOrigins.get( ii ) )
          {
            final OlapMember member = this.allMembers.get( ii );
            return member.getTupleDimensionality();
          }
        }

        // Reached only if countMember reported one match but this scan found none.
        throw new RuntimeException( "internal error: inconsistent dimensionality setup" );
      }
      else
      {
        // Two members of the same hierarchy set the same bit, so the result may hold fewer bits
        // than the count.
        final OlapBitSet set = new OlapBitSet();
        for ( int ii = 0; ii < size; ii++ )
        {
          if ( origin == this.allMembersOrigins.get( ii ) )
          {
            final OlapMember member = this.allMembers.get( ii );
            set.set( member.getTupleDimensionalityIndex() );
          }
        }

        return new OlapTupleDimensionality( set );
      }
    }
  }

  protected int countMember( OlapMemberOrigin origin )
  {
    int count = 0;
    final int size = this.allMembersOrigins.size();
    for ( int ii = 0; ii < size; ii++ )
      if ( this.allMembersOrigins.get( ii ) == origin )
        count++;

    return count;
  }

  public GFEvalTupleVisibility getVisibility()
  {
    return visibility;
  }

  public OlapTuple getRawTuple()
  {
    return this.rawTuple;
  }

  public int getMemberCount()
  {
    return this.allMembers.size();
  }

  public OlapMember getMember( int pos )
  {
    return this.allMembers.get( pos );
  }

  public OlapMemberOrigin getMemberOrigin( int pos )
  {
    return this.allMembersOrigins.get( pos );
  }

  @Nullable
  public OlapCalculatedMember getHighestPriorityMember()
  {
    return null;
  }

  @Nullable
  public OlapTupleDimensionality getOverwrittenHierarchies()
  {
    return this.overwrittenHierarchies;
  }

  @Nullable
  public List<S_RequestSubCubeRef> getSubCubes()
  {
    return this.subCubes;
  }

  @Nullable
  public S_VisualTotalsDef getVisualTotals()
  {
    return this.visualTotals;
  }

  /**
   * Returns the index of the first member whose hierarchy equals the argument, or -1 when no
   * member matches.
   */
  public int getMemberPos( OlapHierarchy hierarchy )
  {
    final int size = this.allMembers.size();
    for ( int idx = 0; idx < size; idx++ )
    {
      final OlapMember member = this.allMembers.get( idx );
      if ( member.getHierarchy().equals( hierarchy ) )
      {
        return idx;
      }
    }

    return -1;
  }

  /**
   * Compares with equals and returns the first matching index, or -1; duplicates after the first
   * are never reported.
   */
  public int getMemberPos( OlapMember member )
  {
    final int size = this.allMembers.size();
    for ( int idx = 0; idx < size; idx++ )
    {
      final OlapMember me = this.allMembers.get( idx );
      if ( member.equals( me ) )
      {
        return idx;
      }
    }

    return -1;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append( "(" );

    final int membersCount = this.allMembers.size();
    for ( int idx = 0; idx < membersCount; idx++ )
    {
      final OlapMember member = this.allMembers.get( idx );

      // A length above 1 means something already follows the opening parenthesis, so a separator
      // is needed.
      if ( sb.length() > 1 )
        sb.append( "," );

      // An all-member is prefixed with its hierarchy's name, e.g. a hierarchy X and member M give
      // "X.M".
      if ( member.isAll() )
      {
        sb.append( member.getHierarchy().getNameX() );
        sb.append( "." );
      }

      sb.append( member.getNameX() );
    }
    
    // Subclass text is placed inside the closing parenthesis.
    this.toStringX( sb );
    sb.append( ")" );
    return sb.toString();
  }

  protected void toStringX( StringBuilder sb )
  {
  }

  /**
   * Expands each tuple member into its members of the requested hierarchy, drops those the
   * optional filter rejects, and records each kept member's origin in a parallel list so filterOut
   * can tell axis entries from sub-select entries.
   */
  public List<OlapMember> getContextMembers( @Nullable OlapMemberFilter filter, OlapHierarchy hierarchy )
  {
    final List<OlapMember> members = new ArrayList<>();
    final List<OlapMemberOrigin> origins = new ArrayList<>();

    boolean hasSlicer = false;
    boolean hasAxis = false;

    for ( int i = 0; i < this.allMembers.size(); i++ )
    {
      final OlapMember member = this.allMembers.get( i );
      final OlapMemberOrigin memberOrigin = this.allMembersOrigins.get( i );

      List<OlapMember> hierarchyMembers = member.getMembersList( hierarchy );
      for ( OlapMember hierarchyMember : hierarchyMembers )
      {
        if ( filter != null && !filter.isAccepting( hierarchyMember ) )
          continue;

        members.add( hierarchyMember );
        origins.add( memberOrigin );

        // Only these two origins decide whether pruning runs; any other origin leaves both flags
        // unchanged.
        hasAxis |= memberOrigin == OlapMemberOrigin.AXIS;
        hasSlicer |= memberOrigin == OlapMemberOrigin.SUBSELECT;
      }
    }

    // Pruning needs at least one axis member and one sub-select member; otherwise the collected
    // list is returned as built.
    if ( hasAxis && hasSlicer )
      return this.filterOut( members, origins );

    return members;
  }

  @NotNull
  private List<OlapMember> filterOut(
      List<OlapMember> members,
      List<OlapMemberOrigin> origins )
  {
    final List<OlapMember> axis = new ArrayList<>();
    final List<OlapMember> subSelect = new ArrayList<>();

    for ( int i = 0; i < members.size(); i++ )
    {
      final OlapMember member = members.get( i );
      final OlapMemberOrigin origin = origins.get( i );

      if ( origin == OlapMemberOrigin.AXIS )
        axis.add( member );
      else if ( origin == OlapMemberOrigin.SUBSELECT )
        subSelect.add( member );
    }

    // Keeps each sub-select member s for which some axis member a has a.isAncestor(s) true.
    final Set<OlapMember> subselectMembersToKeep = new HashSet<>();
    for ( OlapMember axisMember : axis )
    {
      subSelect.stream()
        .filter( axisMember::isAncestor )
        .forEach( subselectMembersToKeep::add );
    }

    // Marks each axis member a for which a.isAncestor(k) holds for some kept sub-select member k.
    final Set<OlapMember> axisMembersToRemove = new HashSet<>();
    for ( OlapMember slicerMember : subselectMembersToKeep )
    {
      axis.stream()
        .filter( axisMember -> axisMember.isAncestor( slicerMember ) )
        .forEach( axisMembersToRemove::add );
    }

    // Compares the kept sub-select count with the axis count; when that matches and no axis member
    // is marked, the input list is returned untouched.
    if ( axisMembersToRemove.isEmpty() && subselectMembersToKeep.size() == axis.size() )
      return members;

    // Example: axis [A], sub-select [S1, S2], with A.isAncestor(S1) true and A.isAncestor(S2)
    // false, gives kept {S1} and removed {A}, so the result is [S1]. Members with any other origin
    // pass through in their original order.
    final List<OlapMember> nmembers = new ArrayList<>();
    for ( int i = 0; i < members.size(); i++ )
    {
      final OlapMember member = members.get( i );
      final OlapMemberOrigin origin = origins.get( i );

      if ( origin == OlapMemberOrigin.AXIS && axisMembersToRemove.contains( member ) )
        continue;

      if ( origin == OlapMemberOrigin.SUBSELECT && !subselectMembersToKeep.contains( member ) )
        continue;

      nmembers.add( member );
    }

    return nmembers;
  }
}
