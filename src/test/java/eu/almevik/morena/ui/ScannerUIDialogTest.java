/*
 * Tests drive the "Scanning options" dialog end to end for the first device listed after
 * Stubs.devices. The dialog call (setupDevice or display) runs on a one-thread executor, which
 * leaves the test thread free to find the showing dialog, collect its components and, on the event
 * thread, change both combo boxes and click a button by its label. The Boolean the call returns is
 * true after OK and false after Cancel. Each test starts from mode 8 and resolution 150, and close
 * puts the static Configuration mode back to 0.
 */
package eu.almevik.morena.ui;

import static org.junit.jupiter.api.Assertions.*;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.Stubs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the "Scanning options" dialog of a WIA scanner from the stand-in (needs a display).
 */
class ScannerUIDialogTest
{
    /**
     * A single thread runs one dialog call at a time, and shutdownNow in close interrupts a call
     * that is still waiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private JFrame frame;
    private Scanner scanner;

    @BeforeEach
    void open() throws Exception
    {
        Stubs.devices("1;1;Stub Scanner");
        scanner = (Scanner)Manager.getInstance().listDevices().get(0);
        // These match the preselected "colour 8 bit" and 150 that setup asserts, and the values
        // the Cancel test expects to be left in place.
        scanner.setMode(8);
        scanner.setResolution(150);
        frame = new JFrame("parent");
        frame.setVisible(true);
    }

    @AfterEach
    void close()
    {
        // Configuration is static, so a mode set by one test, such as the native UI mode, would
        // otherwise carry into the next.
        Configuration.setMode(0);
        frame.dispose();
        executor.shutdownNow();
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds in all, and returns the first showing
     * JDialog. It returns null if none appears, and setup then fails on getTitle.
     */
    private static JDialog dialog() throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing())
                {
                    return (JDialog)window;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Walks depth-first and adds every descendant, containers included, each parent before its
     * children, so both combo boxes and buttons end up in one flat list.
     */
    private static void collect(Container container, List<Component> found)
    {
        for (Component component : container.getComponents())
        {
            found.add(component);
            if (component instanceof Container)
            {
                collect((Container)component, found);
            }
        }
    }

    /** Opens the dialog, picks the mode and resolution labelled so, and presses the button. */
    private boolean setup(Callable<Boolean> open, final String mode, final Integer resolution, final String button) throws Exception
    {
        Future<Boolean> saved = executor.submit(open);
        JDialog dialog = dialog();
        assertEquals("Scanning options", dialog.getTitle());
        // A single child in the content pane is what shows that a second display did not stack a
        // second pane.
        assertEquals(1, dialog.getContentPane().getComponentCount());
        final List<Component> components = new Vector<Component>();
        collect(dialog.getContentPane(), components);
        // Swing components are changed only on the event dispatch thread, and invokeAndWait holds
        // the test until the changes and the click are done.
        SwingUtilities.invokeAndWait(() -> {
            for (Component component : components)
            {
                if (component instanceof JComboBox)
                {
                    JComboBox<?> box = (JComboBox<?>)component;
                    // A box holding a String is taken as the mode box and any other box as the
                    // resolution box. For example, "colour 8 bit" is replaced by the mode argument
                    // and 150 by the resolution.
                    assertTrue(box.getSelectedItem().equals("colour 8 bit") || box.getSelectedItem().equals(150));
                    box.setSelectedItem(box.getSelectedItem() instanceof String ? mode : resolution);
                }
            }
            for (Component component : components)
            {
                // Clicks every button whose text matches, and that click ends the dialog and lets
                // the background call return.
                if (component instanceof AbstractButton && ((AbstractButton)component).getText().equals(button))
                {
                    ((AbstractButton)component).doClick();
                }
            }
        });
        // Waits at most ten seconds for the call's result, and a TimeoutException fails the test.
        return saved.get(10, TimeUnit.SECONDS);
    }

    @Test
    void okAppliesTheChosenModeAndResolution() throws Exception
    {
        // The label "gray 8 bit" comes back as mode -8.
        assertTrue(setup(() -> scanner.setupDevice(frame), "gray 8 bit", 300, "OK"));
        assertEquals(-8, scanner.getMode());
        assertEquals(300, scanner.getResolution());
    }

    @Test
    void cancelLeavesTheScannerAsItWas() throws Exception
    {
        assertFalse(setup(() -> scanner.setupDevice(frame), "black and white", 75, "Cancel"));
        assertEquals(8, scanner.getMode());
        assertEquals(150, scanner.getResolution());
    }

    @Test
    void aSecondDisplayShowsOnePane() throws Exception
    {
        ScannerUIDialog dialog = ScannerUIDialog.createDeviceUI(frame, scanner);
        // The same dialog object is shown twice, first cancelled and then confirmed, and the
        // second OK must still apply its values.
        assertFalse(setup(dialog::display, "black and white", 75, "Cancel"));
        assertTrue(setup(dialog::display, "gray 8 bit", 300, "OK"));
        assertEquals(-8, scanner.getMode());
    }

    @Test
    void nativeUIModeOpensNoDialog()
    {
        Configuration.setMode(Configuration.MODE_NATIVE_UI);
        // In native UI mode setupDevice reports true without any JDialog showing.
        assertTrue(scanner.setupDevice(frame));
        for (Window window : Window.getWindows())
        {
            assertFalse(window instanceof JDialog && window.isShowing());
        }
    }

    @Test
    void aParentThatIsNoComponentIsLoggedAndSkipsTheDialog()
    {
        final List<String> errors = new Vector<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                errors.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        // The handler on the "morena" logger captures messages and is removed before the
        // assertion.
        Logger.getLogger("morena").addHandler(handler);
        assertTrue(scanner.setupDevice("not a component"));
        Logger.getLogger("morena").removeHandler(handler);
        assertTrue(errors.get(0).startsWith("ERROR: Device dialog cannot be created"), errors.toString());
    }
}
