/*
 * Holds a fact list's definition: its measures, the id of the data table they read from, the
 * fact-row aggregation type, the handling of unresolved rows and the links to dimensions. Only the
 * links list is saved to XML. dimensionMap and dimensionNotMap are transient lookups, split by
 * whether a link's type is NOT_MAPPED. addLink and removeLink update links and the maps together,
 * setLinks clears both maps, and solveReference resolves the data table by id and refills the maps
 * from links. JAXB hooks set defaults after unmarshalling and sort links before marshalling.
 * measures may be null until addOrUpdateMeasureForUx creates it, so most measure methods check for
 * null first.
 */
package rallemex.iccube.builder.datasource.facts;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.errors.OlapBuilderErrorManagerHelper;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.builders.IOlapBuilderChangeDefinitionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.iccube.cluster.shared.schema.S_DimensionDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.enums.OlapUnresolvedRowsBehavior;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Base for a factList:<br>
 * a factList holds the measures read from a data table and its links to the dimensions.
 */
@SuppressWarnings({"DuplicateThrows", "WeakerAccess"})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class OlapBuilderBaseFacts<T extends IOlapBuilderTabularDataDef, PARENT extends IOlapBuilderValidationEnabled,
  P extends IOlapBuilderBaseFactsDef>
  implements IOlapBuilderBaseFactsDef<PARENT, P>, IOlapBuilderJaxbListener
{
  // Null when the XML attribute is absent; afterUnmarshal turns that into false, while
  // isNewGeneration reads null as true.
  @XmlAttribute(required = false)
  private Boolean newGeneration;

  // Id of the data table read by this fact list; setDataView keeps it in step, and solveReference
  // uses it to look the table up.
  @XmlAttribute(name = "dataTableId")
  private String dataTableId;

  // Read only to derive rowFactAggregationType, in the constructor and in afterUnmarshal when no
  // type was stored.
  @XmlAttribute(name = "aggregateDataSourceFacts", required = false)
  private boolean aggregateDataSourceFacts;

  // Either set directly or derived from aggregateDataSourceFacts: true gives SUM_ON_CELL, false
  // gives ADD_ROW.
  @XmlElement(required = false)
  private OlapFactRowAggregationType rowFactAggregationType;

  // Defaults to ERROR; getUnresolvedRowsBehavior also maps null to ERROR.
  @XmlAttribute(name = "unresolvedRowsBehavior", required = false)
  private OlapUnresolvedRowsBehavior unresolvedRowsBehavior = OlapUnresolvedRowsBehavior.ERROR;

  /**
   * List of measures in this factList.
   */
  @XmlElementRefs({@XmlElementRef(name = "measure", type = OlapBuilderMeasure.class)})
  private List<IOlapBuilderMeasureDef> measures;

  @XmlElement(required = false)
  private Boolean disableReverseLink;

  /**
   * The links to the dimensions, as saved in the XML.
   */
  @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
  @XmlElement
  private List<OlapBuilderLinkXmlDefinition> links = new ArrayList<>();

  // Links whose type is not NOT_MAPPED, including null links, keyed by dimension; rebuilt by
  // solveReference, not saved.
  @XmlTransient
  private Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionMap = new HashMap<>();
  // Links of type NOT_MAPPED, kept apart from dimensionMap; containsDimension does not search
  // here.
  @XmlTransient
  private Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionNotMap = new HashMap<>();
  // The resolved data table, set by setDataView or by solveReference from dataTableId.
  @XmlTransient
  private T dataView;

  @XmlTransient
  @Nullable
  private IOlapBuilderCubeDef cube;

  // No-arg constructor for JAXB; measures stays null and newGeneration stays null until
  // afterUnmarshal.
  public OlapBuilderBaseFacts()
  {
  }

  public OlapBuilderBaseFacts(boolean aggregateDataSourceFacts,
                              List<IOlapBuilderMeasureDef> measures)
  {
    // The aggregation type is derived from the flag here; the measures list is kept as given, not
    // copied.
    this.setAggrType(aggregateDataSourceFacts);
    this.measures = measures;
  }

  /**
   * Marks the definition as new generation before marshalling.
   */
  @Override
  public void beforeMarshal()
  {
    this.newGeneration = true;
  }

  /**
   * Sorts the links following the order of the given dimensions.
   */
  @Override
  public void beforeMarshal(List<IOlapBuilderDimensionDef> dimensions)
  {
    OlapBuilderLinkXmlDefinition.sort(links, dimensions);
  }

  /**
   * Sets defaults for values missing from the XML.
   */
  @Override
  public void afterUnmarshal()
  {
    // An XML without the attribute ends up false, so isNewGeneration then answers false.
    if (newGeneration == null)
    {
      this.newGeneration = false;
    }
    // Fills in the type only when the XML has none; aggregateDataSourceFacts="true" with no type
    // element gives SUM_ON_CELL.
    if (rowFactAggregationType == null)
    {
      this.setAggrType(aggregateDataSourceFacts);
    }
  }

  @Override
  public boolean isNewGeneration()
  {
    // Null, the state of an object never unmarshalled, counts as new generation.
    return newGeneration == null || newGeneration;
  }

  @Override
  public Set<S_DimensionDef> getDimensionsWithReverseIndex(S_SchemaDef cSchema)
  {
    return Collections.emptySet();
  }

  @Override
  public boolean definesDimension(IOlapBuilderDimensionDef dimension)
  {
    // Matches by id against the saved links rather than the maps, so it also works before
    // solveReference has run.
    String dimensionId = dimension.getId();
    for (OlapBuilderLinkXmlDefinition link : links)
    {
      if (link.getDimensionId().equals(dimensionId))
      {
        return true;
      }
    }

    return false;
  }

  private void setAggrType(boolean aggregateDataSourceFacts)
  {
    rowFactAggregationType = aggregateDataSourceFacts ? OlapFactRowAggregationType.SUM_ON_CELL :
                             OlapFactRowAggregationType.ADD_ROW;
  }

  @Override
  public OlapUnresolvedRowsBehavior getUnresolvedRowsBehavior()
  {
    return unresolvedRowsBehavior == null ? OlapUnresolvedRowsBehavior.ERROR : unresolvedRowsBehavior;
  }

  /**
   * Adds a dimension with the link.
   */
  public void addLink(IOlapBuilderDimensionDef dimension, IOlapBuilderDataViewLinksDef linksDef)
  {
    // A null linksDef goes into dimensionMap. Each call appends a new saved link, while the map
    // entry for the same dimension is replaced.
    if (linksDef != null && linksDef.getType() == OlapBuilderDataViewLinksType.NOT_MAPPED)
    {
      dimensionNotMap.put(dimension, linksDef);
    }
    else
    {
      dimensionMap.put(dimension, linksDef);
    }
    links.add(new OlapBuilderLinkXmlDefinition(dimension.getId(), dimension.getName(), linksDef));
  }

  /**
   * Removes the link to the given dimension, if any.
   */
  public void removeLink(IOlapBuilderDimensionDef dimension)
  {
    // Only the first saved link with the dimension's id is removed; both maps drop the dimension
    // whether or not a saved link was found.
    OlapBuilderLinkXmlDefinition linkToRemove = null;

    for (OlapBuilderLinkXmlDefinition link : links)
    {
      if (dimension.getId().equals(link.getDimensionId()))
      {
        linkToRemove = link;
        break;
      }
    }

    if (linkToRemove != null)
    {
      links.remove(linkToRemove);
    }
    dimensionMap.remove(dimension);
    dimensionNotMap.remove(dimension);
  }

  public List<OlapBuilderLinkXmlDefinition> getLinks()
  {
    return links;
  }

  public void setLinks(List<OlapBuilderLinkXmlDefinition> links)
  {
    // The maps are cleared and stay empty until solveReference or addLink refills them from the
    // new list.
    this.links = links;
    this.dimensionMap.clear();
    this.dimensionNotMap.clear();
  }

  @Override
  public Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> getDimensionMap()
  {
    return dimensionMap;
  }

  @Override
  public boolean containsDimension(String name)
  {
    // Compares names case-insensitively and only over dimensionMap, so a dimension linked as
    // NOT_MAPPED is not found.
    for (IOlapBuilderDimensionDef dimensionDef : dimensionMap.keySet())
    {
      String dimName = dimensionDef.getName();
      if (OlapCaseInsensitiveName.equals(dimName, name))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDataTableId()
  {
    return dataTableId;
  }

  public void setDataTableId(String dataTableId)
  {
    this.dataTableId = dataTableId;
  }

  @Override
  public T getDataView()
  {
    return dataView;
  }

  /**
   * Sets the data table for this factList and keeps its id.
   */
  public void setDataView(T dataView)
  {
    this.dataView = dataView;
    // A null table also clears the id, so the two never disagree after this call.
    this.dataTableId = (dataView == null) ? null : dataView.getId();
  }

  @Override
  public OlapFactRowAggregationType rowFactAggregationType()
  {
    return this.rowFactAggregationType;
  }

  /**
   * Creates an empty measure.
   */
  @Override
  public IOlapBuilderMeasureDef createEmptyMeasure()
  {
    return new OlapBuilderMeasure();
  }

  /**
   * Adds the measure, replacing one with the same name.
   */
  @Override
  public void addOrUpdateMeasureForUx(IOlapBuilderMeasureDef measure)
  {
    if (measures == null)
    {
      // Created lazily, since measures may be null after unmarshalling or the no-arg constructor.
      measures = new ArrayList<>();
    }
    // Removes any measure with the same name, ignoring case, so adding "Amount" replaces "amount"
    // and places the new one at the end; with no match, remove(null) changes nothing.
    measures.remove(getDefinedMeasure(measure.getName()));
    measures.add(measure);
  }

  /**
   * Removes the measure.
   */
  @Override
  public void removeMeasureForUX(IOlapBuilderMeasureDef measure)
  {
    // Nothing to remove while the list is null.
    if (measures != null)
    {
      measures.remove(measure);
    }
  }

  @Override
  @Nullable
  public IOlapBuilderMeasureDef getDefinedMeasure(String name)
  {
    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        // Case-insensitive, the same rule addOrUpdateMeasureForUx relies on to find a measure to
        // replace.
        if (measure.getName().equalsIgnoreCase(name))
        {
          return measure;
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public IOlapBuilderMeasureDef getDefinedMeasureByUUID(String uuid)
  {
    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        // Exact, case-sensitive match on the UUID.
        if (measure.getUUID().equals(uuid))
        {
          return measure;
        }
      }
    }
    return null;
  }

  /**
   * The measures defined for this factList.
   */
  @Override
  public List<IOlapBuilderMeasureDef> getDefinedMeasures()
  {
    return measures;
  }

  public void setDefinedMeasures(List<IOlapBuilderMeasureDef> measures)
  {
    this.measures = measures;
  }

  /**
   * Orders the measures following the given names.
   */
  @Override
  public boolean orderMeasures(List<String> orderedNames)
  {
    // The reordering is done by OlapBuilderNamedDefinitionHelper, which works on the list in
    // place.
    return OlapBuilderNamedDefinitionHelper.order(measures, orderedNames);
  }

  /**
   * Removes from measureList all the measures that are not selected.
   */
  public void fixForSelectedMeasures()
  {
    // Keeps only OlapBuilderMeasure instances whose isSelected is true; other measure types are
    // dropped, and a null list becomes an empty one.
    List<IOlapBuilderMeasureDef> selectedMeasures = new ArrayList<>();

    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        if (measure instanceof OlapBuilderMeasure && ((OlapBuilderMeasure) measure).isSelected())
        {
          selectedMeasures.add(measure);
        }
      }
    }
    this.measures = selectedMeasures;
  }

  @Override
  public void solveReference(final OlapBuilderReferenceSolver referenceSolver)
  {
    // Clears the old table and the mapped dimensions before resolving; if dataTableId is unknown,
    // dataView stays null and no measure is resolved.
    this.dataView = null;
    this.dimensionMap.clear();
    this.dataView = (T) referenceSolver.getTabularData(this.dataTableId);

    if (dataView != null)
    {
      if (measures != null)
      {
        final OlapBuilderErrorManager errorManager = referenceSolver.getErrorManager();
        int measuresSize = measures.size();
        for (int ii = 0; ii < measuresSize; ii++)
        {
          final IOlapBuilderMeasureDef measure = measures.get(ii);
          // Each measure is resolved against the data table through the error-manager helper,
          // which is given that measure as well.
          OlapBuilderErrorManagerHelper.performValidation(errorManager, new Runnable()
          {
            @Override
            public void run()
            {
              measure.solveReference(referenceSolver, dataView);
            }
          }, measure);
        }
      }
    }

    // Links whose dimension id the solver cannot find are skipped: they stay in links but enter
    // neither map.
    int linksSize = links.size();
    for (int ii = 0; ii < linksSize; ii++)
    {
      OlapBuilderLinkXmlDefinition entry = links.get(ii);
      String dimensionId = entry.getDimensionId();
      IOlapBuilderDimensionDef<?> dimension = referenceSolver.getDimension(dimensionId);
      if (dimension != null)
      {
        IOlapBuilderDataViewLinksDef link = entry.getLink();
        if (link != null)
        {
          // The link is resolved between the dimension's own table and this fact list's table,
          // which may be null here.
          IOlapBuilderTabularDataDef dataView = dimension.getDataView();
          link.solveReference(referenceSolver, dataView, this.dataView);
        }
        // Same split as addLink: NOT_MAPPED goes to dimensionNotMap, and anything else, a null
        // link included, goes to dimensionMap.
        if (link != null && link.getType() == OlapBuilderDataViewLinksType.NOT_MAPPED)
        {
          dimensionNotMap.put(dimension, link);
        }
        else
        {
          dimensionMap.put(dimension, link);
        }
      }
    }
  }

  @Override
  public IOlapBuilderChangeDefinitionListener getDimensionListener()
  {
    // No listener: dimension changes are not reported to this fact list.
    return null;
  }

  protected String getDataTableName()
  {
    // Before resolution, or when the table is not found, the id stands in as the name.
    return dataView != null ? dataView.getName() : this.dataTableId;
  }

  public void addMeasure(IOlapBuilderMeasureDef measure)
  {
    // Requires measures to be non-null; unlike addOrUpdateMeasureForUx it does not create the
    // list.
    this.measures.add(measure);
  }

  /**
   * @return removed
   */
  public boolean removeMeasure(IOlapBuilderMeasureDef measure)
  {
    // Same precondition as addMeasure; returns true only if the measure was in the list.
    return this.measures.remove(measure);
  }

  public void setRowFactAggregationType(OlapFactRowAggregationType rowFactAggregationType)
  {
    this.rowFactAggregationType = rowFactAggregationType;
  }

  @Nullable
  public IOlapBuilderCubeDef getCube()
  {
    return cube;
  }

  public void setCube(IOlapBuilderCubeDef cube)
  {
    this.cube = cube;
  }
}
