/*
 * Checks Checksum.equals against the well-known SHA-1 of "abc". It expects false for a missing
 * file, a null or empty hash, or uppercase hex, and true only for the exact lowercase form.
 */
package pl.dorrania.bootstrap.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumTest
{
    @Test
    void refusesAMissingFileOrAnEmptyHashAndComparesLowercaseHex(@TempDir Path folder) throws Exception
    {
        File file = folder.resolve("abc").toFile();
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d"; // holds a byte below 0x10: "06"
        // The file is not written yet, so this checks the missing-file case.
        assertFalse(Checksum.equals(file, sha1));

        // getBytes uses the default charset, but "abc" is ASCII, so the bytes are the same
        // everywhere.
        Files.write(file.toPath(), "abc".getBytes());
        assertFalse(Checksum.equals(file, null));
        assertFalse(Checksum.equals(file, ""));
        assertFalse(Checksum.equals(file, sha1.toUpperCase()));
        assertTrue(Checksum.equals(file, sha1));
    }
}
