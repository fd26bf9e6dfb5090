/*
 * Contract for a bootstrap window that can be shown and hidden and that exposes a progress
 * controller.
 */
package pl.dorrania.bootstrap;

import pl.dorrania.bootstrap.ui.IController;

public interface IUserInterface
{
    void initializeFrame();
    void hideFrame();

    IController getController();
}
