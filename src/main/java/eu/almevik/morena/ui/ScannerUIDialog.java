/*
 * Builds and shows a modal dialog for a scanner's options. The static factory accepts only a
 * Component parent and a Scanner device. The constructor attaches the dialog to the nearest
 * enclosing window and remembers that window's position. Each display call rebuilds the content
 * from a fresh option pane loaded from the scanner. It then blocks until the dialog closes and
 * reports whether the options were saved.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceUIDialog;
import eu.almevik.morena.Scanner;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

public class ScannerUIDialog extends JDialog implements DeviceUIDialog
{
    private final static long serialVersionUID = -8255757619418987701L;

    private boolean usePreview = false;
    Scanner scanner;
    Point location;

    /* ------------------ Static interface --------------------- */

    public static ScannerUIDialog createDeviceUI(Object parent, Device device) throws Exception
    {
        if (parent instanceof Component && device instanceof Scanner)
        {
            return new ScannerUIDialog((Component)parent, (Scanner)device);
        }
        // A null parent fails the instanceof test and ends up here; the message shows it as null
        // instead of a class name.
        throw new Exception("Wrong argument types used in createDeviceUI("+(parent == null ? null : parent.getClass().getName())+", "+device.getClass().getName());
    }

    private ScannerUIDialog(Component owner, Scanner device)
    {
        // Application modality makes setVisible in display block until the dialog closes, so
        // isSaved is read only after the user is done.
        super(getOwnerWindowForComponent(owner), Dialog.ModalityType.APPLICATION_MODAL);
        scanner = device;
        setTitle("Scanning options");
        location = getOwnerWindowForComponent(owner).getLocation();
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    @Override
    public boolean display()
    {
        ScannerOptionPane optionsPane = new ScannerOptionPane(this);
        optionsPane.load(scanner);
        // the panes of an earlier display make way for the new ones
        getContentPane().removeAll();

        if (usePreview)
        {
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            PreviewPane previewPane = new PreviewPane(this, optionsPane);
            previewPane.load(scanner);
    
            splitPane.add(optionsPane);
            splitPane.add(previewPane);
    
            add(splitPane);
        } else {
          add(optionsPane);
        }
        pack();
        // The stored point itself is moved, so each display call places the dialog a further 50
        // pixels right and down.
        location.translate(50, 50);
        setLocation(location);
        setVisible(true);
        return optionsPane.isSaved();
    }

    /**
     * Climbs the parent chain until it reaches a Window; if the chain ends without one, the null
     * branch returns the shared root frame.
     */
    private static Window getOwnerWindowForComponent(Component parentComponent)
    {
        if (parentComponent == null)
        {
            return JOptionPane.getRootFrame();
        }
        if (parentComponent instanceof Window)
        {
            return (Window)parentComponent;
        }
        return getOwnerWindowForComponent(parentComponent.getParent());
    }
}
