/*
 * Node type for the field mapping tree viewer. Each node carries a display name, one of the TYPE_
 * kinds, a parent link and the model entity it stands for, plus broken and incomplete-value-map
 * flags for display. Nodes sort by name, but equality uses name, type and the whole parent chain,
 * so two separately built nodes for the same path are equal. A static list of system field names
 * lets callers tell whether a node, or a bare name, is a required mapping.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.ui.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class represents node entities within a tree viewer. It also
 * provides references to its original model entity.
 */
public class FieldMappingModelObject implements Comparable {

	private String name;

	/**
	 * Holds one of the TYPE_ constants below; the setter does not check the range.
	 */
	private int type;

	/**
	 * Part of equals and hashCode, so changing it on a node already held in a hash set or map
	 * leaves the node under its old hash.
	 */
	private FieldMappingModelObject parent;

	/**
	 * The entity this node stands for; getFieldMappingRules returns it only when it is a List.
	 */
	private Object modelObjectEntity;

	private boolean broken;
	
	private boolean incompleteValueMap;

	public static final int TYPE_TOP_LEVEL_ATTRIBUTES = 0;

	public static final int TYPE_FIELD = 1;

	public static final int TYPE_VALUE = 2;

	public static final int TYPE_VALUE_MAPS = 3;

	public static final int TYPE_VALUE_MAP = 4;
	
	public static final int TYPE_VALUE_MAP_ENTRY = 5;
	
	public static final int TYPE_VALUE_MAP_DEFAULT = 6;
	
	public static final int TYPE_CUSTOM_XSLT = 7;
	
	public static final int TYPE_CUSTOM_XSLT_RULE = 8;

	public static final String NAME_TOP_LEVEL_ATTRIBUTES = Messages.FieldMappingModelObject_0;

	public static final String NAME_VALUE_MAPS = Messages.FieldMappingModelObject_1;
	
	public static final String NAME_CUSTOM_XSLT = Messages.FieldMappingModelObject_2;

	/* System field mappings */
	/** artifact Action mapping */
	public static final String ARTIFACT_ACTION = "artifactAction";

	/** artifact Mode mapping */
	public static final String ARTIFACT_MODE = "artifactMode"; 

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String PRIORITY = "priority";
	
	public static final String BG_DESCRIPTION = "BG_DESCRIPTION";
	public static final String BG_PRIORITY = "BG_PRIORITY";
	public static final String BG_SUMMARY = "BG_SUMMARY";
	
	public static final String RQ_DESCRIPTION = "RQ_DESCRIPTION";
	public static final String RQ_PRIORITY = "RQ_PRIORITY";
	public static final String RQ_SUMMARY = "RQ_SUMMARY";

	/**
	 * Filled once by the static block below; both isRequiredMapping methods look names up here by
	 * exact string equality, with a linear scan.
	 */
	public static final List<String> requiredMappings = new ArrayList<String>();
	static {
		requiredMappings.add(ARTIFACT_ACTION);
		requiredMappings.add(ARTIFACT_MODE);
		requiredMappings.add(TITLE);
		requiredMappings.add(DESCRIPTION);
		requiredMappings.add(PRIORITY);
		requiredMappings.add(BG_SUMMARY);
		requiredMappings.add(BG_DESCRIPTION);
		requiredMappings.add(BG_PRIORITY);
		requiredMappings.add(RQ_SUMMARY);
		requiredMappings.add(RQ_DESCRIPTION);
		requiredMappings.add(RQ_PRIORITY);
	}

	public FieldMappingModelObject(String name, int type, FieldMappingModelObject parent,
			Object modelObjectEntity) {
		super();
		this.name = name;
		this.type = type;
		this.parent = parent;
		this.modelObjectEntity = modelObjectEntity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public FieldMappingModelObject getParent() {
		return parent;
	}

	public void setParent(FieldMappingModelObject parent) {
		this.parent = parent;
	}

	public Object getModelObjectEntity() {
		return modelObjectEntity;
	}

	public void setModelObjectEntity(Object modelObjectEntity) {
		this.modelObjectEntity = modelObjectEntity;
	}

	public boolean isBroken() {
		return broken;
	}

	public void setBroken(boolean broken) {
		this.broken = broken;
	}
	
	public boolean isIncompleteValueMap() {
		return incompleteValueMap;
	}

	public void setIncompleteValueMap(boolean incompleteValueMap) {
		this.incompleteValueMap = incompleteValueMap;
	}

	/**
	 * The cast is unchecked, so the elements of the list are not tested here. Any entity that is
	 * not a List, null included, gives null.
	 */
	public List<FieldMappingRule> getFieldMappingRules() {
		if (modelObjectEntity instanceof List) {
			return (List<FieldMappingRule>) modelObjectEntity;
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}	
	
	@Override
	public boolean equals(Object obj) {
		// Nodes are equal when their names, types and parents are, the parents compared the same
		// way up to the root; anything else, null included, is not equal.
		if(obj instanceof FieldMappingModelObject && ((FieldMappingModelObject) obj).type == type
				&& Objects.equals(((FieldMappingModelObject) obj).name, name)
				&& Objects.equals(((FieldMappingModelObject) obj).parent, parent)) {
			return true;
		} else {
			return false;
		}		
	}

	@Override
	public int hashCode() {
		// Builds a string from the name, the type and the parent's toString, which is the parent's
		// name, so nodes that are equal hash the same. For example, name "title", type 1 and a
		// parent named "Fields" hash the string "title1Fields". A null name or parent contributes
		// "null".
		return new StringBuilder(String.valueOf(name)).append(type).append(parent).toString().hashCode();
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof FieldMappingModelObject) {
			String s1 = (name == null)?"":name;
			String s2 = ((FieldMappingModelObject)o).getName();
			s2 = (s2 == null)?"":s2;
			return (s1.compareTo(s2));
		} else {
			return 0;
		}
	}
	
	/**
	 * @return Returns true for a required system field mapping
	 */
	public boolean isRequiredMapping() {
		// Matches the exact, case-sensitive name and ignores type and parent, so a node of any
		// type named "title" counts as required.
		return requiredMappings.contains(name);
	}
	
	public static boolean isRequiredMapping(String name) {
		return requiredMappings.contains(name);
	}

}
