package app.contacts;

/**
 * Wraps a flag and description.
 */
public class FlaggedItem extends NamedItem
{
    /**
     * Indicates whether the item state is enabled.
     */
    public boolean enabled;
    /**
     * Text used to present the item.
     */
    public String label;
    /**
     * Description of the item.
     */
    public String description;
}
