/*
 * Holds one measure group's cell restriction for a role: a name plus a JAXB-bound list of Cells
 * entries, each an optional allowed/denied string pair. The accessors only read or write the first
 * Cells entry, and the setters create the list and that entry on demand. Entries after the first
 * survive marshalling and count in equals and hashCode, but no accessor reaches them. The NAME,
 * ALLOWED_CELLS and DENIED_CELLS property constants expose the name and the two first-entry
 * strings generically. Each getValidator call returns a new
 * OlapRoleMeasureGroupDefinitionValidator.
 */
package rallemex.iccube.authorization.definition.measuregroup;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorization.validation.measuregroup.OlapRoleMeasureGroupDefinitionValidator;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "measureGroup")
public class OlapRoleMeasureGroupDefinition
	implements IOlapRoleDefinitionValidationEnabled<OlapRoleCubeDefinition, OlapRoleMeasureGroupDefinition>, IOlapRoleNamedDefinition {
	
	public static final CdProperty NAME = new CdReadWriteProperty(OlapRoleMeasureGroupDefinition.class, "name");
	/**
	 * The class has no allowedCells field, so get and set are overridden to go through the
	 * first-entry accessors rather than a field of that name.
	 */
	public static final CdProperty ALLOWED_CELLS = new CdReadWriteProperty(OlapRoleMeasureGroupDefinition.class, "allowedCells") {
		@Override
		public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
			// The cast fails with ClassCastException for a bean of any other type, and set
			// likewise expects a String or null as the value.
			OlapRoleMeasureGroupDefinition me = (OlapRoleMeasureGroupDefinition) bean;
			return me.getAllowedCells();
		}
		
		@Override
		public void set(Object bean, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
			OlapRoleMeasureGroupDefinition me = (OlapRoleMeasureGroupDefinition) bean;
			me.setAllowedCells((String) value);
		}
	};
	/**
	 * Mirrors ALLOWED_CELLS for the denied half of the first Cells entry.
	 */
	public static final CdProperty DENIED_CELLS = new CdReadWriteProperty(OlapRoleMeasureGroupDefinition.class, "deniedCells") {
		@Override
		public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
			OlapRoleMeasureGroupDefinition me = (OlapRoleMeasureGroupDefinition) bean;
			return me.getDeniedCells();
		}
		
		@Override
		public void set(Object bean, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
			OlapRoleMeasureGroupDefinition me = (OlapRoleMeasureGroupDefinition) bean;
			me.setDeniedCells((String) value);
		}
	};
	
	@XmlAttribute(name = "name", required = true)
	@Nullable
	private String name;
	/**
	 * Marshalled as repeated cells elements; it stays null until a setter, the three-argument
	 * constructor or unmarshalling fills it.
	 */
	@XmlElement(name = "cells", required = true)
	@Nullable
	private List<Cells> cells;
	
	/**
	 * JAXB instantiates through this constructor and then fills the fields; name and cells start
	 * null.
	 */
	public OlapRoleMeasureGroupDefinition() {
	}
	
	/**
	 * cells stays null here, so both cell getters return null until a setter is called.
	 */
	public OlapRoleMeasureGroupDefinition(String name) {
		this.name = name;
	}
	
	/**
	 * Always builds a one-entry list, even when both strings are null; new
	 * OlapRoleMeasureGroupDefinition("m", null, null) therefore has cells [Cells(null, null)] and
	 * is not equal to new OlapRoleMeasureGroupDefinition("m"), whose cells is null.
	 */
	public OlapRoleMeasureGroupDefinition(String name, @Nullable String allowed, @Nullable String denied) {
		this.name = name;
		this.cells = new ArrayList<Cells>();
		this.cells.add(new Cells(allowed, denied));
	}
	
	@Override
	@Nullable
	public String getName() {
		return name;
	}
	
	@Nullable
	public String getAllowedCells() {
		List<Cells> myCells = cells;
		// A null list, an empty list and a first entry with a null allowedCells all give the same
		// null result.
		return myCells != null && !myCells.isEmpty() ? myCells.get(0).allowedCells : null;
	}
	
	public void setAllowedCells(@Nullable String allowedCells) {
		List<Cells> myCells = cells;
		
		// Creating the list and a blank first entry on demand means that after
		// setAllowedCells("x") on a fresh object, getDeniedCells still returns null.
		if (myCells == null) {
			myCells = new ArrayList<Cells>();
		}
		if (myCells.isEmpty()) {
			myCells.add(new Cells());
		}
		
		myCells.get(0).allowedCells = allowedCells;
		// The write-back is what stores a newly created list; for an existing list it reassigns
		// the same reference.
		this.cells = myCells;
	}
	
	@Nullable
	public String getDeniedCells() {
		List<Cells> myCells = cells;
		return myCells != null && !myCells.isEmpty() ? myCells.get(0).deniedCells : null;
	}
	
	public void setDeniedCells(@Nullable String deniedCells) {
		List<Cells> myCells = cells;
		
		if (myCells == null) {
			myCells = new ArrayList<Cells>();
		}
		if (myCells.isEmpty()) {
			myCells.add(new Cells());
		}
		
		myCells.get(0).deniedCells = deniedCells;
		this.cells = myCells;
	}
	
	@Override
	public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleCubeDefinition, OlapRoleMeasureGroupDefinition> getValidator() {
		return new OlapRoleMeasureGroupDefinitionValidator();
	}
	
	@Override
	public String getContextVisualId() {
		// String.valueOf yields the text "null" for a missing name, whereas toString yields
		// "<null>".
		return String.valueOf(name);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		OlapRoleMeasureGroupDefinition that = (OlapRoleMeasureGroupDefinition) o;
		
		// List equality is order-sensitive and covers every Cells entry, not only the first one
		// the accessors use.
		if (cells != null ? !cells.equals(that.cells) : that.cells != null) {
			return false;
		}
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Combines the same two fields as equals, so equal objects hash equally.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (cells != null ? cells.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		return name == null ? "<null>" : name;
	}
	
	/**
	 * One allowed/denied pair; the setters insert an instance with both strings null before
	 * assigning one of them.
	 */
	static class Cells {
		@XmlElement(name = "allowedCells", required = false)
		@Nullable
		private String allowedCells;
		@XmlElement(name = "deniedCells", required = false)
		@Nullable
		private String deniedCells;
		
		public Cells() {
		}
		
		public Cells(@Nullable String allowedCells, @Nullable String deniedCells) {
			this.allowedCells = allowedCells;
			this.deniedCells = deniedCells;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			
			Cells cells = (Cells) o;
			
			// Null-safe comparison: two null strings count as equal, while null and non-null do
			// not.
			if (allowedCells != null ? !allowedCells.equals(cells.allowedCells) : cells.allowedCells != null) {
				return false;
			}
			if (deniedCells != null ? !deniedCells.equals(cells.deniedCells) : cells.deniedCells != null) {
				return false;
			}
			
			return true;
		}
		
		@Override
		public int hashCode() {
			int result = allowedCells != null ? allowedCells.hashCode() : 0;
			result = 31 * result + (deniedCells != null ? deniedCells.hashCode() : 0);
			return result;
		}
	}
}
