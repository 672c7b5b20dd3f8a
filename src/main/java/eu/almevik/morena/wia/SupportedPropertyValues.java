package eu.almevik.morena.wia;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * List of possible values for a property
 * 
 */
public class SupportedPropertyValues implements WIAConstants {

	/* Id of the property */
	private int propId;
	
	/* Short string describing the property */
	private String desc;
	
	/* flag of the property */
	private int propertyFlag;
	
	/* Is also the current value set ? */
	private boolean isCurrentValueSet;

	/* If so, this is its value */
	private int currentValue;
	
	/* All values of a property exposed as a set of sub arrays*/
	private int[] values;
			
	/**
	 * The values array is kept as given, not copied. Its layout depends on the list, range or flag
	 * bit in propertyFlag (see the index constants in WIAConstants).
	 */
	public SupportedPropertyValues(int propId, String desc, boolean isCurrentValueSet, int currentValue, int propertyFlag, int[] values) {
		this.propId = propId;
		this.desc = desc;
		this.isCurrentValueSet = isCurrentValueSet;
		this.currentValue = currentValue;
		this.propertyFlag = propertyFlag;
		this.values = values;
	}

	/**
	 * Equality compares id, flag, current value and the value array contents; desc and
	 * isCurrentValueSet are not part of it.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			 return false; 
		if (this == o)
			 return true; 
		if (! (o instanceof SupportedPropertyValues))
			 return false; 
		SupportedPropertyValues other=(SupportedPropertyValues) o;
		if (propId != other.propId)
			return false;
		if (propertyFlag != other.propertyFlag)
			return false;
		if (currentValue != other.currentValue)
			return false;
		if (!Arrays.equals(values, other.values))
			return false;
		return true;
	}

	/**
	 * Uses the same fields as equals, with the array hashed by content, so equal objects hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(propId, propertyFlag, currentValue, Arrays.hashCode(values));
	}
	
	/**
	 * Everything should starts from a list of values.
	 * Either provided as such, or possibly generated through a range of values
	 * 
	 * @return The list of possible values of this property
	 */
	public List<Integer> getList() {
		Vector<Integer> _values=new Vector<Integer>();
		if (isList()) {
			// The list is read to the end of the array, not up to the count stored at
			// WIA_LIST_COUNT.
			for (int i=WIA_LIST_VALUES;i<values.length;i++)
				_values.add(values[i]);
		}
		else if (isRange() && values[WIA_RANGE_STEP]>0) {
			// The max is inclusive: min 100, max 300, step 100 gives [100, 200, 300].
			for (int i=values[WIA_RANGE_MIN];i<=values[WIA_RANGE_MAX];i+=values[WIA_RANGE_STEP])
				_values.add(i);
		}
		return _values;
	}
	
	/**
	 * A common function, getting the default value
	 * 
	 * @return the default values, depending on the kind of property
	 */
	public int getDefaultValue() {
		// An empty array, or one too short for its declared kind, gives 0.
		if( values.length>0) {
			if (isList()) return values[WIA_LIST_NOM];
			else if (isRange()) return values[WIA_RANGE_NOM]; 
			else if (isFlag()) return values[WIA_FLAG_NOM]; 
		}
		return 0;
	}
	
	/**
	 * Is the current value specified or not
	 * @return true is a current value is specified
	 */
	public boolean isCurrentValueSet() {
		return isCurrentValueSet;
	}
	
	public int getCurrentValue() {
		return currentValue;
	}
	
	/**
	 * Verifies if the given flag is set within the possible values
	 * 
	 * @param flag The value of a flag
	 * @return true if the value is present in the nominal value
	 */
	public boolean isFlagSet(int flag) {
		// Bits are tested against the nominal element at index 0, not the flags element at
		// WIA_FLAG_VALUES.
		return (this.values[WIA_FLAG_NOM] & flag)>0;
	}
	
	/**
	 * Specifies if the property can be written or not.
	 * 
	 * @return true if a property can be written
	 */
	public boolean isWritable() {
		return (propertyFlag & WIA_PROP_WRITE)>0;
	}
	
	/**
	 * A property is a list of value if 
	 * (i) it is marked as such, and
	 * (ii) the size of the array permits it to be read as a not empty list.
	 * @return true if the property is a list of values
	 */
	public boolean isList() {
		// The length must exceed the two header slots (count, nominal), so at least one value
		// follows them.
		return (propertyFlag & WIA_PROP_LIST)>0 && values.length>WIA_LIST_NUM_ELEMS;
	}

	/**
	 * A property is a range of value if
	 * (i) it is marked as such, and
	 * (ii) the size of the array permits it to be read, i.e., it has at least four values.
	 * 
	 * @return true if the property is a range of values
	 */
	public boolean isRange() {
		// Four slots are needed: min, nominal, max, step.
		return (propertyFlag & WIA_PROP_RANGE)>0 && values.length>=WIA_RANGE_NUM_ELEMS;
	}

	/**
	 * A property is a flag of value if 
	 * (i) it is marked as such, and
	 * (ii) the size of the array permits it to be read.
	 * @return true if the property is a flag
	 */
	public boolean isFlag() {
		// Two slots are needed: nominal and flags.
		return (propertyFlag & WIA_PROP_FLAG)>0 && values.length>=WIA_FLAG_NUM_ELEMS;
	}

	/**
	 * A property is marked as None if it has no valid values.
	 * 
	 * @return true if the property is marked as None
	 */
	public boolean isNone() {
		return (propertyFlag & WIA_PROP_NONE)>0;
	}

	
	/**
	 * Find the maximum value over the list of possible values.
	 * 
	 * @return A suitable value
	 */
	public int getMaxValue() {
		// The range check comes first, so a property marked as both range and list is read as a
		// range.
		if (isRange()) {
			return values[WIA_RANGE_MAX];
		}
		else if (isList()) {
			int max=Integer.MIN_VALUE;
			for (int i=WIA_LIST_VALUES;i<values.length;i++) {
				if (max < values[i]) {
					max=values[i];
				}
			}
			return max;
		}
		// With neither a range nor a list there is no upper bound.
		return Integer.MAX_VALUE;
	}

	/**
	 * Find the minimum value over the list of possible values.
	 * 
	 * @return A suitable value
	 */
	public int getMinValue() {
		if (isRange()) {
			return values[WIA_RANGE_MIN];
		}
		else if (isList()) {
			int min=Integer.MAX_VALUE;
			for (int i=WIA_LIST_VALUES;i<values.length;i++) {
				if (min > values[i]) {
					min=values[i];
				}
			}
			return min;
		}
		// With neither a range nor a list there is no lower bound.
		return Integer.MIN_VALUE;		
	}

	@Override
	public String toString() {
		return propId+" "+Arrays.toString(values);
	}

	/**
	 * Display the list of possible values of a given property,
	 * with the data inferred from flags.
	 * 
	 * @return A printable line
	 */
	public String print() {
		StringBuilder result=new StringBuilder(128);
		
		// The 25 blanks keep the columns aligned when no current value is set; 300 prints as "-
		// 0x12C      (300) ".
		String currentValueDescription=
				isCurrentValueSet ?
						String.format("- 0x%1$-8X (%1$d) ",currentValue)
					:
						"                         ";
		result
			.append(String.format("%8d - ",propId))
			.append(String.format("%-30s ", desc))
			.append(String.format("%-25s",currentValueDescription))
			.append(String.format("   %05X ", propertyFlag))
			.append(String.format("%3s ", accessFlags(propertyFlag)))
			;
		if (isList()) {
			result.append("list ").append(getList()).append(" (").append(values[WIA_LIST_NOM]).append(")");
		}
		else if (isRange()) {
			result.append("range from ").append(values[WIA_RANGE_MIN])
				.append(" to ").append(values[WIA_RANGE_MAX])
				.append(" step ").append(values[WIA_RANGE_STEP])
				.append(" (").append(values[WIA_RANGE_NOM]).append(")")
				;
		}
		else if (isFlag()) {
			result.append("flag ").append(String.format("%08X ",values[WIA_FLAG_VALUES]))
				.append(" (").append(values[WIA_FLAG_NOM]).append(")")
				;
		}
		else if (isNone()) {
			result.append("none");
		}
		else if ((propertyFlag & WIA_PROP_LIST)>0) {
			result.append("list empty");
		}
		else if ((propertyFlag & WIA_PROP_RANGE)>0) {
			result.append("range empty");
		}
		else if ((propertyFlag & WIA_PROP_FLAG)>0) {
			result.append("flag empty");
		}
		return result.toString();
	}

	/**
	 * The letters come in the fixed order C, R, W; the result is empty when none of these bits is
	 * set.
	 */
	private String accessFlags(int flag) {
		StringBuilder result=new StringBuilder(8);
		if ((flag & WIA_PROP_CACHEABLE)>0) result.append('C');
		if ((flag & WIA_PROP_READ)>0) result.append('R');
		if ((flag & WIA_PROP_WRITE)>0) result.append('W');
		return result.toString();
	}
}
