/*
 * Writes prefixed log lines to a replaceable print stream, which is standard output by default.
 * setLogFile replaces that stream, and System.out, with a tee that copies println and printf
 * output to both the console and a file. Later prints from any code therefore also reach the log
 * file. Each level differs only in the prefix put before the line.
 */
package pl.dorrania.bootstrap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

import pl.dorrania.bootstrap.utils.StringUtils;

public class Log
{
    private static PrintStream consoleOutput = System.out;

    public static void println(String string)
    {
        printer("[SKL Updater] " + string);
    }

    public static void info(String string)
    {
        println(string);
    }

    public static void warn(String string)
    {
        printer("[SKL Updater] [WARN] " + string);
    }

    public static void error(String string)
    {
        printer("[SKL Updater] [ERROR] " + string);
    }

    public static void error(String string, Throwable ex)
    {
        printer("[SKL Updater] [ERROR] " + string);
        printer("[SKL Updater] [ERROR] " + StringUtils.getStackTrace(ex));
    }

    public static void debug(String string)
    {

    }

    private static void printer(String line)
    {
        consoleOutput.println(line);
    }


    public static void setLogFile(File file)
    {
        try {
            // If the file cannot be opened, the exception is printed and consoleOutput keeps its
            // previous stream; System.setOut below still runs with that stream.
            consoleOutput = new Log.DualStream(System.out, new PrintStream(new BufferedOutputStream(new FileOutputStream(file))));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        System.setOut(consoleOutput);
    }

    public static class DualStream extends PrintStream
    {
        public final PrintStream consoleOutput;
        public final PrintStream fileOutput;

        public DualStream(PrintStream consoleOutput, PrintStream fileOutput)
        {
            // Passing fileOutput to super with autoflush makes every println flush through to the
            // buffered file stream; methods not overridden here, such as print, reach only the
            // file.
            super(fileOutput, true);
            this.consoleOutput = consoleOutput;
            this.fileOutput = fileOutput;
        }

        @Override
        public void println()
        {
            this.consoleOutput.println();
            super.println();
        }

        @Override
        public void println(Object output)
        {
            this.consoleOutput.println(output);
            super.println(output);
        }

        @Override
        public void println(String output)
        {
            this.consoleOutput.println(output);
            super.println(output);
        }

        @Override
        public PrintStream printf(@NotNull String output, Object... variables)
        {
            this.consoleOutput.printf(output, variables);
            super.printf(output, variables);

            return this;
        }
    }
}
