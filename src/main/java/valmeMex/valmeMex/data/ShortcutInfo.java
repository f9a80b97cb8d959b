/*
 * Plain holder for home-screen shortcut data: icon URL, name, success text.
 */
package valmeMex.valmeMex.data;

public class ShortcutInfo
{
    public String Success;
    public String IconUrl;
    public String HomescreenAppName;
}
