/*
 * Swing panel that starts a scan with the scanner's current settings and paints the page, scaled
 * to fit, once it arrives. Start and read failures are only logged, so the panel keeps showing the
 * previous image or nothing.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Preview of the "Scanning options" dialog: scans with the current settings and shows the image
 * scaled into the panel.
 */
public class PreviewPane extends JPanel implements TransferDoneListener
{
    private final static long serialVersionUID = 1L;

    private BufferedImage image;

    public PreviewPane(ScannerUIDialog dialog, ScannerOptionPane optionPane)
    {
        setPreferredSize(new Dimension(300, 400));
    }

    public void load(Scanner scanner)
    {
        try
        {
            // The single-argument form is used, so no functional unit is chosen here.
            scanner.startTransfer(this);
        }
        catch (Exception e)
        {
            Manager.error("Preview scan failed", e);
        }
    }

    @Override
    public void transferDone(File file)
    {
        try
        {
            image = ImageIO.read(file);
            repaint();
        }
        catch (Exception e)
        {
            Manager.error("Preview image cannot be read: " + file, e);
        }
    }

    @Override
    public void transferFailed(int code, String message)
    {
        Manager.error("Preview scan failed (" + code + "): " + message);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image != null)
        {
            // The smaller ratio keeps the aspect ratio: a 1200 x 800 image in a 300 x 400 panel
            // gives min(0.25, 0.5) = 0.25 and is drawn 300 x 200 from the top-left corner.
            double scale = Math.min((double)getWidth() / image.getWidth(), (double)getHeight() / image.getHeight());
            g.drawImage(image, 0, 0, (int)(image.getWidth() * scale), (int)(image.getHeight() * scale), this);
        }
    }
}
