package app.contacts;

/**
 * Wraps a name.
 */
public class NamedItem
{
    /**
     * Name associated with the item.
     */
    public String name;
}
