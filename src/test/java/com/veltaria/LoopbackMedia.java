/*
 * Gives tests a local HTTP media server and a looper-wait helper. The constructor builds both
 * payloads in memory once, binds a free loopback port and starts serving; url turns a path into a
 * full address on that port, and close stops the server with no grace delay. idleUntil is how
 * tests wait for work that another thread posts to the main looper.
 */
package com.veltaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Serves, on loopback only, a WAV tone of {@link #SECONDS} seconds at any path ending in .wav and
 * a small PNG at any path ending in .png, both made here; any other path answers 404.
 */
public final class LoopbackMedia implements AutoCloseable {
    public static final int SECONDS = 3;
    private final HttpServer server;

    public LoopbackMedia() throws IOException {
        byte[] wav = wav();
        byte[] png = png();
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 leaves
        // the queue size to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the suffix decides: /other.wav serves the same tone as /episode.wav, and
            // /missing.mp3 gets 404.
            byte[] body = path.endsWith(".wav") ? wav : path.endsWith(".png") ? png : null;
            // A length of -1 sends the 404 with no body; the stream is still closed so the
            // exchange ends.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper's tasks until the condition holds, failing after five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time, so it bounds the real time spent
        // waiting for other threads.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives a loading thread time to post its result before the next idle.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] wav() throws IOException {
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // 8000 one-byte mono samples a second, so 3 s is 24000 frames, read back as 24000 * 1000 /
        // 8000 = 3000 ms.
        byte[] samples = new byte[8000 * SECONDS];
        // A 440 Hz sine at amplitude 60, well inside the signed byte range.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (60 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    private static byte[] png() throws IOException {
        // A 64x64 image with a 48x48 square inset 8 pixels, encoded below as PNG for the
        // notification's large icon.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 48, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
