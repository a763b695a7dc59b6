/*
 * Finds the first scanner of the platform's back end, scans one 8-bit gray page from its flatbed
 * and prints the page size in pixels. The main thread starts the transfer and then blocks on a
 * latch. The listener counts the latch down on success or on failure. The manager is closed after
 * that wait, or at once when no scanner is found.
 */
import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Scans one gray page from the flatbed of the first scanner and prints its file.
 * Arguments: [twain] [resolution, 150 if left out]
 */
public class Scan
{
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("twain")) {
			Configuration.setMode(Configuration.MODE_TWAIN_ENABLED);
		}
		// A second argument that is not a whole number makes Integer.parseInt throw, which ends
		// the program.
		int resolution = args.length > 1 ? Integer.parseInt(args[1]) : 150;
		Manager manager = Manager.getInstance();
		if (!manager.available()) {
			System.out.println(manager + " is not available");
			return;
		}
		Scanner scanner = null;
		for (Device device : manager.listDevices()) {
			System.out.println(manager + " device: " + device);
			// Every device is printed, but only the first Scanner is kept.
			if (scanner == null && device instanceof Scanner) {
				scanner = (Scanner)device;
			}
		}
		if (scanner == null) {
			System.out.println("no scanner found");
			manager.close();
			return;
		}
		scanner.init();
		scanner.setResolution(resolution);
		// By the Scanner mode rule, -8 asks for 8-bit gray.
		scanner.setMode(-8);
		final CountDownLatch done = new CountDownLatch(1);
		scanner.startTransfer(new TransferDoneListener() {
			public void transferDone(File file) {
				try {
					BufferedImage image = ImageIO.read(file);
					System.out.println("page " + file + ": " + image.getWidth() + " x " + image.getHeight() + " pixels");
				}
				catch (IOException e) {
					System.out.println("page " + file + " cannot be read: " + e);
				}
				done.countDown();
			}

			public void transferFailed(int code, String message) {
				System.out.println("transfer failed (" + code + "): " + message);
				done.countDown();
			}
		}, scanner.getFlatbedFunctionalUnit());
		// The wait ends after 60 seconds even if no callback came, so the manager is closed either
		// way.
		done.await(60, TimeUnit.SECONDS);
		manager.close();
	}
}
