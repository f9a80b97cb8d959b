/*
 * Immutable progress snapshot of a caching run, holding the total count and the count already
 * cached.
 */
package valmeMex.valmeMex.data;

public class CachingProgressInfo
{
    private final int total;
    private final int cached;

    public CachingProgressInfo(int total, int cached) {
        this.total = total;
        this.cached = cached;
    }

    public int getTotal() { return total; }

    public int getCached() { return cached; }
}
