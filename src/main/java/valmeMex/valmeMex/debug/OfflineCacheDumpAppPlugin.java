/*
 * Stetho dumpapp command "cache" that parses its arguments and forwards list, print and clear to a
 * listener that other code supplies through setListener. The listener is static, so it is shared
 * with the single instance that getInstance hands out, and it can be set before or after the
 * plugin is registered. When no listener is set, the three commands produce no output. No
 * arguments, or an unknown command, prints the usage text.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class OfflineCacheDumpAppPlugin implements DumperPlugin
{
    /**
     * Null until setListener runs; each command checks for null before forwarding.
     */
    private static CacheCommandListener       listener;
    private static OfflineCacheDumpAppPlugin  INSTANCE;

    private static final String NAME         = "cache";
    private static final String CMD_LIST     = "list";
    private static final String CMD_PRINT    = "print";
    private static final String CMD_CLEAR    = "clear";

    public interface CacheCommandListener
    {
        void doList(PrintStream writer);
        void doPrint(String token, PrintStream writer);
        void doClear(PrintStream writer);
    }

    @Override
    public String getName() { return NAME; }

    @Override
    public void dump(final DumperContext dumpContext) throws DumpException
    {
        final PrintStream writer = dumpContext.getStdout();
        final List<String> args = dumpContext.getArgsAsList();
        final Iterator<String> argsIter = args.iterator();

        if (args.size() == 0)
        {
            this.writeUsage(writer);
        }
        else
        {
            // args is non-empty here, so this returns the first word; print then takes the next
            // word as the file name, and nextArg fails with "no filename" when it is absent.
            final String arg = ArgsHelper.nextArg(argsIter, "no command");

            if (arg.equals(CMD_LIST)) doList(writer);
            else if (arg.equals(CMD_PRINT)) doPrint(ArgsHelper.nextArg(argsIter, "no filename"), writer);
            else if (arg.equals(CMD_CLEAR)) doClear(writer);
            else writeUsage(writer);
        }
    }

    private void doList(final PrintStream writer)
    {
        if (listener != null) listener.doList(writer);
    }

    private void doPrint(final String fileName, final PrintStream writer)
    {
        if (listener != null) listener.doPrint(fileName, writer);
    }

    private void doClear(final PrintStream writer)
    {
        if (listener != null) listener.doClear(writer);
    }

    private void writeUsage(final PrintStream writer)
    {
        writer.println("usage: dumpapp " + NAME + " <command>");
        writer.println("commands:");
        writer.println("  " + CMD_LIST + "                 cached files per template, space used and orphaned files");
        writer.println("  " + CMD_PRINT + " <file>         a cached file as Base64");
        writer.println("  " + CMD_CLEAR + "                remove every cached file");
    }

    public static void setListener(final CacheCommandListener listenerIn)
    {
        listener = listenerIn;
    }


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static OfflineCacheDumpAppPlugin getInstance()
    {
        if (INSTANCE == null) INSTANCE = new OfflineCacheDumpAppPlugin();
        return INSTANCE;
    }
}
