// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which no registry here serves: hands
// the command to the machine's ffmpeg program where one is installed.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /** Runs the command in the background; the callback gets ffmpeg's exit code on the main thread. */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long id = executionIds.incrementAndGet();
        executor.execute(() -> {
            int code = run("ffmpeg", parseArguments(command)).exitCode;
            new Handler(Looper.getMainLooper()).post(() -> callback.apply(id, code));
        });
        return id;
    }

    static final class Result {
        final int exitCode;
        final String output;
        Result(int exitCode, String output) { this.exitCode = exitCode; this.output = output; }
    }

    /** Exit code 1 and no output when the program is missing or fails to start. */
    static Result run(String program, List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(arguments);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(program.equals("ffmpeg")).start();
            String output = new String(process.getInputStream().readAllBytes());
            return new Result(process.waitFor(), output);
        } catch (Exception e) {
            return new Result(1, "");
        }
    }

    /** Splits on spaces outside single or double quotes; the quotes themselves are dropped. */
    public static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == ' ') {
                if (current.length() > 0) arguments.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) arguments.add(current.toString());
        return arguments;
    }
}
