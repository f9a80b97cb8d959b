/*
 * Static helpers for strings, paths, stack traces, optional runnables, de-duplication and URL
 * query parameters, with no shared state between them.
 */
package valmeMex.valmeMex.util;

import android.net.Uri;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * no instances, only static utils.
 */
public final class Util {

    private Util() {

    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The second part may start with a separator; it is still taken as relative to the first.
     */
    public static String combinePaths(String first, String second) {
        // File ignores a leading separator in the child, so combinePaths("/a", "/b") gives "/a/b"
        // rather than "/b".
        return new File(first, second).getPath();
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Returns the full trace, including causes, as one string in the same format
        // printStackTrace writes.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void run(Runnable runnable) {
        // A null runnable is skipped, so an optional callback can be passed without a null check
        // at the call site.
        if (runnable != null) runnable.run();
    }

    /**
     * Keeps the first occurrence of each string, in order.
     */
    public static String[] unique(String[] strings) {
        // Example: {"a", "b", "a"} gives {"a", "b"}; a null array throws NullPointerException.
        return new LinkedHashSet<>(Arrays.asList(strings)).toArray(new String[0]);
    }

    public static boolean isAbsolutePath(String path) {
        // Uses the platform's rule for an absolute path, so on Android any path starting with "/"
        // counts.
        return new File(path).isAbsolute();
    }

    public static Map<String, String> getQueryStringParameters(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> parameters = new HashMap<>();
        // For a repeated name getQueryParameter returns the first value, so "?x=1&x=2" gives x=1;
        // a URL without a query gives an empty map.
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
        return parameters;
    }
}
