/*
 * Stand-in for the small beat patcher library (net.md-5:jbeat), which Maven Central does not serve.
 * It applies a patch in the public beat (BPS) format: the "BPS1" header, the variable-length source,
 * target and metadata sizes, the four actions, and the CRC32s of the source, the target and the patch.
 */
package net.md_5.jbeat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class Patcher
{
    private static final int SOURCE_READ = 0, TARGET_READ = 1, SOURCE_COPY = 2, TARGET_COPY = 3;

    private final File patch;
    private final File source;
    private final File target;

    private byte[] data;
    private int position;

    public Patcher(File patch, File source, File target)
    {
        this.patch = patch;
        this.source = source;
        this.target = target;
    }

    /**
     * Writes the target only when the patch, the source and the result all match their CRC32s.
     */
    public void patch() throws IOException
    {
        data = Files.readAllBytes(patch.toPath());
        byte[] input = Files.readAllBytes(source.toPath());
        int footer = data.length - 12;
        if (footer < 4 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("BPS1"))
            throw new IOException("Not a BPS1 patch: " + patch);
        if (crc(data, data.length - 4) != readInt(footer + 8))
            throw new IOException("The patch is damaged: " + patch);

        position = 4;
        long sourceSize = readNumber();
        byte[] output = new byte[(int) readNumber()];
        int metadataSize = (int) readNumber();
        position += metadataSize;
        if (sourceSize != input.length || crc(input, input.length) != readInt(footer))
            throw new IOException("The patch is not for " + source);

        int outputOffset = 0, sourceRelative = 0, targetRelative = 0;
        while (position < footer)
        {
            long action = readNumber();
            int length = (int) (action >> 2) + 1;
            switch ((int) (action & 3))
            {
                case SOURCE_READ:
                    System.arraycopy(input, outputOffset, output, outputOffset, length);
                    break;
                case TARGET_READ:
                    System.arraycopy(data, position, output, outputOffset, length);
                    position += length;
                    break;
                case SOURCE_COPY:
                    sourceRelative += readOffset();
                    System.arraycopy(input, sourceRelative, output, outputOffset, length);
                    sourceRelative += length;
                    break;
                case TARGET_COPY:
                    targetRelative += readOffset();
                    // byte by byte: the copy may overlap what it writes
                    for (int i = 0; i < length; i++)
                        output[outputOffset + i] = output[targetRelative++];
                    break;
            }
            outputOffset += length;
        }

        if (outputOffset != output.length || crc(output, output.length) != readInt(footer + 4))
            throw new IOException("The patched file does not match the patch: " + target);
        Files.write(target.toPath(), output);
    }

    private long readNumber()
    {
        long number = 0, shift = 1;
        while (true)
        {
            int x = data[position++] & 0xff;
            number += (x & 0x7f) * shift;
            if ((x & 0x80) != 0)
                return number;
            shift <<= 7;
            number += shift;
        }
    }

    private int readOffset()
    {
        long offset = readNumber();
        return (int) ((offset & 1) != 0 ? -(offset >> 1) : offset >> 1);
    }

    private long readInt(int offset)
    {
        long value = 0;
        for (int i = 3; i >= 0; i--)
            value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    private static long crc(byte[] bytes, int length)
    {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, length);
        return crc.getValue();
    }
}
