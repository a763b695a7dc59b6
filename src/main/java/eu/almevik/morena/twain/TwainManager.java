package eu.almevik.morena.twain;

import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.logging.Level;

public class TwainManager extends Manager implements TwainConstants {
	private boolean       isInitialized = false;
	private static Writer                  toinp;
	private static boolean                 twainAvailable;
	private static Process                 twainProcess;
	/**
	 * Static and shared by every command. Responses are matched to commands only by order, so
	 * commands must not overlap.
	 */
	private static TransferQueue<String>   readq; // Lines received from twain executable
	private List<Device>  devices = new Vector<Device>();

	public static final TwainManager INSTANCE = new TwainManager();

	/**
	 * Reads the next line from the twain executable, waiting at most the given time.
	 * @param timeout timeout in seconds
	 * @return the line, or null if the timeout passed
	 * @throws InterruptedException
	 */
	protected static String readLine(int timeout) throws InterruptedException {
		// Returns null on timeout; sendCommand treats null as "no more lines".
		return readq.poll(timeout, TimeUnit.SECONDS);
	}
        
    /**
     * Reads the next line from the twain executable, waiting until one arrives.
     * @throws InterruptedException
     */
    protected static String readLine() throws InterruptedException {
        return readq.take();
    }

	private TwainManager() {
		// The queue is created here, so readLine needs INSTANCE to be loaded first.
		readq = new LinkedTransferQueue<String>();
	}

	@Override
	public List<Device> listDevices() {
		try {
			loadList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devices;
	}

	@Override
	public boolean available() {
		if (!isInitialized) {
			try {
				debug("Initializing TWAIN ...");
				initialize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return isInitialized;
	}

	private void initialize() throws Exception {
		String dbg = "notrace";
		if (getLevel().equals(Level.ALL)) dbg = "trace";
		// The surrogate is started from TMP_DIR, and Level.ALL logging switches it to trace
		// output.
		Process p = new ProcessBuilder(TMP_DIR + "\\Morena7TwainApplication.exe", dbg).start();
		twainProcess = p;
		// threads to read twain commands output to Java
		OutStreamReader t1 = new OutStreamReader(new BufferedReader(new InputStreamReader(p.getInputStream())));
        ErrStreamReader t2 = new ErrStreamReader(new BufferedReader(new InputStreamReader(p.getErrorStream())));
		// The readers start before any command is written, so twainAvailable is set and output is
		// captured. Reading stderr keeps the child from blocking on a full pipe.
		new Thread(t1).start();
		new Thread(t2).start();
		// text commands to twain app
		toinp = new OutputStreamWriter(p.getOutputStream());
		// what will happen on JVM shutdown
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		// check if twain app is running
		Thread.sleep(500);
		// With respEmpty set, a timeout of 1 second with no reply still counts as OK. The check
		// fails only on an error line or when writing fails.
		CommandResponse response = sendCommand(TwainConstants.CMD_INIT, TIMEOUT_INIT_RESP, true);
		if (response.isOK()) {
			isInitialized = true;
		}
	}

	public void close() {
		try {
			writeCommand(TwainConstants.CMD_QUIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <i>Why respEmpty flag is needed?</i><br/>
	 * Most calls to twain surrogate must have response. If it has not it means
	 * that connection to twain is broken.<br/>
	 * But there two cases when empty response is ok:
	 * <ul>
	 * <li>*initial connection check, it is done by empty line - if twain
	 * responds everithing is ok,
	 * <li>*list devices - if response is EMPTY it means no twain devices found
	 * </ul>
	 * 
	 * @param cmd
	 *            command to twain surrogate process
	 * @param timeout
	 *            response timeout in seconds
	 * @param respEmpty
	 *            set to ON ONLY for initial connection check and device list
	 * @return CommandResponse object for further response parsing
	 * @throws MorenaException 
	 */
	protected static CommandResponse sendCommand(String cmd, int timeout, boolean respEmpty) throws MorenaException {
		CommandResponse el = new CommandResponse(respEmpty);
		try {
			writeCommand(cmd);
			String     line=null;
			// Lines are collected until an empty line ends the response. A null (timeout) ends it
			// early, or throws when an empty response is not allowed.
			do {
				line = readLine(timeout);
				System.err.println("cmd_inp:" + line);
				if (line == null) {
					if (respEmpty)
						return el;
					else throw new MorenaException(
							TwainConstants.IERR_CODE_READ_TIMEOUT,
							"Read timeout passed!");
				} else if (line.isEmpty()) {
					break;
				}
				el.add(line);
			} while (true);

		} catch (Throwable e) {
			// All failures, including the write, timeout and process-closed exceptions, are caught
			// here. The caller gets the lines collected so far, marked failed, and must use isOK.
			e.printStackTrace();
			el.ok = false;
		}
		return el;
	}

	/**
	 * Sends command to twain surrogate app and waits for resposne.
	 * Timeout default to {@link #TIMEOUT_RESPONSE} sec.
	 * 
	 * @param cmd
	 *            command to twain surrogate process
	 * @param respEmpty
	 *            set to ON ONLY for initial connection check and device list
	 * @return CommandResponse object for further response parsing
	 * @throws MorenaException 
	 */
	protected static CommandResponse sendCommand(String cmd, boolean respEmpty) throws MorenaException {
		return sendCommand(cmd, TwainConstants.TIMEOUT_RESPONSE, respEmpty);
	}

	protected static void writeCommand(String cmd) throws Exception {
		// twainAvailable is set by OutStreamReader and cleared when the surrogate's stdout ends.
		if (twainAvailable){
			trace("->" + cmd);
			toinp.write(cmd);
			toinp.flush();
		}
		else 
		{
			trace("cmd not send ->" + cmd);
			// QUIT to a dead process is dropped silently, so shutdown never throws here.
			if (!cmd.equals(TwainConstants.CMD_QUIT))
				throw new MorenaException(TwainConstants.IERR_CODE_TWAIN_PROCESS_NOTAVAIL, "twain surrogate process is no longer available");
		}
	}

	private void loadList() throws Exception {
		CommandResponse response = sendCommand(TwainConstants.CMD_LIST, true);
		String err = "Loading device list failed! ";
		if (response.isOK()) {
			for (String[] dat : response.getLines()) {
				// Field 0 is the numeric device id and field 2 is the name; lines with fewer
				// fields throw.
				TwainScanner twdev = new TwainScanner(dat[2], Long.parseLong(dat[0]));
				// devices persists across calls, so duplicate checks depend on TwainScanner
				// equality.
				if (!devices.contains(twdev)) {
					devices.add(twdev);
				} else {
					trace("dev " + twdev + " already exists");
				}
			}
		} else {
			List<ErrorMessage> msgs = response.getErrorMessages();
			// Used when the response failed with no parsable error line, e.g. a timeout without
			// respEmpty.
			int errcode = IERR_CODE_TWAIN_LIST_FAIL;
			if (msgs.size() > 0) {
				ErrorMessage  msg = msgs.get(0);
				errcode = msg.getErrorCode();
				err  = err + msg.getErrorMessage();
			}
			throw new MorenaException(errcode, err);
		}
	}

	public String toString() {
		return "TWAIN";
	}

	static class ErrStreamReader implements Runnable {
		private BufferedReader  is;
        ErrStreamReader(BufferedReader  input)  { is=input; }
		public void run () {
			debug("Error Stream Reader started");
			String line = null;
			try {
                do {
                	line = is.readLine();
                	trace("twe: " + line);
                } while (line != null);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            debug("Error Stream Reader finished");
		}
	}

	static class OutStreamReader implements Runnable {
		BufferedReader is;
		OutStreamReader(BufferedReader  input)  { is=input; }
		public void run () {
			debug("Output Stream Reader started");
			String line = null;
			// Set before the first read so commands can be written right after the threads start.
			twainAvailable = true;
			try {
				do {
					// read from reader and send to manager
					line = is.readLine();
					trace("inp:" + line);
					if (line == null) {
						// At EOF a synthetic error line is queued so that a waiting reader wakes
						// up instead of blocking until timeout.
						line = CommandResponse.CMD_RESP_ERR + "I;1;twain surrogate process closed";
						twainAvailable = false; // twain surrogate finished
					}
					try {
						readq.put(line);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (twainAvailable);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			debug("Output Stream Reader finished");
		}
	}

	class ShutdownHook extends Thread {
		public void run () {
			try {
				close();
				// Destroys the process even if the QUIT command could not be sent.
				twainProcess.destroy();
			} catch (Throwable  e) 
				{
				}
			debug("twain shutdown...");
		}
	}

}
