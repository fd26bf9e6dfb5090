/*
 * Builds and shows the small undecorated startup window that holds the progress panel. The look
 * and feel is applied in the constructor before the JFrame exists, so the frame picks it up.
 * initializeFrame configures the frame on the caller's thread, then adds the panel and shows the
 * frame on the Swing event thread. getController returns null until initializeFrame has run.
 */
package pl.dorrania.bootstrap;

import java.awt.Color;
import java.awt.Dimension;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import pl.dorrania.bootstrap.ui.swing.LookAndFeel;
import pl.dorrania.bootstrap.ui.swing.SwingController;
import pl.dorrania.bootstrap.ui.swing.SwingHelper;
import pl.dorrania.bootstrap.utils.Utils;

public class SwingUserInterface implements IUserInterface
{
    private final JFrame frame;
    private SwingController controller;

    public SwingUserInterface()
    {
        setLookAndFeel();
        this.frame = new JFrame();
    }

    public static void setLookAndFeel()
    {
        LookAndFeel.setup();

        // The same accent color is stored under four UIManager keys, so buttons and progress bars
        // created later use it.
        Color selectedColor = new Color(0x4891ff);
        UIManager.put("Button.focusedBorderColor", selectedColor);
        UIManager.put("Button.hoverBorderColor", selectedColor);
        UIManager.put("Component.accentColor", selectedColor);
        UIManager.put("ProgressBar.foreground", selectedColor);
    }

    @Override
    public void initializeFrame()
    {
        frame.getContentPane().removeAll();

        frame.setTitle("SKlauncher " + BootstrapConstants.getVersion().getNormalVersion());
        frame.setPreferredSize(new Dimension(275, 300));
        frame.setResizable(false);
        // setUndecorated must run while the frame is not displayable, which is why it comes before
        // the pack in the event-thread task.
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        SwingHelper.setFrameIcon(frame, Bootstrap.class, "/favicon.png");

        controller = new SwingController();

        SwingUtilities.invokeLater(() -> {
            frame.add(controller);

            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // Turning always-on-top on and then off raises the window above others once without
            // pinning it there.
            frame.setAlwaysOnTop(true);
            frame.setAlwaysOnTop(false);
        });
    }

    @Override
    public void hideFrame()
    {
        // Blocks the calling thread for one second before the window is removed.
        Utils.sleep(1L, TimeUnit.SECONDS);

        this.frame.setVisible(false);
        this.frame.dispose();
    }

    @Override
    public SwingController getController()
    {
        return controller;
    }

    public JFrame getFrame()
    {
        return frame;
    }
}
