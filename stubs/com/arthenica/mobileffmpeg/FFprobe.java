// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which no registry here serves: asks the
// machine's ffprobe program where one is installed.
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

import java.util.Arrays;

public class FFprobe {
    /** Null when ffprobe is missing or can't read the file. */
    public static MediaInformation getMediaInformation(String path) {
        FFmpeg.Result result = FFmpeg.run("ffprobe", Arrays.asList("-v", "quiet", "-print_format", "json", "-show_streams", path));
        if (result.exitCode != 0) return null;
        try {
            return new MediaInformation(new JSONObject(result.output));
        } catch (Exception e) {
            return null;
        }
    }
}
