/*
 * Runs shell commands through Runtime.exec and builds a single-packet ping on top of that,
 * returning the outcome as short text.
 */
package de.blinkt.openvpn.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Network {
    /**
     * With asSuperUser the whole cmd goes to "su -c" as one argument. Otherwise exec splits the
     * string on whitespace. Returns null if the process cannot be started.
     */
    public static Process executeCmd(String cmd, boolean asSuperUser) {
        try {
            if (asSuperUser)
                return Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            else
                return Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends one packet (-c 1) with a 3-second deadline (-w 3). Exit code 0 yields "OK " plus the
     * second stdout line, exit code 1 yields a timeout message, and any other code collects the
     * stderr lines. Any exception, including a null process, returns "".
     */
    public static String ping(String url) {
        try {
            String ping_command = "ping -c 1 -w 3 " + url;
            Process process = executeCmd(ping_command, false);
            String result = "";
            BufferedReader successReader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));

            BufferedReader errorReader =
                    new BufferedReader(new InputStreamReader(process.getErrorStream()));

            /* Read result */
            process.waitFor();
            if (process.exitValue() == 0) {
                String line;
                int i = 0;
                // The second output line holds the reply
                while (true) {
                    line = successReader.readLine();
                    // If stdout has fewer than two lines, line is null here and the result reads
                    // "OK null".
                    if (line == null || i == 1) {
                        result = "OK " + line + "\n";
                        break;
                    }
                    i++;
                }
            } else if (process.exitValue() == 1) {
                // result is still empty at this point, so this gives " Request timed out\n".
                result = " " + result + "Request timed out\n";
            } else {
                String line;
                while ((line = errorReader.readLine()) != null) {
                    // Each stderr line is appended, and a space is prepended to the whole text so
                    // far.
                    result = " " + result + line + "\n";
                }
            }
            process.destroy();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
