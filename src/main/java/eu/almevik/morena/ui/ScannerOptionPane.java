/*
 * Panel that fills two combo boxes from a scanner's supported modes and resolutions. On OK it
 * writes the chosen values back to the scanner, marks itself saved and disposes the dialog; Cancel
 * only disposes it. The caller reads isSaved after the dialog closes.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Scanner;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Scan mode and resolution of the "Scanning options" dialog, with its OK and Cancel buttons.
 */
public class ScannerOptionPane extends JPanel
{
    private final static long serialVersionUID = 1L;

    private final ScannerUIDialog dialog;
    private final JComboBox<String> modeBox = new JComboBox<String>();
    private final JComboBox<Integer> resolutionBox = new JComboBox<Integer>();
    /**
     * Kept so that the index of a selected label maps back to its mode value.
     */
    private List<Integer> modes;
    private boolean saved = false;

    public ScannerOptionPane(ScannerUIDialog dialog)
    {
        // Three rows of two cells take the six components in the order load adds them: mode label
        // and box, resolution label and box, then OK and Cancel.
        super(new GridLayout(3, 2, 5, 5));
        this.dialog = dialog;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Fills the combos with the supported values of the scanner, each on its current value.
     */
    public void load(final Scanner scanner)
    {
        modes = scanner.getSupportedModes();
        for (int mode : modes)
        {
            modeBox.addItem(modeLabel(mode));
        }
        // A current mode missing from the list gives index -1, which leaves no mode selected, and
        // OK then skips setMode.
        modeBox.setSelectedIndex(modes.indexOf(scanner.getMode()));
        for (int resolution : scanner.getSupportedResolutions())
        {
            resolutionBox.addItem(resolution);
        }
        resolutionBox.setSelectedItem(scanner.getResolution());

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (modeBox.getSelectedIndex() >= 0)
                {
                    scanner.setMode(modes.get(modeBox.getSelectedIndex()));
                }
                if (resolutionBox.getSelectedItem() != null)
                {
                    scanner.setResolution((Integer)resolutionBox.getSelectedItem());
                }
                // Set only here, so Cancel or any other way of closing leaves isSaved false.
                saved = true;
                dialog.dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        add(new JLabel("Mode"));
        add(modeBox);
        add(new JLabel("Resolution"));
        add(resolutionBox);
        add(ok);
        add(cancel);
    }

    public boolean isSaved()
    {
        return saved;
    }

    private static String modeLabel(int mode)
    {
        if (mode == 1 || mode == -1)
        {
            return "black and white";
        }
        // For example, -8 gives "gray 8 bit" and 24 gives "colour 24 bit"; 1 and -1 both read as
        // black and white.
        return mode < 0 ? "gray " + (-mode) + " bit" : "colour " + mode + " bit";
    }
}
