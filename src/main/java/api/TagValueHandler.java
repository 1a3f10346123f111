/*
 * Captures the trimmed text of a set of tags chosen at construction from a streamed response. Each
 * value stays null until its tag closes with non-empty text, and the last occurrence wins.
 */
package api;

import java.util.HashMap;
import java.util.Map;

public class TagValueHandler extends ResponseValuesHandler
{
    /**
     * Keys are stored lowercased and getValue lowercases its argument, while endItem matches the
     * tag name exactly as received.
     */
    private Map<String, String> valuesByTag = new HashMap<>();
    public TagValueHandler(ResponseTag requestCode, String[] tagNames)
    {
        super(requestCode);
        if(tagNames != null)
        {
            for(String s: tagNames)
            {
                if(s != null)
                    valuesByTag.put(s.toLowerCase(), null);
            }
        }
    }

    @Override
    protected boolean endItem(String name)
    {
        boolean handled;
        String n = name;
        if(valuesByTag.containsKey(n))
        {
            String value = buffer.toString();
            // Empty text keeps the earlier value; whitespace-only text is trimmed and stored as an
            // empty string, so "  " becomes "".
            if(value != null && value.length() > 0)
                valuesByTag.put(n, value.trim());
            handled = true;
        } else
            handled = false;
        buffer.setLength(0);
        return handled;
    }

    public TagValueHandler(ResponseTag requestCode, String tag)
    {
        super(requestCode);
        if(tag != null)
            valuesByTag.put(tag.toLowerCase(), null);
    }

    /**
     * Returns null both for a tag that was never registered and for one that never had text;
     * tagName must not be null.
     */
    public String getValue(String tagName)
    {
        String n = tagName.toLowerCase();
        return valuesByTag.get(n);
    }
}
