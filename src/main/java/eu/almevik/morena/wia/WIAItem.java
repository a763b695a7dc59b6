package eu.almevik.morena.wia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of a WIA device tree with its properties.
 *
 */
public class WIAItem
{
    /**
     * Item categories passed by the native side.
     */
    public static final int CATEGORY_FLATBED = 1;
    public static final int CATEGORY_FEEDER  = 2;

    // WIA item type flag of the root item
    private static final int ITEM_TYPE_ROOT = 0x8;

    private String name;
    private int category;
    private int itemType;
    private Map<Integer, SupportedPropertyValues> properties = new HashMap<Integer, SupportedPropertyValues>();

    public WIAItem(String name, int category, int itemType)
    {
        this.name = name;
        this.category = category;
        this.itemType = itemType;
    }

    public boolean isRoot()
    {
        // Only the root bit is tested; other type bits may be set as well.
        return (itemType & ITEM_TYPE_ROOT) != 0;
    }

    public int getItemTypes()
    {
        return itemType;
    }

    public void addProperty(int propId, String desc, boolean isCurrent, int currentValue, int propertyFlag, int[] values)
    {
        // A second property with the same ID replaces the first.
        properties.put(propId, new SupportedPropertyValues(propId, desc, isCurrent, currentValue, propertyFlag, values));
    }

    public SupportedPropertyValues getProperty(int propId)
    {
        return properties.get(propId);
    }

    public List<Integer> getSupportedValues(int propId)
    {
        SupportedPropertyValues prop = properties.get(propId);
        // Never null: an unknown property gives a new empty list.
        return prop != null ? prop.getList() : new ArrayList<Integer>();
    }

    /**
     * Maps the bit depths of property 4104 to scan modes as WIAScanner.init does: 1 gives -1, 8
     * gives -8, and 24 or anything else gives 8.
     */
    public List<Integer> getSupportedModes()
    {
        List<Integer> modes = new ArrayList<Integer>();
        for (int depth : getSupportedValues(4104))
        {
            // Depths other than 1 and 8 all give 8, so 16 and 24 would both yield 8 and the list
            // can hold duplicates.
            modes.add(depth == 1 ? -1 : depth == 8 ? -8 : 8);
        }
        return modes;
    }

    public boolean isFlatbed()
    {
        // Categories other than 1 and 2 are neither flatbed nor feeder.
        return category == CATEGORY_FLATBED;
    }

    public boolean isFeeder()
    {
        return category == CATEGORY_FEEDER;
    }
}
