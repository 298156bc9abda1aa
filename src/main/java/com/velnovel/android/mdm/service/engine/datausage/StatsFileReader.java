/*
 * Reads a space- and newline-separated ASCII stream one token at a time through a 4000-byte buffer
 * whose unread data always starts at index 0. Each read scans for the next space or newline,
 * decodes the bytes before it, then shifts the remaining bytes down and refills only when the
 * buffer is empty. lineConsumed records that the last token ended at a newline. While it is set,
 * the next skipLine only clears it, so the next line is not skipped, and token reads throw until
 * skipLine is called.
 */
package com.velnovel.android.mdm.service.engine.datausage;

import com.velnovel.android.mdm.common.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class StatsFileReader
{
    private final InputStream stream;
    private final byte[] buffer;
    private boolean lineConsumed;
    private int bufferedBytes;

    public StatsFileReader(InputStream stream) throws IOException
    {
        this.stream = stream;
        // A single token, or a line skipped by skipLine, longer than the buffer cannot fit, and
        // fillBuffer then throws "Buffer already full!".
        this.buffer = new byte[4000];

        // Primes the buffer, so construction can throw IOException and hasData is meaningful
        // straight away.
        fillBuffer();
    }

    public final void close()
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            Logger.logFault("StatsFileReader", Logger.format("Failed to close. Error [%s]", e.getMessage()));
        }
    }

    public final boolean hasData()
    {
        return bufferedBytes > 0;
    }

    public final void skipLine() throws IOException
    {
        // The newline that ended the line was already discarded by the token read that set this
        // flag.
        if (lineConsumed)
        {
            lineConsumed = false;
        }
        else
        {
            for (int i = 0; ; )
            {
                if (i < bufferedBytes)
                {
                    if (buffer[i] == '\n')
                    {
                        discardBytes(i + 1);
                        return;
                    }
                    else
                    {
                        i++;
                    }
                }
                else
                {
                    // A refill appends after the bytes already scanned, so the loop resumes at the
                    // same i. At end of stream, skipLine returns without skipping anything.
                    if (fillBuffer() <= 0)
                    {
                        return;
                    }
                }
            }
        }
    }

    public final void skipToken() throws IOException
    {
        // The +1 also discards the space or newline that ended the token.
        discardBytes(findTokenEnd() + 1);
    }

    public final String readToken() throws IOException
    {
        int end = findTokenEnd();
        String token = new String(buffer, 0, end, "US-ASCII");
        discardBytes(end + 1);
        return token;
    }

    public final long readLong() throws IOException
    {
        int end = findTokenEnd();

        // The token always starts at index 0, because discardBytes keeps unread data at the front.
        boolean negative = (buffer[0] == '-');

        long value = 0;

        //  Accumulate as a negative number so that Long.MIN_VALUE can be parsed
        for (int i = negative ? 1 : 0; i < end; i++)
        {
            int digit = buffer[i] - '0';

            // value stays at or below zero, so a result greater than value means it overflowed
            // past Long.MIN_VALUE. For "42", value goes 0, -4, -42 and is returned as 42. An empty
            // token, or a lone "-", parses as 0.
            if (digit < 0 || digit > 9 || value * 10 - digit > value)
            {
                throw new NumberFormatException(invalidNumberMessage(end));
            }

            value = value * 10 - digit;
        }

        discardBytes(end + 1);

        // Negating only positive inputs lets "-9223372036854775808" come back exactly as
        // Long.MIN_VALUE.
        return (negative ? value : -value);
    }

    public final int readInt() throws IOException
    {
        long value = readLong();

        // Range is checked after the full long parse, so the token is already consumed when this
        // throws.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
        {
            throw new NumberFormatException(String.format(Locale.CANADA, "Value [%d] too large for an integer", value));
        }

        return (int) value;
    }

    /**
     * Tokens of 10 characters or fewer give 0. Longer ones drop their last 8 characters, and
     * Long.decode reads the rest, so a 0x prefix is honored. For example, "0x0000007b00000000"
     * keeps "0x0000007b", which gives 123.
     */
    public final int readDecodedInt() throws IOException
    {
        String hex = readToken();

        int value = 0;

        if (hex.length() > 10)
        {
            // intValue keeps only the low 32 bits of the decoded long.
            value = Long.decode(hex.substring(0, hex.length() - 8)).intValue();
        }

        return value;
    }

    private int fillBuffer() throws IOException
    {
        int remainingCapacity = buffer.length - bufferedBytes;

        if (remainingCapacity <= 0)
        {
            throw new IOException("Buffer already full!");
        }

        // read may return fewer bytes than asked for. At end of stream it returns -1, which leaves
        // bufferedBytes unchanged.
        int bytesRead = stream.read(buffer, bufferedBytes, remainingCapacity);

        if (bytesRead != -1)
        {
            bufferedBytes += bytesRead;
        }

        return bytesRead;
    }

    private void discardBytes(int numberOfBytes) throws IOException
    {
        // This shifts unread bytes to index 0. numberOfBytes must not exceed bufferedBytes, or
        // arraycopy throws.
        System.arraycopy(buffer, numberOfBytes, buffer, 0, bufferedBytes - numberOfBytes);
        bufferedBytes -= numberOfBytes;
        if (bufferedBytes <= 0)
        {
            // The refill happens only when everything has been consumed, which keeps a partial
            // token together at the front.
            fillBuffer();
        }
    }

    private String invalidNumberMessage(int end)
    {
        try
        {
            return String.format("Invalid number [%s]", new String(buffer, 0, end, "US-ASCII"));
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    private int findTokenEnd() throws IOException
    {
        if (lineConsumed)
        {
            throw new IOException("No tokens on the current line!");
        }

        for (int i = 0; ; )
        {
            if (i < bufferedBytes)
            {
                if (buffer[i] == '\n')
                {
                    lineConsumed = true;
                    return i;
                }
                else if (buffer[i] == ' ')
                {
                    return i;
                }
                else
                {
                    i++;
                }
            }
            else
            {
                if (fillBuffer() <= 0)
                {
                    // A final token with no trailing space or newline cannot be read; it ends here
                    // with an exception.
                    throw new IOException("End of stream while searching for next token");
                }
            }
        }
    }
}
