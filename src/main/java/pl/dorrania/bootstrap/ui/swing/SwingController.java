/*
 * Builds the content panel of the startup window and implements the progress interface on it. The
 * top has a header with an optional icon and the version label, the center holds a 128-pixel logo,
 * and the bottom has a status label above a progress bar. The bar starts indeterminate.
 * startProgress switches it to show a 0–100 value fed by setProgress, and endProgress switches it
 * back.
 */
package pl.dorrania.bootstrap.ui.swing;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import pl.dorrania.bootstrap.Bootstrap;
import pl.dorrania.bootstrap.BootstrapConstants;
import pl.dorrania.bootstrap.ui.IController;

public class SwingController extends JPanel implements IController
{
    JLabel appIcon;
    JLabel appLabel;

    JProgressBar progressBar;
    JLabel progressLabel;

    JLabel logoImage;

    public SwingController()
    {
        createInterface();
        setDefaultValues();
    }

    private void createInterface()
    {
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new BorderLayout());
        // The BoxLayout needs the panel it lays out, so it can only replace the initial
        // BorderLayout after the panel exists.
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        {
            BufferedImage icon = SwingHelper.readBufferedImage(Bootstrap.class, "/favicon.png");
            // If the icon resource cannot be read, the header shows only the version label.
            if (icon != null)
            {
                appIcon = new JLabel(new ImageIcon(icon.getScaledInstance(18, 18, Image.SCALE_SMOOTH)));
                appIcon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
                header.add(appIcon);
            }

            // getNormalVersion drops the build metadata, so 3.2.8+build.1 shows as 3.2.8.
            appLabel = new JLabel("SKlauncher " + BootstrapConstants.getVersion().getNormalVersion());
            appLabel.setHorizontalAlignment(JLabel.LEFT);
            header.add(appLabel);
        }

        add(header, BorderLayout.NORTH);

        progressLabel = new JLabel("Welcome to SKlauncher");

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        logoImage = new JLabel();
        logoImage.setHorizontalAlignment(JLabel.CENTER);

        add(logoImage, BorderLayout.CENTER);

        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.PAGE_AXIS));
        progressPanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        progressPanel.add(progressLabel);
        progressPanel.add(progressBar);

        add(progressPanel, BorderLayout.PAGE_END);
    }

    private void setDefaultValues()
    {
        try
        {
            // A read failure leaves the logo label empty and the rest of the panel unaffected.
            Image logo = ImageIO.read(Bootstrap.class.getResource("/logo.png"));
            logo = logo.getScaledInstance(128, 128, Image.SCALE_SMOOTH);
            logoImage.setIcon(new ImageIcon(logo));
        } catch (IOException ignored)
        {
        }
    }

    @Override
    public void setProgressStatus(String status)
    {
        progressLabel.setText(status);
    }

    @Override
    public void setProgress(double percent)
    {
        // The fraction is scaled to the bar's default 0–100 range and truncated, so 0.375 becomes
        // 37.
        progressBar.setValue((int) (percent * 100));
    }

    @Override
    public void startProgress()
    {
        // Turning off indeterminate mode makes the bar draw the value set by setProgress.
        progressBar.setIndeterminate(false);
    }

    @Override
    public void endProgress()
    {
        progressBar.setIndeterminate(true);
    }
}
