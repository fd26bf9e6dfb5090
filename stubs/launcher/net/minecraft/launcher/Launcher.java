/*
 * Stand-in for the game launcher that the bootstrap starts, which is a host program and is not
 * rebuilt here. The stand-in update server compiles it into the launcher jar that it publishes.
 * It prints what it was given, and a class of javafx-base, which only the bootstrap's JavaFX
 * injection can have put on its class path.
 */
package net.minecraft.launcher;

import java.io.File;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Arrays;

public class Launcher
{
    public Launcher(File workingDirectory, Proxy proxy, PasswordAuthentication authentication, String[] args, Integer bootstrapVersion, boolean unused)
    {
        System.out.println("Stand-in launcher " + Launcher.class.getPackage().getImplementationVersion() + " in " + workingDirectory);
        System.out.println("Stand-in launcher arguments " + Arrays.toString(args) + ", bootstrap version " + bootstrapVersion);
        try
        {
            Class<?> javafx = Class.forName("javafx.beans.property.SimpleStringProperty");
            System.out.println("Stand-in launcher loaded " + javafx.getName() + " from " + javafx.getProtectionDomain().getCodeSource().getLocation());
        } catch (ClassNotFoundException e)
        {
            System.out.println("Stand-in launcher found no JavaFX: " + e);
        }
    }
}
