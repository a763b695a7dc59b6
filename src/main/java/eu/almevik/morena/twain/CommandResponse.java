package eu.almevik.morena.twain;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the response from twain surrogate application
 * 
 * If a given command supports multiple response lines these are stored in
 * {@link #lines}.
 * 
 */
public class CommandResponse implements TwainConstants, WIAConstants {
	/**
	 * Raw response lines in arrival order, error lines included; getLines and getErrorMessages
	 * re-parse these on every call.
	 */
	private List<String> lines;
	List<ErrorMessage> msgs;
	boolean ok = true;
	private boolean respEmpty; // flag indicating empty response is valid
	private boolean disconnected = false;

	public CommandResponse(boolean respEmpty) {
		this.respEmpty = respEmpty;
		lines = new ArrayList<String>();
		msgs = new ArrayList<ErrorMessage>();
	}

	/**
	 * Any line starting with "ERR" marks the whole response failed and is parsed into an
	 * ErrorMessage. Only an error code of IERR_CODE_TWAIN_PROCESS_CLOSED is raised at once; other
	 * errors wait for the caller to check isOK.
	 */
	public void add(String line) throws MorenaException {
		lines.add(line);
		if (line.startsWith(CommandResponse.CMD_RESP_ERR)) {
			ok = false;
			ErrorMessage erm = new ErrorMessage(line);
			msgs.add(erm);
			if (erm.errorCode==TwainConstants.IERR_CODE_TWAIN_PROCESS_CLOSED) {
				throw new MorenaException(erm.errorCode, erm.errorMessage);
			}
		}
	}

	/**
	 * Succeeds only when there is no error line and either some line arrived or an empty response
	 * was allowed at construction.
	 */
	public boolean isOK() throws Exception {
		return ok && (respEmpty || !lines.isEmpty());
	}

	public int getIntValue() throws Exception {
		if (lines.size() > 0) {
			// The first line must be a plain decimal integer, or Integer.parseInt throws
			// NumberFormatException.
			return Integer.parseInt(lines.get(0));
		} else {
			throw new Exception("Empty response");
		}
	}

	/**
	 * The first character of the first line selects the value kind, and fields are split on ';'.
	 * 'L' needs at least two fields and 'R' at least five, or indexing throws. 'E', 'O' and
	 * unknown kinds return valueType 0 with four zeros.
	 */
	public SupportedPropertyValues getPropertyValue(int capId) throws Exception {
		if (lines.size() > 0) {
			boolean plural = false;
			int cur = 0;
			int valueType = 0;
			int[] vals = new int[4];
			String line = lines.get(0);
			// An empty first line throws StringIndexOutOfBoundsException here.
			char dlm = line.charAt(0);
			String[] values = line.split(";");
			switch (dlm) {
			case 'E': // enum no current
				break;
			case 'O': // enum with current
				break;
			case 'L': // list
				vals = new int[values.length];
				vals[0] = values.length - 1; // number of values
				vals[1] = Integer.parseInt(values[1]); // cur val
				for (int i = 2; i < values.length; i++) {
					vals[i] = Integer.parseInt(values[i]);
				}
				valueType = 35; // list of 32-bit integers
				break;
			case 'R': // range
				vals = new int[4];
				for (int i = 1; i < 5; i++) {
					vals[i - 1] = Integer.parseInt(values[i]);
				}
				valueType = 19; // range of 32-bit integers
			default:
				break;
			}
			return new SupportedPropertyValues(capId,
					TwainScanner.CAPS_DESC.get(capId), plural, cur,
					valueType, vals);
		} else {
			throw new Exception("Empty response");
		}
	}

	/**
	 * @return {@link ErrorMessage} objects for this response
	 */
	public List<ErrorMessage> getErrorMessages() {
		// Builds new ErrorMessage objects from the stored lines on each call, independent of msgs.
		List<ErrorMessage> err = new ArrayList<ErrorMessage>();
		for (String s : lines) {
			if (s.startsWith(TwainConstants.CMD_RESP_ERR)) {
				err.add(new ErrorMessage(s));
			}
		}
		return err;
	}

	public List<String[]> getLines() {
		List<String[]> r = new ArrayList<String[]>();
		for (String it : lines) {
			// Each line becomes its ';'-separated fields; loadList relies on this layout.
			r.add(it.split(";"));
		}
		return r;
	}
}
