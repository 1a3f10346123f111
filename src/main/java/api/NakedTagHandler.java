/*
 * Uses the base response handling unchanged for the NAKED_TAG_NAME response tag.
 */
package api;

class NakedTagHandler extends ResponseValuesHandler
{
    public NakedTagHandler()
    {
        super(ResponseTag.NAKED_TAG_NAME);
    }
}
