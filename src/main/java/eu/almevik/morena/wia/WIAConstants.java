/*
 * Integer identifiers of scan properties, and the flag bits that describe a property's access and
 * value kind.
 */
package eu.almevik.morena.wia;

/**
 * WIA property identifiers and property flags.
 *
 */
public interface WIAConstants
{
    public static final int WIA_IPS_XRES       = 6147;
    public static final int WIA_IPS_YRES       = 6148;
    public static final int WIA_IPS_XPOS       = 6149;
    public static final int WIA_IPS_YPOS       = 6150;
    public static final int WIA_IPS_XEXTENT    = 6151;
    public static final int WIA_IPS_YEXTENT    = 6152;
    public static final int WIA_IPS_BRIGHTNESS = 6154;
    public static final int WIA_IPS_CONTRAST   = 6155;

    /**
     * Each flag is a distinct bit, so one property flag can combine several of them and be tested
     * with a bitwise and.
     */
    public static final int WIA_PROP_READ  = 0x1;
    public static final int WIA_PROP_WRITE = 0x2;
    public static final int WIA_PROP_NONE  = 0x8;
    public static final int WIA_PROP_RANGE = 0x10;
    public static final int WIA_PROP_LIST  = 0x20;
    public static final int WIA_PROP_FLAG  = 0x40;
}
