package app.core;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Html.TagHandler for ul, ol and li. tagStack holds the open list tags, and listIndexStack holds
 * the next number for each open ol. Other tags are only logged.
 */
public class HtmlListTagHandler implements Html.TagHandler {
    private static final String TAG = "TagHandler";
    Stack<String> tagStack = new Stack<>();
    Stack<Integer> listIndexStack = new Stack<>();
    /**
     * This is never applied to text. It is only queried for its leading margin.
     */
    private static final BulletSpan BULLET_SPAN = new BulletSpan(10);

    /**
     * Replaces the last placeholder span of the given kind with the given spans,
     * covering the range from its start to the end of the text.
     */
    private static void wrapSpanRange(Editable text, Class<?> kind, Object... spans) {
        // The range ends at the current text end, so this must run on the closing li, after the
        // trailing newline.
        int last = text.length();
        Object obj = findLastSpan(text, kind);
        int first = text.getSpanStart(obj);
        text.removeSpan(obj);
        // An empty item gets no spans, but its marker is still removed.
        if (first != last) {
            for (Object span : spans) {
                text.setSpan(span, first, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns the most recently added span of the given kind, or null if there is none.
     */
    private static Object findLastSpan(Spanned text, Class<?> kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        }
        return objs[objs.length - 1];
    }

    private static void appendSpan(Editable text, Object what) {
        int len = text.length();
        // A zero-length MARK_MARK span keeps its position while text is appended after it, so it
        // marks where the item starts.
        text.setSpan(what, len, len, Spanned.SPAN_MARK_MARK);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        try {
            if (tag.equalsIgnoreCase("ul")) {
                if (opening) {
                    tagStack.push(tag);
                } else {
                    tagStack.pop();
                }
            } else if (tag.equalsIgnoreCase("ol")) {
                if (opening) {
                    tagStack.push(tag);
                    // Each ol numbers its items from 1, independently of enclosing lists.
                    listIndexStack.push(1).toString(); // 1 is the starting index
                } else {
                    tagStack.pop();
                    listIndexStack.pop().toString();
                }
            } else if (tag.equalsIgnoreCase("li")) {
                if (opening) {
                    // Each item starts on a new line, unless the output is empty or already ends
                    // with one.
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // An li outside any list makes peek throw EmptyStackException, which the catch
                    // below logs.
                    String parentList = tagStack.peek();
                    if (parentList.equalsIgnoreCase("ol")) {
                        appendSpan(output, new OrderedListMarker());
                        output.append(listIndexStack.peek().toString() + ". ");
                        // The top entry is replaced, so only the innermost ol advances.
                        listIndexStack.push(listIndexStack.pop() + 1); // increment the
                        // current
                        // index
                    } else if (parentList.equalsIgnoreCase("ul")) {
                        appendSpan(output, new BulletListMarker());
                    }
                } else {
                    if (tagStack.peek().equalsIgnoreCase("ul")) {
                        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        int listItemIndent = 10;

                        // Nested BulletSpans increases distance between BULLET_SPAN
                        // and text, so we must prevent it.
                        if (tagStack.size() > 1) {
                            // The final indent grows with depth: 10 at depth 1, and 10 minus the
                            // bullet margin at depth 2. Each level beyond 2 subtracts 20 more.
                            listItemIndent = 10 - HtmlListTagHandler.BULLET_SPAN
                                    .getLeadingMargin(true);
                            if (tagStack.size() > 2) {
                                // This get's more complicated when we add a LeadingMarginSpan
                                // into the same line:
                                listItemIndent -= (tagStack.size() - 2) * 20;
                            }
                        }

                        BulletSpan newBullet = new BulletSpan(listItemIndent);
                        // The outer margin is 20 per level beyond the first: 0, 20, 40.
                        int indent = (tagStack.size() - 1) * 20;
                        wrapSpanRange(output, BulletListMarker.class, new LeadingMarginSpan.Standard(indent), newBullet);
                    } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        // Worked values: depth 1 gives 0, depth 2 gives 20, depth 3 gives
                        // 40-20=20, depth 4 gives 60-40=20.
                        int numberMargin = (tagStack.size() - 1) * 20;
                        if (tagStack.size() > 2) {
                            // Same as in unordered lists: counter the effect of nested Spans
                            numberMargin -= (tagStack.size() - 2) * 20;
                        }
                        wrapSpanRange(output, OrderedListMarker.class, new LeadingMarginSpan.Standard(numberMargin));
                    }
                }
            } else {
                if (opening) {
                    Log.d(TAG, "Found an unsupported tag " + tag);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception handling list tags: " + e.toString());
            CrashReporter.logThrowableWithInfo(e,"At handleTag 144");
        }
    }
    /**
     * Class signaling the application of a bullet to a list item.
     */
    private static class BulletListMarker {
    }

    /**
     * Class signaling the application of a number to a list item.
     */
    private static class OrderedListMarker {

    }
}
