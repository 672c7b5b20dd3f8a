/*
 * Models one scanner item: its category, an item-type bitmask turned into readable names once at
 * construction, and a table of property capability records. addProperty fills the table and keeps
 * a separate id list in first-seen order. getSupportedModes and getSupportedValues read the table
 * to turn raw value lists into mode codes and option lists. toString joins the name, the category
 * text and the type names.
 */
package eu.almevik.morena.wia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WIA items is either a root, a flatbed, a feeder or a folder ...
 * Each of them handle a set of properties.
 * and share some common flags.
 *  
 */
class WIAItem implements WIAConstants {
	private String name;
	private int category;
	private int itemType;
	private List<String> itemTypeDesc;
	
	private Map<Integer,SupportedPropertyValues> propValues;
	/**
	 * Holds the ids in insertion order, which the HashMap does not keep; an id is appended only on
	 * its first addProperty call.
	 */
	private List<Integer> propList;

	public WIAItem(String name,int category,int itemType) {
		this.name=name;
		this.category = category;
		this.itemType = itemType;
		itemTypeDesc = new ArrayList<String>();
		// Must follow creation of itemTypeDesc, since processItemTypeFlag appends to it.
		processItemTypeFlag();
		propValues=new HashMap<Integer,SupportedPropertyValues>();
		propList=new ArrayList<Integer>();
	}

	public void addProperty(int propId, String desc,boolean isCurrentValueSet,int currentValue,int propertyFlag, int[] values) {
		SupportedPropertyValues spv=new SupportedPropertyValues(propId,desc,isCurrentValueSet,currentValue,propertyFlag,values);
		SupportedPropertyValues previous=propValues.get(propId);
		if (previous==null) {
			propList.add(propId);
			propValues.put(propId,spv);
		}
		else if (!previous.equals(spv)) {
			// equals ignores desc and isCurrentValueSet, so a record differing only in those
			// fields keeps the stored one and its first-seen values.
			propValues.put(propId,spv);
		}
	}

	public boolean isRoot() {
		return (category == WIA_CATEGORY_ROOT);
	}
	
	public boolean isFeeder() {
		return ((category == WIA_CATEGORY_FEEDER) || (category == WIA_CATEGORY_FEEDER_BACK) || (category == WIA_CATEGORY_FEEDER_FRONT));
	}
	
	public boolean isFlatbed() {
		return (category == WIA_CATEGORY_FLATBED);
	}
	
	/**
	 * Maps the supported data types, or else the supported bit depths, to imaging modes.
	 * 
	 * @return The list of supported modes
	 */
	public List<Integer> getSupportedModes() {
		ArrayList<Integer> values=new ArrayList<Integer>();
		// Needs a WIA_IPA_DATATYPE entry to have been added, since get returns null for an absent
		// id.
		List<Integer> props=propValues.get(WIA_IPA_DATATYPE).getList();
		if (props.size()>0) {
			// Data types 0, 2 and 3 map to -1, -8 and 8, the same codes the depth branch gives for
			// depths 1, 8 and 24; for example [0,3] yields [-1, 8].
			if (props.contains(0))  values.add(Integer.valueOf(-1));
			if (props.contains(2))  values.add(Integer.valueOf(-8));
			if (props.contains(3))  values.add(Integer.valueOf(8));
		}
		else {
			// Reached when the data type list is empty, such as for a type not flagged as list or
			// range or a too-short array; WIA_IPA_DEPTH must then be present.
			List<Integer> depths=propValues.get(WIA_IPA_DEPTH).getList();
			if (depths.contains(1))  values.add(Integer.valueOf(-1));
			if (depths.contains(8))  values.add(Integer.valueOf(-8));
			if (depths.contains(24))  values.add(Integer.valueOf(8));
		}
		return values;
	}

	public List<Integer> getSupportedValues(int id) {
		// An unknown id yields a new empty list rather than null.
		SupportedPropertyValues spv=propValues.get(id);
		if (spv!=null)
			return spv.getList();
		else
			return new ArrayList<Integer>();
	}
	
	public SupportedPropertyValues getProperty(int id) {
		return propValues.get(id);
	}
	
	public List<Integer> getPropertyIds() {
		// Returns the item's own list, so changes made by a caller alter this item's id order.
		return propList;
	}
	
	public List<String> getItemTypes() {
		return itemTypeDesc;
	}
	
	@Override
	public String toString() {
		StringBuilder item = new StringBuilder(64);
		// Unlisted category numbers print as "Other".
		item.append("Item ").append(name).append("    of category ").append(getCategoryDescription(category));
		item.append("   item type = "+itemTypeDesc);
		return item.toString();
	}
	
	private String getCategoryDescription(int category) {
		switch(category) {
			case WIA_CATEGORY_FINISHED_FILE: return "Finished file";
			case WIA_CATEGORY_FLATBED: return "Flatbed";
			case WIA_CATEGORY_FEEDER: return "Feeder";
			case WIA_CATEGORY_FILM: return "Film";
			case WIA_CATEGORY_ROOT: return "Root";
			case WIA_CATEGORY_FOLDER: return "Folder";
			case WIA_CATEGORY_FEEDER_FRONT: return "Feeder front";
			case WIA_CATEGORY_FEEDER_BACK: return "Feeder back";
			case WIA_CATEGORY_AUTO: return "Auto";
			default: return "Other";
		}
	}

	/**
	 * Each set bit appends one name in the order of these tests; for example itemType 0x41 gives
	 * [Image, Device].
	 */
	private void processItemTypeFlag() {
		if ((itemType & WiaItemTypeFree)>0) itemTypeDesc.add("Free");
		if ((itemType & WiaItemTypeImage)>0) itemTypeDesc.add("Image");
		if ((itemType & WiaItemTypeFile)>0) itemTypeDesc.add("File");
		if ((itemType & WiaItemTypeFolder)>0) itemTypeDesc.add("Folder");
		if ((itemType & WiaItemTypeRoot)>0) itemTypeDesc.add("Root");
		if ((itemType & WiaItemTypeAnalyze)>0) itemTypeDesc.add("Analyze");
		if ((itemType & WiaItemTypeAudio)>0) itemTypeDesc.add("Audio");
		if ((itemType & WiaItemTypeDevice)>0) itemTypeDesc.add("Device");
		if ((itemType & WiaItemTypeDeleted)>0) itemTypeDesc.add("Deleted");
		if ((itemType & WiaItemTypeDisconnected)>0) itemTypeDesc.add("Disconnected");
		if ((itemType & WiaItemTypeHPanorama)>0) itemTypeDesc.add("HPanorama");
		if ((itemType & WiaItemTypeVPanorama)>0) itemTypeDesc.add("VPanorama");
		if ((itemType & WiaItemTypeBurst)>0) itemTypeDesc.add("Burst");
		if ((itemType & WiaItemTypeStorage)>0) itemTypeDesc.add("Storage");
		if ((itemType & WiaItemTypeTransfer)>0) itemTypeDesc.add("Transfer");
		if ((itemType & WiaItemTypeGenerated)>0) itemTypeDesc.add("Generated");
		if ((itemType & WiaItemTypeHasAttachments)>0) itemTypeDesc.add("HasAttachments");
		if ((itemType & WiaItemTypeVideo)>0) itemTypeDesc.add("Video");
		// the sign bit: the masked value is negative, so test against zero
		if ((itemType & WiaItemTypeRemoved)!=0) itemTypeDesc.add("Removed");
		if ((itemType & WiaItemTypeDocument)>0) itemTypeDesc.add("Document");
		if ((itemType & WiaItemTypeProgrammableDataSource)>0) itemTypeDesc.add("ProgrammableDataSource");
	}
	
}
