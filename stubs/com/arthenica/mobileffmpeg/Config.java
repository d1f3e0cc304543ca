// Stand-in for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg), which no registry here serves:
// runs the machine's ffprobe program and keeps the output of the last command.
package com.arthenica.mobileffmpeg;

import java.util.Arrays;

public class Config {
    private static volatile String lastOutput = "";

    /** Runs ffprobe with these arguments; its exit code, 1 when ffprobe is missing. */
    public static int nativeFFprobeExecute(String[] arguments) {
        FFmpeg.Result result = FFmpeg.run("ffprobe", Arrays.asList(arguments));
        lastOutput = result.output;
        return result.exitCode;
    }

    /** The output of the last command. */
    public static String b() {
        return lastOutput;
    }
}
