package eu.almevik.morena.wia;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;
import eu.almevik.morena.WinScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WIAScanner extends WIADevice implements WinScanner, Runnable
{
    /**
     * Initialize device structure
     * @param UID device unique ID
     * @throws Exception
     */
    private native long _initialize(String UID) throws Exception;

    /**
     * Carries the property IDs to apply. The overload below, with no list, is used when property
     * setting is delayed.
     */
    private native void _transfer(long handle, boolean nativeUI, int unit, boolean private_props, int[] properties) throws MorenaException;

    private native void _transfer(long handle, boolean nativeUI, int unit, boolean private_props) throws MorenaException;

    private native void _cancelTransfer(long handle);

    private int bitDepth = 8;
    private int resolution = 50;
    /**
     * -1 means that frame edge is not set, and its position or extent property is left out of
     * scanProps.
     */
    private int x = -1, y = -1, width = -1, height = -1;
    private int brightness = 0, contrast = 0;
    private int handlingCapab, handlingSelect, duplex, pgcount = 0;
    private int[] scanProps;
    private List<Integer> extPropList;

    // Properties always put into scanProps (data type 4103 and depth 4104 included)
    private final static int[] BASIC_PROPERTIES = new int[]
    {
		WIA_IPS_XRES, WIA_IPS_YRES,
		4103, 4104,
		WIA_IPS_BRIGHTNESS, WIA_IPS_CONTRAST
    };

    /**
     * Initialize device structure
     * @param name device name
     * @param UID device unique ID
     */
	WIAScanner(String name, String UID)
	{
		super(name, UID);
        // With delayed init, handle stays 0 until init() is called, as startTransfer() does in
        // native UI mode.
        if (! Configuration.isInitModeDelayed())
        {
            try {
                init();
            } catch (Exception e) {
                Manager.error("Error while initializing scanner: "+name, e);
            }
        }
        extPropList = new ArrayList<Integer>();
	}

    /**
     * Adds sub-item into scanner structure
     * @param name item name
     * @param category item category
     * @param itemType item bit type mask
     */
    protected void addItem(String name, int category, int itemType)
    {
        WIAItem item = new WIAItem(name, category, itemType);
        if (item.isRoot())
        {
            root = item;
            Manager.debug("Adding root item : "+name+"  category "+category+"  itemType "+Integer.toHexString(itemType));
        }
        else
        {
            items.add(item);
            Manager.debug("Adding item : "+name+"  category "+category+"  itemType "+Integer.toHexString(itemType));
        }
        Manager.debug("item type = "+item.getItemTypes());
    }

    /**
     * Adds property id:description to scanner structure
     * @param itemIndex 0-based item number (-1 for root)
     * @param propId property ID
     * @param desc property name
     * @param isCurrent if true, currentValue is set
     * @param currentValue current property value
     * @param propertyFlag property flags (see WIA reference)
     * @param values property values (presence depends on flags)
     */
    protected void addItemProperty(int itemIndex, int propId, String desc, boolean isCurrent, int currentValue, int propertyFlag, int[] values)
    {
        // A negative index targets root. Other indexes follow the order of non-root addItem calls.
        if (itemIndex >= 0)
        {
            items.get(itemIndex).addProperty(propId, desc, isCurrent, currentValue, propertyFlag, values);
        }
        else
        {
            root.addProperty(propId, desc, isCurrent, currentValue, propertyFlag, values);
        }
    }

    /**
     * called on transfer
     */
    protected void transfer()
    {
        try
        {
            if (Configuration.isPropSetModeDelayed())
            {
                // The last argument is true only when the listener is a TransferListener.
                _transfer(handle, Configuration.isNativeUIEnabled(), functionalUnit, transferDoneListener instanceof TransferListener);
            } else
            {
                _transfer(handle, Configuration.isNativeUIEnabled(), functionalUnit, transferDoneListener instanceof TransferListener, scanProps);
            }
        }
        catch (MorenaException e)
        {
            transferDoneListener.transferFailed(e.getErrorCode(), e.getMessage());
        }
        catch (Throwable e)
        {
            transferDoneListener.transferFailed(-1, e.toString());
        }
    }

    @Override
    public void run()
    {
        transfer();
    }

    /**
     * Initiate device to be able to set properties
     * @throws Exception 
     */
    public void init() throws Exception
    {
        // The native structure is created only once; later calls reuse the handle.
        if (handle == 0)
        {
            handle = _initialize(UID);
        }
        // An out-of-range functional unit is only logged, and the device is still marked available
        // below.
        if (functionalUnit >= 0 && functionalUnit < items.size())
        {
            WIAItem item = items.get(functionalUnit);

            // Init mode from the item's bit depth (property 4104)
            SupportedPropertyValues depth = item.getProperty(4104);
            if (depth != null && (! depth.isNone()))
            {
                int bits = depth.isCurrentValueSet() ? depth.getCurrentValue() : depth.getDefaultValue();
                // Device bit depth maps to the values used by setMode/getMode: 1 gives -1, 8 gives
                // -8, and 24 or anything else gives 8.
                switch (bits)
                {
                    case 1:
                        bitDepth = -1;
                        break;
                    case 8:
                        bitDepth = -8;
                        break;
                    case 24:
                        bitDepth = 8;
                        break;
                    default:
                        bitDepth = 8;
                }
            }
            SupportedPropertyValues resprop = item.getProperty(WIA_IPS_XRES);
            if (resprop != null && (! resprop.isNone()))
            {
                // Only the X resolution is read; Y is assumed to follow it.
                resolution = resprop.isCurrentValueSet() ? resprop.getCurrentValue() : resprop.getDefaultValue();
            }
        } else
        {
            Manager.error("WIAScanner<init> wrong default FU "+functionalUnit+" > "+items.size());
        }
        available = true;
    }

    @Override
    public void startTransfer(TransferDoneListener listener, int functionalUnit) throws Exception
    {
        super.startTransfer(listener, functionalUnit);

        List<Integer> list = new ArrayList<Integer>(20);
        if (Configuration.isNativeUIEnabled())
        {
            // The native UI gets an empty property list.
            scanProps = new int[]{};
            // Make sure the device structure is prepared
            if (handle == 0)
            {
                init();
            }
        } else
        {
            // Scan properties list
            for (int prop : BASIC_PROPERTIES)
            {
                list.add(prop);
            }

            // Frame properties are sent only for edges set through setFrame.
            if (x != -1) list.add(WIA_IPS_XPOS);
            if (y != -1) list.add(WIA_IPS_YPOS);
            if (width != -1) list.add(WIA_IPS_XEXTENT);
            if (height != -1) list.add(WIA_IPS_YEXTENT);

            list.addAll(extPropList);

            // Remove unwriteable from scan list
            ArrayList<Integer> list2 = new ArrayList<Integer>(list.size());
            // WIA 1 always reads properties from item 0, whatever the functional unit. WIA 2 uses
            // the selected unit's item, and a unit outside items throws.
            WIAItem item = (WIAManager.getVersion() == 1) ? items.get(0) : items.get(functionalUnit);
            for (int key : list)
            {
                SupportedPropertyValues prop = item.getProperty(key);
                // With the check off, every key is kept, even ones the item lacks.
                if (Configuration.checkWriteable())
                {
                    if (prop == null || (!prop.isWritable()))
                    {
                        continue;
                    }
                }
                list2.add(key);
            }
            // Copied into an int[] for the native call.
            scanProps = new int[list2.size()];
            int pos = 0;
            for (int key : list2)
            {
                scanProps[pos++] = key;
            }
        }
        Manager.trace("Properties "+Arrays.toString(scanProps));
        // The transfer runs on a new thread and reports through the listener, so this returns
        // before scanning finishes.
        new Thread(this).start();
    }

    /**
     * Sets current scan mode before transfer
     * @param mode scan mode
     */
    public void setMode(int mode)
    {
        bitDepth = mode;
    }

    /**
     * Returns bitDepth
     * @return scan mode
     */
    public int getMode()
    {
        return bitDepth;
    }

    public List<Integer> getSupportedModes()
    {
        return getCurrentItem() != null ? getCurrentItem().getSupportedModes() : new ArrayList<Integer>();
    }

    /**
     * Sets current resolution before transfer
     * @param resolution scan resolution in DPI
     */
    public void setResolution(int resolution)
    {
        this.resolution = resolution;
    }

    /**
     * Returns current value of scan resolution
     * @return
     */
    public int getResolution()
    {
        return resolution;
    }

    public List<Integer> getSupportedResolutions()
    {
        return getCurrentItem() != null ? getCurrentItem().getSupportedValues(WIA_IPS_XRES) : new ArrayList<Integer>();
    }

    public void setFrame(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void cancelTransfer()
    {
        _cancelTransfer(handle);
    }

    /**
     * Get configured Flatbed functional unit (-1 if not supported)
     * @return FU from structure
     */
    public int getFlatbedFunctionalUnit()
    {
        // handling capability bit 2 is flatbed
        if (WIAManager.getVersion() == 1 && (handlingCapab & 2) > 0)
        {
            // On WIA 1 the unit numbers are fixed (2 flatbed, 1 feeder). On WIA 2 the result is
            // the index of the first matching item.
            return 2;
        }
        if (WIAManager.getVersion() == 2)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).isFlatbed()) return i;
            }
        }
        return -1;
    }

    /**
     * Get configured ADF functional unit (-1 if not supported)
     * @return FU from structure
     */
    public int getFeederFunctionalUnit()
    {
        // handling capability bit 1 is feeder
        if (WIAManager.getVersion() == 1 && (handlingCapab & 1) > 0)
        {
            return 1;
        }
        if (WIAManager.getVersion() == 2)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).isFeeder()) return i;
            }
        }
        return -1;
    }

    public boolean isDuplexSupported()
    {
        // Handling capability mask 4 marks duplex.
        return (handlingCapab & 4) > 0;
    }

    public boolean isDuplexEnabled()
    {
        return (duplex != 0);
    }

    public void setDuplexEnabled(boolean enable)
    {
        this.duplex = enable ? 1 : 0;
    }

    public int getBrightness()
    {
        return brightness;
    }

    public void setBrightness(int brightness)
    {
        this.brightness = brightness;
    }

    public int getContrast()
    {
        return contrast;
    }

    public void setContrast(int contrast)
    {
        this.contrast = contrast;
    }

    /**
     * Unified representation of scanner handling capabilities,
     * selection and active document pages count
     * @return
     */
    public int getHandlingCapab()
    {
        return handlingCapab;
    }

    public int getHandlingSelect()
    {
        return handlingSelect;
    }

    public int getPgcount()
    {
        return pgcount;
    }

    public void setPgcount(int pgcount)
    {
        this.pgcount = pgcount;
    }

    public SupportedPropertyValues getPropertyValues(int id)
    {
        return getCurrentItem() != null ? getCurrentItem().getProperty(id) : null;
    }

    private WIAItem getCurrentItem()
    {
        // On WIA 1 with feeder capability, item 0 is always used. Returns null when the unit index
        // is past the end of items.
        int fu = (WIAManager.getVersion() == 1 && ((handlingCapab & 1) > 0)) ? 0 : functionalUnit;
        if (items.size() > fu)
            return items.get(fu);
        return null;
    }
}
