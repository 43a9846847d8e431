package com.lorlanex.aiteacher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-in servers of stubs/ once, reads the SMS they send, and waits for replies. */
final class TestSupport {

    private TestSupport() {
    }

    static synchronized void startStandIn() throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return;
        } catch (IOException notRunning) {
            // started below
        }
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StandInServer.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = output.readLine()) != null && !line.startsWith("ready")) {
            System.out.println(line);
        }
        if (line == null) throw new IllegalStateException("the stand-in servers did not start");
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    // the stand-in's log is not needed
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** The OTP of the last SMS that the stand-in sent to this mobile number. */
    static String lastOtp(String mobile) throws Exception {
        String message = new String(new URL("https://tutor-api.example/stub/sms?mobile_no=" + mobile)
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher otp = Pattern.compile("\\d{6}").matcher(message);
        if (!otp.find()) throw new AssertionError("no OTP in: " + message);
        return otp.group();
    }

    /**
     * Runs the main looper, its clock moving ahead of real time, until the condition holds, for
     * replies that arrive from other threads and for what the screens schedule.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
