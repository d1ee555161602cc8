/*
 * Turns a throwable's stack trace into text: either the full printStackTrace output, or a slice of
 * frames written as tab-indented "at" lines, which can also capture the current call stack.
 */
package de.dfki.delight.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    public static String createStackTraceString(Throwable t) {
        try (StringWriter stringWriter = new StringWriter()) {
            PrintWriter stackTracePrintWriter = new PrintWriter(stringWriter);
            t.printStackTrace(stackTracePrintWriter);
            return stringWriter.toString();
        } catch (IOException e) {
            throw new RuntimeException("Error turning stacktrace into string: ", e);
        }
    }
    
    public static String getStackTrace(int skipFirstN, int size, Throwable exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        // A negative size counts back from the end: with 10 frames, skip 1 and size -2 gives size
        // 7, dropping the two outermost frames; zero keeps every frame after the skipped ones.
        if (size < 0) {
            size = stackTrace.length+size-skipFirstN;
        } else if (size == 0) {
            size = stackTrace.length-skipFirstN;
        }
        int endIndex = Math.min(stackTrace.length, skipFirstN + size)-1;
        StringBuilder trace = new StringBuilder();
        int eltsWritten = 0;
        for (int i = skipFirstN; i <= endIndex; i++) {
            String frame = stackTrace[i].toString();
            // A sun.reflect frame ends the output once at least one frame is written, cutting off
            // reflective call plumbing.
            if (frame.startsWith("sun.reflect") && eltsWritten>0) break;
            trace.append("\tat "+frame).append("\n");

            eltsWritten++;
        }
        return trace.toString();
    }

    public static String getStackTrace(int size) {
        // Skips the innermost frame, this method, so the trace starts at its caller.
        return getStackTrace(1, size, new Throwable());
    }
    
}
