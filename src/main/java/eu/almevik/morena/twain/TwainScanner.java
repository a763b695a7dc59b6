/*
 * Drives a TWAIN scanner through text commands sent by TwainManager and parses the replies into
 * values, option lists and error messages. init selects the device, probes which functional units
 * respond by toggling the feeder, and records current settings both in the public fields and in an
 * InternalCaps mirror. Setters only change the fields. Each transfer runs on its own thread: run
 * reselects the device, sends only the settings that differ from the mirror, then streams result
 * lines to the listeners until an empty line arrives. Command builds newline-terminated requests,
 * and CommandResponse and ErrorMessage split semicolon-separated reply lines.
 */
package eu.almevik.morena.twain;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.DeviceBase;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.WinScanner;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwainScanner extends DeviceBase implements WinScanner, TwainConstants, WIAConstants, Runnable
{
	public static int TRANSFER_TIMEOUT = 60;
	public static int TRANSFER_TIMEOUT_UI = 0;
	/**
	 * Copied into supportedResolutions by the constructor, so that list starts with these five
	 * values whatever the device reports.
	 */
	private static final int[] RESOL_SHORT_LIST = { 75, 100, 150, 200, 300 };
	public static final Map<Integer, String> CAPS_DESC = new HashMap<>();

	// keyed by the property ids used in propVals
	static{
		CAPS_DESC.put(WIA_IPS_XRES,        "X Resolution");
		CAPS_DESC.put(4104,                "Bit depth");
		CAPS_DESC.put(WIA_IPS_BRIGHTNESS,  "Brightness");
		CAPS_DESC.put(WIA_IPS_CONTRAST,    "Contrast");
		CAPS_DESC.put(4103,                "Pixel type");
	}

	/**
	 * Both unit ids stay -1 until init sees the matching feeder toggle or query succeed, so
	 * callers can test for -1 to learn that a unit is absent.
	 */
	private int fuFlatbed = -1;
	private int fuFeeder = -1;
	private int capUnits;
	private boolean feederEnabled;
	private boolean duplexSupported;
	private boolean duplexEnabled;
	private List<Integer> supportedResolutions;
	private int resolution;
	private int pixelType;
	private int brightness;
    private int contrast;
	private int framex, framey, framew, frameh;
	private int pgcount;
	/**
	 * Mirrors the values last read from or accepted by the device; run compares the public fields
	 * against it and sends a setting only when the two differ.
	 */
	private InternalCaps internalCaps;
	
	// cached supported property values
	private Map<Integer, SupportedPropertyValues> propVals = new HashMap<>();
	
	/**
	 * Only fills local defaults and does no device I/O; init must run before the capability and
	 * unit getters return device values.
	 */
	protected TwainScanner(String name, long id) {
		super(name, id);
		supportedResolutions = new ArrayList<Integer>();
		for (int r : RESOL_SHORT_LIST) {
			supportedResolutions.add(r);
		}
		internalCaps = new InternalCaps();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof TwainScanner){
			return this.handle  == ((TwainScanner)obj).handle;
		}
		return false;
	}
	
	/**
	 * Makes sure the morena_images directory exists under TMP_DIR (createDirectories does nothing
	 * if it is already there), then selects this device by handle with that directory. Any error
	 * reply becomes an Exception whose text is the list of parsed error messages. Both init and
	 * each run call this first, so every command sequence targets this scanner.
	 */
	private void select() throws Exception {
		Path tdir = Paths.get(TMP_DIR.getAbsolutePath(), "morena_images");
		Files.createDirectories(tdir);
		final String td = tdir.toAbsolutePath().toString();
		// CMD_SELECT_DEVICE selects the device
		eu.almevik.morena.twain.CommandResponse r = sendCommand(
				new Command(CMD_SELECT_DEVICE)
			        .app(handle)
			        .app(td) // temporary dir
			        .toString(),
			        true);
		if (r.isOK()){
			return;
		}
		throw new Exception(r.getErrorMessages().toString());
	}
	
	/**
	 * Reads the duplex capability and, only when it is nonzero, the duplex-enabled flag into both
	 * the field and the mirror. A failed read leaves the previous values as they were.
	 */
	private void checkDuplexAvailability() throws Exception
	{
		// CMD_GET_CAP reads the current value of a capability
		eu.almevik.morena.twain.CommandResponse resp = sendCommand(
				new Command(CMD_GET_CAP)
			        	.app(TWAIN_CAP_DUPLEX)
			            .toString(), false);
	    if (resp.isOK()){
	    	duplexSupported = resp.getIntValue() != 0;	    
	    }
	    if (duplexSupported){
	    	resp = sendCommand(
	    			new Command(CMD_GET_CAP)
	    			    .app(TWAIN_CAP_DUPLEXENABLED)
	    			    .toString(), false);
	    	if(resp.isOK()){
	    		duplexEnabled = resp.getIntValue() != 0;
	    		internalCaps.duplexEnabled = duplexEnabled;
	    	}
	    }
	}
	
	/**
	 * The feeder probe must run before the resolution and other reads, because it leaves the
	 * feeder in its starting state. Each GET_CAP result is copied into internalCaps so the first
	 * run sends nothing unchanged. Each GET_CAPS result is cached in propVals under a WIA id.
	 */
	@Override
	public void init() throws Exception {
		TwainManager.debug("initializing ...");
		select();
	    eu.almevik.morena.twain.CommandResponse resp = sendCommand(
	    		new Command(CMD_GET_CAP)
			        .app(TWAIN_CAP_FEEDERENABLED)
			        .toString(), false);
	    if (resp.isOK()){
	    	feederEnabled =resp.getIntValue() != 0;
	    	internalCaps.feederEnabled = feederEnabled;
	    }
	    // probe the other functional unit by toggling the feeder and restoring it
	    if (feederEnabled){
	    	// Duplex is queried while the feeder is on in both branches. Turning the feeder off
	    	// then shows whether a flatbed answers, and it is turned back on afterwards. The
	    	// result of that restore is not checked.
	    	checkDuplexAvailability();
	    	fuFeeder = FU_FEEDER;
	    	resp = sendCommand(
	    			new Command(CMD_SET_ICAP)
	    			    .app(TWAIN_CAP_FEEDERENABLED)
	    			    .app(0)
	    			    .toString(),
	    			true);
		    if (resp.isOK()){
		    	fuFlatbed = FU_FLATBED;
		    	resp = sendCommand(
		    			new Command(CMD_SET_ICAP)
		    			    .app(TWAIN_CAP_FEEDERENABLED)
		    			    .app(1)
		    			    .toString()
		    			 , true);
		    }
			   
	    }
	    else{
	    	// With the feeder off, a flatbed is assumed. Enabling the feeder shows whether one
	    	// exists, and it is switched back off after the duplex check.
	    	fuFlatbed = FU_FLATBED;
	    	resp = sendCommand(
	    			new Command(CMD_SET_ICAP)
	    			    .app(TWAIN_CAP_FEEDERENABLED)
	    			    .app(1)
	    			    .toString(), 
	    			    true);
		    if (resp.isOK()){
		    	fuFeeder = FU_FEEDER;
		    	checkDuplexAvailability();
		    	resp = sendCommand(
		    			new Command(CMD_SET_ICAP)
		    			    .app(TWAIN_CAP_FEEDERENABLED)
		    			    .app(0)
		    			    .toString(),
		    			 true);
		    }
	    }
	    
	    resp = sendCommand(
		    	new Command(CMD_GET_CAP)
	    	        .app(TWAIN_ICAP_XRESOLUTION)
		            .toString(),
		            false);
	    if (resp.isOK()){
	    	resolution = resp.getIntValue();
	    	internalCaps.resolution = resolution;
	    }

	    // CMD_GET_CAPS queries the supported values of a capability
	    resp = sendCommand(
		    	new Command(CMD_GET_CAPS)
	    	        .app(TWAIN_ICAP_XRESOLUTION)
		            .toString(),
		            false);
		if (resp.isOK()){
	    	// The cache is keyed by the WIA ids WIA_IPS_XRES, WIA_IPS_BRIGHTNESS and WIA_IPS_CONTRAST,
	    	// not by the capability number sent, so getPropertyValues must be asked with those keys.
	    	SupportedPropertyValues spv = resp.getPropertyValue(WIA_IPS_XRES);
	    	// Only the resolution list gets the current value set. The brightness and contrast
	    	// entries keep whatever the parsed reply gives.
	    	spv.setCurrentValue(resolution);
	    	propVals.put(WIA_IPS_XRES, spv);
	    }
	    
	    resp = sendCommand(
		    	new Command(CMD_GET_CAP)
	    	        .app(TWAIN_ICAP_PIXELTYPE)
		            .toString(),
		            false);
	    if (resp.isOK()){
	    	pixelType = resp.getIntValue();
	    	internalCaps.pixelType = pixelType;
	    }
		
	    resp = sendCommand(
		    	new Command(CMD_GET_CAP)
		            .app(TWAIN_ICAP_BRIGHTNESS)
	    	        .toString(),
	    	        false);
	    if (resp.isOK()){
	    	brightness = resp.getIntValue();
	    	internalCaps.brightness = brightness;
	    }

	    resp = sendCommand(
		    	new Command(CMD_GET_CAPS)
		            .app(TWAIN_ICAP_BRIGHTNESS)
	    	        .toString(),
	    	        false);
		if (resp.isOK()){
	    	SupportedPropertyValues spv = resp.getPropertyValue(WIA_IPS_BRIGHTNESS);
	    	propVals.put(WIA_IPS_BRIGHTNESS, spv);
	    }
		
	    resp = sendCommand(
		    	new Command(CMD_GET_CAP)
	    	        .app(TWAIN_ICAP_CONTRAST)
		            .toString(),
		            false);
	    if (resp.isOK()){
	    	contrast = resp.getIntValue();
	    	internalCaps.contrast = contrast;
	    }

	    resp = sendCommand(
		    	new Command(CMD_GET_CAPS)
	    	        .app(TWAIN_ICAP_CONTRAST)
		            .toString(),
		            false);
		if (resp.isOK()){
	    	SupportedPropertyValues spv = resp.getPropertyValue(WIA_IPS_CONTRAST);
	    	propVals.put(WIA_IPS_CONTRAST, spv);
	    }
		System.err.println(propVals);
		super.init();
	}
	
	/**
	 * This returns at once. The work happens in run on a new thread, and results arrive later
	 * through fireTransferDone or fireTransferFailed.
	 */
	@Override
	public void startTransfer(TransferDoneListener tdl, int functionalUnit) throws Exception {
		super.startTransfer(tdl, functionalUnit);
		System.err.println("functional unit = " + functionalUnit + " feederEnabled=" + feederEnabled);
		// The feeder unit leaves the flag true and the flatbed unit leaves it false; any other unit
		// inverts the current value.
		feederEnabled = (functionalUnit == FU_FEEDER && feederEnabled) || 
				        (functionalUnit == FU_FLATBED  && !feederEnabled) ?
				        		feederEnabled : 
				        			!feederEnabled;
		// For example, FU_FEEDER with the flag false fails the first test and lands in the
		// inverting branch, so the flag becomes true before run reads it.
		new Thread(this).start();	
	}
	
	private void fireTransferFailed(ErrorMessage em)
	{
		fireTransferFailed(em.getErrorCode(), em.getErrorMessage());
	}

	@Override
	public int getMode() {
		return pixelType2Mode(pixelType);
	}

	/**
	 * Values other than -1, -8 and 8 leave pixelType unchanged. getMode converts back with
	 * pixelType2Mode.
	 */
	@Override
	public void setMode(int vl) {
		switch (vl) {
			case -1: pixelType = TWPT_BW; break;
			case -8: pixelType = TWPT_GRAY; break;
			case 8: pixelType = TWPT_RGB; break;
		}
	}

	@Override
	public List<Integer> getSupportedModes(){
		List<Integer> modes = new ArrayList<Integer>();
		modes.add(-1);
		modes.add(-8);
		modes.add(8);
		return modes;
	}
	
	@Override
	public int getResolution() {
		return resolution;
	}

	@Override
	public void setResolution(int vl) {
		resolution = vl;
	}
	
	@Override
	public List<Integer> getSupportedResolutions() {
		return supportedResolutions;
	}

	/**
	 * Values are in pixels and are only stored here. run converts them into device units with
	 * pix2units and sends them only when they differ from the mirror.
	 */
	@Override
	public void setFrame(int x, int y, int w, int h) {
		framex = x; framey = y; framew = w; frameh = h;
	}

	@Override
	public void cancelTransfer(){
	}
	
	@Override
	public int getFlatbedFunctionalUnit() {
		return fuFlatbed;
	}
	
	@Override
	public int getFeederFunctionalUnit() {
		return fuFeeder;
	}

	@Override
	public boolean isDuplexSupported() {
		return duplexSupported;
	}

	@Override
	public boolean isDuplexEnabled() {
		return duplexEnabled;
	}

	@Override
	public void setDuplexEnabled(boolean en) {
		duplexEnabled = en;
	}
	
	public int getPgcount()
	{
		return pgcount;
		
	}

	public void setPgcount(int pgcount)
	{
		this.pgcount = pgcount;
	}

	/**
	 * respEmpty is true for commands that may succeed with no reply lines, such as select and set.
	 * With false, isOK also needs at least one line.
	 */
	private eu.almevik.morena.twain.CommandResponse sendCommand(String command, boolean respEmpty) throws MorenaException
	{
		return TwainManager.sendCommand(command, respEmpty);
	}
	
	/**
	 * Uncaught failures of any kind, including a read timeout, are turned into a single
	 * fireTransferFailed call with ERR_CODE_TRANSFER. The thread then ends.
	 */
	@Override
	public void run() {
		System.err.println("* feederEnabled=" + feederEnabled + "   lastFeederEnabled=" + internalCaps.feederEnabled);
	    eu.almevik.morena.twain.CommandResponse resp;
		try {
			select();
			
			// When the native UI is enabled, no settings are pushed and the device's own dialog is
			// left to choose them.
			if (!Configuration.isNativeUIEnabled()){
				// CMD_SET_ICAP sets the current value of a capability
				if (internalCaps.feederEnabled != feederEnabled){
					resp = sendCommand(
				    		new Command(CMD_SET_ICAP)
				    		    .app(TWAIN_CAP_FEEDERENABLED)
				    		    .app(feederEnabled ? 1 : 0)
				    		    .toString(),
				    		 true);	    
					// The mirror is updated only on success, so a rejected value differs again on
					// the next transfer and is resent.
					if (resp.isOK()){
						internalCaps.feederEnabled = feederEnabled;
					}
				}

				if (internalCaps.duplexEnabled != duplexEnabled)
				{
					resp = sendCommand(
				    		new Command(CMD_SET_ICAP)
				    		    .app(TWAIN_CAP_DUPLEXENABLED)
				    		    .app(duplexEnabled ? 1 : 0)
				    		    .toString(),
				    		 true);	    
					if (resp.isOK()){
						internalCaps.duplexEnabled = duplexEnabled;
					}
				}
				
				// Autofeed and transfer count are not mirrored, so both are sent on every feeder
				// transfer with a nonzero pgcount, whatever was sent before.
				if (feederEnabled && (pgcount != 0)) {						
					resp = sendCommand(new Command(CMD_SET_ICAP)
		                         .app(TWAIN_CAP_AUTOFEED)
	                             .app(1)
			                     .toString(), 
	                             true);
					if(resp.isOK()){
						TwainManager.trace("OK set autofeed");
					}
					resp = sendCommand(new Command(CMD_SET_ICAP)
                            .app(TWAIN_CAP_XFERCOUNT)
                            .app(pgcount)
		                    .toString(), 
		                    true);
		            if(resp.isOK()){
		            	TwainManager.trace("OK set pgcount=" + pgcount);
		            }
				}
					
				if (internalCaps.pixelType != pixelType){
					resp = sendCommand(new Command(CMD_SET_ICAP)
	                             .app(TWAIN_ICAP_PIXELTYPE)
		                         .app(pixelType)
				                 .toString(), 
		                         true);
					if(resp.isOK()){
						internalCaps.pixelType = pixelType;
					}
				}
				
				// CMD_SET_DCAP sets the current value of a range capability
				if (internalCaps.resolution != resolution){
					// The resolution is sent only when it changed. Brightness and contrast below
					// use respEmpty false, so a set counts as accepted only if the device returns
					// a line.
					resp = sendCommand(
					    	new Command(CMD_SET_DCAP)
				    	       .app(TWAIN_ICAP_XRESOLUTION)
				    	       .app(resolution)
				               .toString(), 
				               true);
					if(resp.isOK())
					{
						internalCaps.resolution = resolution;
					}
				}
				
				if (internalCaps.brightness != brightness){
					resp = sendCommand(
					    	new Command(CMD_SET_DCAP)
				    	       .app(TWAIN_ICAP_BRIGHTNESS)
				    	       .app(brightness)
				               .toString(), 
				               false);
					if(resp.isOK()){
						internalCaps.brightness = brightness;
					}
				}
				
				if (internalCaps.contrast != contrast) 
				{
					resp = sendCommand(
					    	new Command(CMD_SET_DCAP)
				    	       .app(TWAIN_ICAP_CONTRAST)
				    	       .app(contrast)
				               .toString(), 
				               false);
					if(resp.isOK()){
						internalCaps.contrast = contrast;
					}
				}
				
				if(internalCaps.framex != framex || internalCaps.framey != framey || internalCaps.framew != framew || internalCaps.frameh != frameh)
				{
					// The units are read again for each frame change, before conversion, so
					// pix2units uses whatever unit the device reports at this moment.
					resp = sendCommand(new Command(CMD_GET_CAP).app(TWAIN_ICAP_UNITS).toString(),	false);
					if(resp.isOK()){
						capUnits = resp.getIntValue();
					}
					
					// Worked example: with inches, framew 600 at resolution 300 gives w 2.0; with
					// centimeters it gives 600*2.54/300 = 5.08.
					double x = pix2units(framex);
					double y = pix2units(framey);
					double w = pix2units(framew);						
					double h = pix2units(frameh);

					// CMD_SET_FRAME sets the image layout
					resp = sendCommand(new Command(CMD_SET_FRAME)
						.app(x)
						.app(y)
						.app(w)
						.app(h)
						.toString(), false);
					if(resp.isOK()){
						internalCaps.framex = framex;
						internalCaps.framey = framey;
						internalCaps.framew = framew;
						internalCaps.frameh = frameh;
					}
				}
			}	
			TwainManager.info("transfer started ...");
			// CMD_TRANSFER_FILE transfers into files, CMD_TRANSFER_NATIVE via socket
			final String command = Configuration.isFileTransferMode() ? 
					               CMD_TRANSFER_FILE: 
					            	   CMD_TRANSFER_NATIVE;
			// This is written raw rather than through sendCommand, because the replies are read
			// line by line below instead of being collected into a CommandResponse. The flag is 1
			// when the native UI is enabled, otherwise 0.
			TwainManager.writeCommand(command + " "	+ (Configuration.isNativeUIEnabled() ? 1 : 0) + "\n");

			String line = null;					
			// The fixed five-second wait runs before the first read of every transfer, even a
			// short one.
			Thread.sleep(5000);
			while(true) {
				line = TwainManager.readLine();
				System.err.println("tr_inp:" + line);
				// Null means the read timed out; the exception is reported below with code
				// ERR_CODE_TRANSFER.
				if (line == null) {
					throw new MorenaException(IERR_CODE_READ_TIMEOUT, "Read timeout passed!");
				}
				// Each non-empty line is one event. An error line reports a failure but does not
				// stop the loop, and any other line is passed as-is to fireTransferDone. An empty
				// line ends the transfer.
				if (!line.isEmpty()){
					if (line.startsWith(CMD_RESP_ERR)){
						ErrorMessage em = new ErrorMessage(line);
						fireTransferFailed(em);
					}
					else{
						fireTransferDone(line);
					}
				}
				else{
					break;
				}
			}
			TwainManager.info("transfer finished!");
		}
		catch(Throwable e){
			e.printStackTrace();
			try{
				fireTransferFailed(ERR_CODE_TRANSFER, e.getLocalizedMessage());
			}
			catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The inverse of setMode. Any pixel type other than BW, GRAY or RGB maps to 0.
	 */
	private int pixelType2Mode(int pt){
		int m = 0;
		switch (pt){
			case TWPT_BW: m = -1; break;
			case TWPT_GRAY: m = -8; break;
			case TWPT_RGB: m = 8; break;
		}
		return m;		
	}

	@Override
	public int getBrightness() {
		return brightness;
	}

	@Override
	public void setBrightness(int vl) {
		brightness = vl;
	}

	@Override
	public int getContrast() {
		return contrast;
	}

	@Override
	public void setContrast(int vl) {
		contrast = vl;
	}

	/**
	 * Keys are the WIA ids used in init (WIA_IPS_XRES, WIA_IPS_BRIGHTNESS, WIA_IPS_CONTRAST). Any
	 * other key, or a query that failed during init, returns null.
	 */
	@Override
	public SupportedPropertyValues getPropertyValues(int cap) 
	{
		return propVals.get(cap);
	}
	
	// converts pixels to the device's current units
	private double pix2units(int value)
	{
		// Uses the resolution field (the requested value) as pixels per inch. Division is in
		// double, so a resolution of 0 gives Infinity or NaN rather than an exception. Other unit
		// codes pass the pixel count through unchanged.
		switch (capUnits) 
		{
			case TWUN_INCHES:	return (double) value / resolution;		
			case TWUN_CENTIMETERS:	return (((double) value * 2.54) / resolution);
			default: return value;
		}
	}
	
	// ============ inner classes ======================================
	
	class Command
	{
		/**
		 * Worked example: new Command(CMD_GET_CAP).app(5).toString() yields the command, a space,
		 * 5 and a newline. Each app call adds one space-separated field.
		 */
		StringBuilder sb = new StringBuilder();
		public Command(String str) {
			sb.append(str);
		}
		
		public Command app(int vl)
		{
			sb.append(" ").append(vl);
			return this;
		}
		
		public Command app(long vl)
		{
			sb.append(" ").append(vl);
			return this;
		}
		
		public Command app(double vl)
		{
			sb.append(" ").append(vl);
			return this;
		}
		
		public Command app(String vl)
		{
			sb.append(" ").append(vl);
			return this;
		}
		
		public Command endl()
		{
			sb.append("\n");
			return this;
		}
		
		/**
		 * The newline test uses index > 0 and appends to the builder itself. After one call the
		 * builder ends with the newline, so later calls return the same text.
		 */
		@Override
		public String toString() {
			if (sb.indexOf("\n") > 0){
				return sb.toString();
			}
			return sb.append("\n").toString();
		}
	}
	
	/**
	 * Collects the reply lines for one command. Any line starting with CMD_RESP_ERR clears ok for
	 * good, even if other lines are fine.
	 */
	class CommandResponse
	{
		private List<String> lines;
		List<ErrorMessage> msgs;
		private boolean respEmpty;
		private boolean ok = true;
		private boolean disconnected = false;
		
		public CommandResponse(boolean emptyResponse) {
			respEmpty = emptyResponse;
			lines = new ArrayList<String>();
			msgs = new ArrayList<ErrorMessage>();
		}
		
		/**
		 * The line is stored and parsed before the exception is thrown, so a closed TWAIN process
		 * still appears in lines and msgs.
		 */
		private void add(String line) throws MorenaException
		{
			lines.add(line);
			if (line.startsWith(CMD_RESP_ERR)){
				ok = false;
				ErrorMessage em = new ErrorMessage(line);
				msgs.add(em);
				if (em.errorCode == IERR_CODE_TWAIN_PROCESS_CLOSED){
					throw new MorenaException(em.errorCode, em.errorMessage);
				}
			}
		}
		
		/**
		 * A response is good only with no error line and, unless respEmpty is set, at least one
		 * line.
		 */
		private boolean isOK() throws Exception
		{
			return ok && (respEmpty || !lines.isEmpty());
		}
		
		private int getIntValue() throws Exception
		{
			if (lines.size() > 0){
				return Integer.parseInt(lines.get(0));
			}
			throw new Exception("Empty response");
		}
		
		/**
		 * Only the first line is parsed. Its first character picks the format, and an empty first
		 * line makes charAt throw. Any other leading character keeps dt 0 and four zero values.
		 * The description comes from CAPS_DESC and is null for keys not in that map.
		 */
		private SupportedPropertyValues getPropertyValue(int cap) throws Exception
		{
			if (lines.size() > 0){
				int defaultValue = 0, dt = 0;
				int vals[] = new int[4];
				boolean hasDefault = false;
				String sl = lines.get(0);
				char fc = sl.charAt(0);
				String[] tk = sl.split(";");
				// For 'R', fields 1 to 4 are copied in order, so R;1;2;3;4 gives {1,2,3,4}. Fewer
				// than five fields throws ArrayIndexOutOfBoundsException.
				switch(fc){
					case 'R': 
						dt = 19;
						vals = new int[4];
						for (int i = 1; i < 5; i++){
							vals[i-1] = Integer.parseInt(tk[i]);
						}
						break;
					// For 'L', slot 0 holds the number of fields after the tag and the rest keep
					// their field index, so L;75;150;300 gives {3,75,150,300}.
					case 'L':
						dt = 35;
						vals = new int[tk.length];
						vals[0] = tk.length - 1;
						vals[1] = Integer.parseInt(tk[1]);
						for(int i = 2; i < tk.length; i++){
							vals[i] = Integer.parseInt(tk[i]);
						}
						break;
						
				}
				return new SupportedPropertyValues(cap, CAPS_DESC.get(cap), hasDefault, defaultValue, dt, vals); 
			}
			throw new Exception("Empty response");
		}
		
		/**
		 * Rebuilds the list from the stored lines rather than returning msgs, so each call creates
		 * new ErrorMessage objects.
		 */
		private List<ErrorMessage> getErrorMessages()
		{
			List<ErrorMessage> ml = new ArrayList<ErrorMessage>();
			for (String l : lines){
				if (l.startsWith(CMD_RESP_ERR)){
					ml.add(new ErrorMessage(l));
				}
			}
			return ml;
		}
	}
	
	/**
	 * Fields not filled by parse keep their defaults: errorCode -1, returnCode 0, conditionCode 0,
	 * and a null message.
	 */
	class ErrorMessage
	{
		char type;
		int errorCode = -1, returnCode, conditionCode;
		String errorMessage;
		
		ErrorMessage(String text)
		{
			parse(text);
		}
		
		public int getErrorCode()
		{
			return errorCode;
		}
		
		public String getErrorMessage()
		{
			return errorMessage;
		}
		
		private void parse(String str)
		{
			try{
				String[] tk = str.split(";");
				// A first field longer than four characters is treated as a general message and
				// keeps the whole line as its text.
				if (tk[0].length() > 4){
					type = 'G';
					errorMessage = str; 
				}
				else{
					// The fourth character of the first field selects the layout. A first field
					// shorter than four characters makes charAt throw, which the catch turns into
					// a message holding the whole line.
					type = tk[0].charAt(3);
					if (type == 'I'){
						errorCode = Integer.parseInt(tk[1]);
						errorMessage = tk[2];
					}
					else if(type == 'T'){
						// Empty numeric fields keep their defaults. For example, a 'T' line with
						// fields 12, empty, 3 and text gives errorCode 12, returnCode 0 and
						// conditionCode 3.
						if (!tk[1].isEmpty()) errorCode = Integer.parseInt(tk[1]);
						if (!tk[2].isEmpty()) returnCode = Integer.parseInt(tk[2]);
						if (!tk[3].isEmpty()) conditionCode = Integer.parseInt(tk[3]);
						errorMessage = tk[4];
					}
				}
			}
			catch(Throwable e){
				// Any parse failure, such as too few fields or a non-numeric code, keeps the whole
				// line as the message and leaves the codes at their current values.
				e.printStackTrace();
				errorMessage = str;
			}
		}
	}
	
	/**
	 * Defaults are false and 0, so a value init could not read will still differ from a field the
	 * caller sets later.
	 */
	class InternalCaps
	{
		boolean feederEnabled;
	    boolean duplexEnabled; 
	    int resolution;
	    int pixelType;
	    int brightness;
	    int contrast;
	    int framex, framey, framew, frameh;
	}
}
