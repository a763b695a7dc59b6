/*
 * Test helpers that write the device list file read by the stub devices and record the callbacks
 * of a transfer. Each done or failed callback releases one semaphore permit, so await counts pages
 * plus failures together.
 */
package eu.almevik.morena;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Test helpers: the device list file of the stand-ins, and a listener that records a transfer.
 */
public class Stubs
{
	/** Writes the STUB_DEVICES file, one "id;type;name" a line. */
	public static void devices(String... lines) throws IOException {
		// The path comes from the STUB_DEVICES environment variable, so that variable must be set;
		// its parent folders are created first.
		File file = new File(System.getenv("STUB_DEVICES"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
	}

	public static class Transfers implements TransferListener
	{
		public final List<File> files = new Vector<File>();
		public final List<BufferedImage> images = new Vector<BufferedImage>();
		public final List<String> failures = new Vector<String>();
		public final List<Integer> progress = new Vector<Integer>();
		public final List<Boolean> existed = new Vector<Boolean>();
		private final Semaphore events = new Semaphore(0);

		public void transferDone(File file) {
			files.add(file);
			try {
				images.add(ImageIO.read(file));
			}
			catch (IOException e) {
				// A read failure records null, so images stays aligned by index with files.
				images.add(null);
			}
			// Recorded after the read, so a test can check that the file existed while the
			// listener ran even if it is deleted later.
			existed.add(file.exists());
			events.release();
		}

		public void transferFailed(int code, String message) {
			failures.add(code + " " + message);
			events.release();
		}

		public void transferProgress(int percent) {
			// Progress releases no permit, so it never counts toward await.
			progress.add(percent);
		}

		/** Waits for the pages and failures of one transfer, and checks that no more come. */
		public void await(int count) throws InterruptedException {
			assertTrue(events.tryAcquire(count, 30, TimeUnit.SECONDS), "events: " + files + " " + failures);
			// The pause lets any late extra events arrive before the permit count is checked to be
			// zero.
			Thread.sleep(500);
			assertEquals(0, events.availablePermits(), "more events: " + files + " " + failures);
		}

		public void assertPage(int index, int width, int height, int bits) {
			BufferedImage image = images.get(index);
			assertEquals(width, image.getWidth());
			assertEquals(height, image.getHeight());
			assertEquals(bits, image.getColorModel().getPixelSize());
			assertTrue(Paths.get(files.get(index).getPath()).isAbsolute());
		}
	}
}
