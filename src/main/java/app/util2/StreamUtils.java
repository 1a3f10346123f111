/*
 * Skips up to a given number of bytes in an InputStream, stopping early only at end of stream.
 */
package app.util2;

import java.io.IOException;
import java.io.InputStream;

import com.facebook.common.internal.Preconditions;

public class StreamUtils {



    public static long skipFully(InputStream inputStream, long amount) throws IOException {
        Preconditions.checkNotNull(inputStream);
        Preconditions.checkArgument(amount >= 0);

        long remaining = amount;
        while (remaining > 0) {
            long skipped = inputStream.skip(remaining);
            // skip may return 0 before the end, so one read tells progress (a byte was consumed)
            // from end of stream (-1).
            if (skipped <= 0)
            {
                if (inputStream.read() != -1)
                {
                    skipped = 1;
                } else
                {
                    break;
                }
            }
            remaining -= skipped;
        }
        // For example, amount 10 with 4 bytes left returns 4.
        return amount - remaining;
    }

}
