/*
 * Constants shared by the TWAIN classes: device units, capability codes, unit and pixel-type
 * values, internal error codes, reply timeouts in seconds and the command strings written to the
 * surrogate process. TwainManager sends the commands and builds a CommandResponse, whose error
 * lines are parsed by ErrorMessage using these codes.
 */
package eu.almevik.morena.twain;

/**
 * set of constants related to TWAIN
 *
 */
public interface TwainConstants {

	public static final int FU_FLATBED                 =   1;
	public static final int FU_FEEDER                  =   2;

	// Capabilities
	public static final int TWAIN_CAP_XFERCOUNT        =   1;
	public static final int TWAIN_ICAP_XRESOLUTION     = 4376;
	public static final int TWAIN_ICAP_YRESOLUTION     = 4377;
	public static final int TWAIN_ICAP_PIXELTYPE       = 257;
	public static final int TWAIN_ICAP_BITDEPTH        = 4395;
	public static final int TWAIN_ICAP_UNITS           = 258;
	public static final int TWAIN_CAP_FEEDERENABLED    = 4098;
	public static final int TWAIN_CAP_AUTOFEED         = 4103;
	public static final int TWAIN_CAP_DUPLEX           = 4114;
	public static final int TWAIN_CAP_DUPLEXENABLED    = 4115;
	public static final int TWAIN_IPS_PAGE_SIZE        = 3097;
	public static final int TWAIN_ICAP_BRIGHTNESS      = 4353;
	public static final int TWAIN_ICAP_CONTRAST        = 4355;

	public static final int TWUN_INCHES                = 0;
	public static final int TWUN_CENTIMETERS           = 1;
	public static final int TWUN_PICAS                 = 2;
	public static final int TWUN_POINTS                = 3;
	public static final int TWUN_TWIPS                 = 4;
	public static final int TWUN_PIXELS                = 5;

	public static final int TWPT_BW                    = 0;
	public static final int TWPT_GRAY                  = 1;
	public static final int TWPT_RGB                   = 2;

	// errors codes
	public static final int IERR_CODE_TWAIN_PROCESS_CLOSED = 1;
	/**
	 * sendCommand raises the timeout code when no line arrives and an empty reply is not allowed;
	 * writeCommand raises NOTAVAIL once the reader marks the process gone; loadList falls back to
	 * LIST_FAIL when a failed reply carries no error line.
	 */
	public static final int IERR_CODE_READ_TIMEOUT         = 2;
	public static final int IERR_CODE_TWAIN_PROCESS_NOTAVAIL = 3;
	public static final int IERR_CODE_TWAIN_LIST_FAIL      = 4;
	public static final int IERR_CODE_CAP_UNSUPPORTED      = 10;
	public static final int IERR_CODE_MORENA_THROW         = 20;

	public static final int TERR_CODE_DEFAULT              = 50;
	public static final int ERR_CODE_TRANSFER              = 0xFFFF;

	// timeout for the initial connection check response
	public static final int TIMEOUT_INIT_RESP = 1;      // 1 sec.
	// default response timeout
	public static final int TIMEOUT_RESPONSE  = 15;     // 15 sec.

	/**
	 * Unlike the complete commands below, these codes carry no line end, and writeCommand sends
	 * strings unchanged.
	 */
	public static final String CMD_SELECT_DEVICE = "2";
	public static final String CMD_GET_CAP       = "10";
	public static final String CMD_GET_CAPS      = "11";
	public static final String CMD_SET_ICAP      = "20";
	public static final String CMD_SET_DCAP      = "21";
	public static final String CMD_SET_FRAME     = "22";
	public static final String CMD_TRANSFER_NATIVE = "50";
	public static final String CMD_TRANSFER_FILE = "51";

	public static final String CMD_INIT = "\n";  // connection check
	public static final String CMD_LIST = "1\n";  // list devices
	/**
	 * writeCommand never throws for this command, so close can run after the process has exited.
	 */
	public static final String CMD_QUIT = "99\n";  // quit

	/**
	 * A reply line starting with this marks the response failed; ErrorMessage reads its fourth
	 * character as 'I' or 'T', and a bare prefix gets type 'G'.
	 */
	public static final String CMD_RESP_ERR = "ERR";

}
