package eu.almevik.morena.wia;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * Layout of values by flag, as read below. For a list, [1] is the default and entries start at
 * [2]. For a range, [0] is min, [1] default, [2] max and [3] step. For a flag, [0] is the default
 * and [1] is printed as the mask.
 */
public class SupportedPropertyValues implements WIAConstants
{
    private int propId;
    private String desc;
    private int propertyFlag;
    private boolean isCurrentValueSet;
    private int currentValue;

    private int[] values;

    /**
     * 
     * @param propId constant
     * @param desc property name
     * @param isCurrentValueSet whether current value is set
     * @param currentValue current property value
     * @param propertyFlag bit-mask descriptor
     * @param values raw value descriptor, layout depends on propertyFlag
     */
    public SupportedPropertyValues(int propId,
            String desc,
            boolean isCurrentValueSet,
            int currentValue,
            int propertyFlag,
            int[] values)
    {
        this.propId = propId;
        this.desc = desc;
        this.isCurrentValueSet = isCurrentValueSet;
        this.currentValue = currentValue;
        this.propertyFlag = propertyFlag;
        this.values = values;
    }

    /**
     * desc and isCurrentValueSet are ignored. Descriptors that differ only in name or in whether a
     * current value was set compare equal, matching hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }

        if (! (obj instanceof SupportedPropertyValues) )
        {
            return false;
        }

        SupportedPropertyValues that = (SupportedPropertyValues) obj;

        if( this.propId != that.propId )
        return false;
        if( this.propertyFlag != that.propertyFlag )
        return false;
        if( this.currentValue != that.currentValue )
        return false;
        if ( ! Arrays.equals(this.values, that.values) )
        return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.propId, this.propertyFlag, this.currentValue, Arrays.hashCode(this.values));
    }

    /**
     * A range is expanded into every allowed value. For example {100, 150, 300, 100} gives [100,
     * 200, 300]; a step below 1 counts as 1. If no layout matches, the result is an empty list.
     */
    public List<Integer> getList()
    {
        Vector<Integer> result = new Vector<Integer>();
        if (isList())
		{
			for (int i = 2; i < values.length; i++)
			{
				result.add(values[i]);
			}
		} else
		if (isRange())
		{
			for (int i = values[0]; i <= values[2]; i += Math.max(values[3], 1))
			{
				result.add(i);
			}
		}
        return result;
    }

    /**
     * Returns 0 when values is empty or matches no complete layout.
     */
    public int getDefaultValue()
    {
        if (values.length > 0)
        {
            if (isList())
            {
                return values[1];
            }
            else if (isRange())
            {
                return values[1];
            }
            else if (isFlag())
            {
                return values[0];
            }
        }
        return 0;
    }

    public boolean isCurrentValueSet()
    {
        return isCurrentValueSet;
    }

    public int getCurrentValue()
    {
        return currentValue;
    }

    public void setCurrentValue(int currentValue)
    {
        this.currentValue = currentValue;
        this.isCurrentValueSet = true;
    }

    public boolean isFlagSet(int flag)
    {
        // Tests values[0] (the flag layout's default), not the mask in values[1]. An empty array
        // throws.
        return (values[0] & flag) > 0;
    }

    /**
     * Determines that this property descriptor is for writable property
     * @return true - if property is writable
     */
    public boolean isWritable()
    {
        return (propertyFlag & WIA_PROP_WRITE) > 0;
    }

    /**
     * Determines that this property supports list of values
     * @return true - if property accepts list of values
     */
    public boolean isList()
    {
        // Each layout needs its full header: list more than 2 slots, range 4, flag 2. A flag bit
        // with a shorter array is treated as no layout, and print() reports it as "empty".
        return (propertyFlag & WIA_PROP_LIST) > 0 && (values.length > 2);
    }

    /**
     * Determines that this property supports range of values
     * @return true - if property accepts range of values
     */
    public boolean isRange()
    {
        return (propertyFlag & WIA_PROP_RANGE) > 0 && (values.length > 3);
    }

    /**
     * Determines that this property is a set of flags
     * @return true - if property accepts flag values
     */
    public boolean isFlag()
    {
        return (propertyFlag & WIA_PROP_FLAG) > 0 && (values.length > 1);
    }

    /**
     * Determines that this property has no value descriptor
     * @return true - if property has no values
     */
    public boolean isNone()
    {
        return (propertyFlag & WIA_PROP_NONE) > 0;
    }

    public int getMaxValue()
    {
        if (isRange())
        {
            return values[2];
        }
        else if (isList())
        {
            // Scans the entries from index 2, not the header slots 0 and 1.
            int max = Integer.MIN_VALUE;
            for (int i = 2; i < values.length; i++ )
            {
                if (max < values[i])
                {
                    max = values[i];
                }
            }
            return max;
        }
        // With no range or list the bounds are unlimited: MAX_VALUE here, MIN_VALUE in
        // getMinValue.
        return Integer.MAX_VALUE;
    }

    public int getMinValue()
    {
        if (isRange())
        {
            return values[0];
        }
        else if (isList())
        {
            int min = Integer.MAX_VALUE;
            for (int i = 2; i < values.length; i++ )
            {
                if (min > values[i])
                {
                    min = values[i];
                }
            }
            return min;
        }
        return Integer.MIN_VALUE;
    }

    public int getStepValue()
    {
       if (isRange())
        {
            return values[3];
        }
        return 1;
    }

    @Override
    public String toString()
    {
        return propId +" "+ Arrays.toString(values);
    }

    public String print()
    {
        StringBuilder buf = new StringBuilder(128);
        // "%1$" uses the same argument twice. For example, 300 prints as "- 0x12C" padded to 8,
        // then "(300)". The 25-space blank keeps columns aligned when no current value is set.
        String cvalue = isCurrentValueSet ? String.format("- 0x%1$-8X (%1$d) ", currentValue) : "                         ";
        buf.append( String.format("%8d - ", propId) )
                .append( String.format("%-30s ", desc) )
                .append( String.format("%-25s", cvalue) )
                .append( String.format("   %05X ", propertyFlag) )
                .append( String.format("%3s ", accessFlags(propertyFlag)) );
        if (isList())
        {
            buf.append("list ").append(getList()).append(" (").append(values[1]).append(")");
        }
        else if (isRange())
        {
            buf.append("range from ").append(values[0]).append(" to ").append(values[2]).append(" step ").append(values[3])
                .append(" (").append(values[1]).append(")");
        }
        else if (isFlag())
        {
            buf.append("flag ").append(String.format("%08X ", values[1])).append(" (").append(values[0]).append(")");
        }
        else if (isNone())
        {
            buf.append("none");
        }
        else
        {
            // Reached when a layout flag is set but the array is too short for that layout.
            if ((propertyFlag & WIA_PROP_LIST) > 0)
            {
                buf.append("list empty");
            }
            else if ((propertyFlag & WIA_PROP_RANGE) > 0)
            {
                buf.append("range empty");
            }
            else if ((propertyFlag & WIA_PROP_FLAG) > 0)
            {
                buf.append("flag empty");
            }
        }
        return buf.toString();
    }

    private String accessFlags(int flags)
    {
        StringBuilder buf = new StringBuilder(8);
        // cacheable flag
        if ((flags & 0x10000) > 0)
        {
            buf.append('C');
        }
        if ((flags & WIA_PROP_READ) > 0)
        {
            buf.append('R');
        }
        if ((flags & WIA_PROP_WRITE) > 0)
        {
            buf.append('W');
        }
        return buf.toString();
    }
}
