/*
 * Immutable carrier that tells how a caching run ended, through its completion type.
 */
package valmeMex.valmeMex.data;

public class CachingCompletionInfo
{
    private final CachingCompletionType type;

    public CachingCompletionInfo(CachingCompletionType type) {
        this.type = type;
    }

    public CachingCompletionType getType() { return type; }
}
