// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which no registry here serves.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
