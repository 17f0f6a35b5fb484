/*
 * Reads a bundle version from a text file as an int taken from its first non-blank line, trimmed,
 * so "\n 12 \n" gives 12. A missing file, a file with no such line, or a line that is not an
 * integer gives 0.
 */
package com.dormenix.agentapp.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReadRNVersion {
    public static int getRnVersion(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return 0;
        }

        try (InputStream instream = new FileInputStream(file)) {
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";

            while ((line = buffreader.readLine()) != null) {
                if (!(line.trim().equals(""))) {
                    // Returns on the first non-blank line and ignores the rest; try-with-resources
                    // closes the stream on every path.
                    return Integer.parseInt(line.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
