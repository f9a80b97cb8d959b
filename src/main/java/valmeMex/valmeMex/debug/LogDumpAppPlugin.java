/*
 * Stetho dumpapp plugin named "log" that writes the whole log file, read through
 * Logger.getLogFromBeginning, to the dumpapp console.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.IOException;

import valmeMex.valmeMex.helpers.Logger;

public class LogDumpAppPlugin implements DumperPlugin
{
    private static final String NAME = "log";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException
    {
        try {
            // A read failure is printed locally and is not reported to the console.
            dumpContext.getStdout().append(Logger.getLogFromBeginning());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
