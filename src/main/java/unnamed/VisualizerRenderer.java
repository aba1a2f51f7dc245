/*
 * Draws an audio visualization with GLES20 calls onto a TextureView's surface from a dedicated
 * render thread. The TextureView callbacks start that thread, resize its viewport and interrupt
 * it. The thread builds its own EGL display, context and window surface, then loops. Each pass
 * reads two byte buffers from JFilePlayer for the configured latency, lets the first decay,
 * uploads both as a two-row texture and has the VisualizerFrame's scene draw them. The renderer's
 * monitor guards the state shared with UI-thread calls such as setColorScheme and setLatency. The
 * loop adapts the frame rate to how long frames take and stops drawing after repeated very slow
 * frames.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.selneria.jetaudio.JFilePlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class VisualizerRenderer implements TextureView.SurfaceTextureListener {
    public Context context;
    /**
     * Kept within 10 to 100 by updateFrameRate; the constructor overwrites these initial values at
     * once.
     */
    public int frameRate = 30;
    public int frameIntervalMs = 1000 / frameRate;
    /**
     * Step by which blendBuffers lets a bar fall each frame. It scales inversely with frame rate,
     * so the fall stays near 180 units per second (6 at 30 fps) until it bottoms out at 1.
     */
    public int diffThreshold = 6;
    /**
     * Width in bytes of each texture row. The loop copies this many bytes from each 512-byte
     * channel buffer, so a value above 512 makes System.arraycopy throw and ends the loop.
     */
    public int sampleCount;
    public int colorIndex;
    public SurfaceTexture surfaceTexture;
    // Negative values mark a viewport size that still has to be applied.
    public int nextDiffX;
    public int nextDiffY;
    public RenderThread renderThread;
    public VisualizerFrame frameRenderer;
    /**
     * Milliseconds passed to JFilePlayer.visGetData; setLatency writes it and the loop reads it,
     * both under the monitor.
     */
    public int latencyMs = 250;
    /**
     * Set while no live data arrives. The first successful read after that restarts frameCounter,
     * so live values appear only after frameRate frames.
     */
    public boolean needsReset;
    /**
     * Consecutive frames that overran their interval by more than 300 ms; at 5 or more the loop
     * stops drawing until setColorScheme clears the count.
     */
    public int slowFrameCount;

    public VisualizerRenderer(Context context, int sampleCount, int colorIndex) {
        this.context = context;
        this.sampleCount = sampleCount;
        this.colorIndex = colorIndex;
        updateFrameRate(30);
    }

    /**
     * Example: 60 gives a 16 ms interval and a threshold of 3. 200 is clamped to 100, giving 10 ms
     * and (int) 1.8 = 1. 5 is clamped to 10, giving 100 ms and 18.
     */
    public final void updateFrameRate(int newFrameRate) {
        frameRate = Math.max(Math.min(newFrameRate, 100), 10);
        frameIntervalMs = 1000 / frameRate;
        diffThreshold = Math.max((int) (30.0f / frameRate * 6.0f), 1);
        Logger.log("VIS: frame rate: " + frameRate);
    }

    /**
     * Mode 2 uses a 450 ms base and any other mode uses 250; latencySeconds is added as is, so
     * mode 2 with 50 gives 500.
     */
    public void setLatency(int mode, int latencySeconds) {
        synchronized (this) {
            this.latencyMs = (mode == 2 ? 450 : 250) + latencySeconds;
            JFilePlayer.visSetLatency(this.latencyMs);
            Logger.log("VIS: latency: " + this.latencyMs);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.log("VIS: surface available");
        // The old thread is only interrupted, not joined, so it may still be releasing its EGL
        // objects while the new one starts.
        if (this.renderThread != null && this.renderThread.isAlive()) {
            this.renderThread.interrupt();
        }
        this.renderThread = new RenderThread();
        // Stored before start(), so the new thread sees the surface when run reads surfaceTexture.
        this.surfaceTexture = surface;
        // The loop applies a size only when both values are negative, so a zero width or height is
        // never applied.
        this.nextDiffX = -width;
        this.nextDiffY = -height;
        this.renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The loop flips these back and calls glViewport on the render thread, where the GL
        // context is current.
        this.nextDiffX = -width;
        this.nextDiffY = -height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.log("VIS: surface destroyed");
        if (this.renderThread != null && this.renderThread.isAlive()) {
            this.renderThread.interrupt();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Owns the EGL display, context and window surface. Every GL call in run, createTexture and
     * the scene's draw runs on this thread, after initEgl has made the context current.
     */
    public class RenderThread extends Thread {
        public EGL10 egl;

        /**
         * Returns false at the first failing step, and run then returns before the loop. Only the
         * first matching config is used. display, eglContext and surface are set here for the loop
         * and the cleanup.
         */
        public final boolean initEgl(SurfaceTexture surface) {
            this.egl = (EGL10) EGLContext.getEGL();
            display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == EGL10.EGL_NO_DISPLAY || !this.egl.eglInitialize(display, new int[2])) return false;
            int[] numConfigs = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] attribList = {12344};
            if (!this.egl.eglChooseConfig(display, attribList, configs, 1, numConfigs)) return false;
            // numConfigs tells how many configs matched; zero leaves configs[0] unset, so it
            // counts as failure.
            EGLConfig config = numConfigs[0] > 0 ? configs[0] : null;
            if (config == null) return false;
            eglContext = this.egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{12440, 2, 12344});
            EGLSurface eglSurface = this.egl.eglCreateWindowSurface(display, config, surface, null);
            this.surface = eglSurface;
            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) return false;
            if (!this.egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) return false;
            return true;
        }

        @Override
        public void run() {
            Logger.log("VIS: started: frame rate: " + frameRate + ", next diff: " + diffThreshold);
            if (!initEgl(surfaceTexture)) return;
            // Two rows of sampleCount bytes: the decayed first channel, then the second channel as
            // read.
            byte[] frameBuffer = new byte[sampleCount * 2];
            int textureId = createTexture(frameBuffer, sampleCount);
            // Built under the monitor because setColorScheme and release use frameRenderer from
            // other threads under the same lock.
            synchronized (VisualizerRenderer.this) {
                frameRenderer = new VisualizerFrame(context, textureId, sampleCount);
                frameRenderer.setColorIndex(colorIndex);
            }
            JFilePlayer.visSetFlag(1);
            byte[] leftChannel = new byte[512];
            byte[] rightChannel = new byte[512];
            // Holds the previous frame's first-row values so blendBuffers can let them fall
            // gradually.
            byte[] decayBuffer = new byte[sampleCount];
            // With needsReset true and frameCounter 0, the first frameRate frames show only the
            // placeholder fade, even when data is ready at once.
            needsReset = true;
            int frameCounter = 0;
            int throttleCounter = 0;
            int resetCounter = 0;

            // Ends on interruption or when any other exception escapes a pass; either way the
            // cleanup below runs.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long startTime = SystemClock.uptimeMillis();
                    synchronized (VisualizerRenderer.this) {
                        if (nextDiffX < 0 && nextDiffY < 0) {
                            nextDiffX = -nextDiffX;
                            nextDiffY = -nextDiffY;
                            GLES20.glViewport(0, 0, nextDiffX, nextDiffY);
                        }
                        if (slowFrameCount <= 5) {
                            GLES20.glClear(16384);
                            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                        }
                        // Outside mode 2, or when visGetData fails, the buffers get placeholders:
                        // 1 for the first channel and Byte.MIN_VALUE for the second. Only the mode
                        // check sets needsReset, so a failed read alone does not restart the fade.
                        if (JFilePlayer.getMode() != 2) {
                            Arrays.fill(leftChannel, (byte) 1);
                            Arrays.fill(rightChannel, Byte.MIN_VALUE);
                            needsReset = true;
                        } else if (!JFilePlayer.visGetData(latencyMs, leftChannel, rightChannel)) {
                            Arrays.fill(leftChannel, (byte) 1);
                            Arrays.fill(rightChannel, Byte.MIN_VALUE);
                        } else {
                            if (needsReset) frameCounter = 0;
                            needsReset = false;
                        }
                        // During the first frameRate frames after a reset, placeholders replace
                        // live values, so the first row only decays. After that, live data goes
                        // through blendBuffers, and bars fall by at most diffThreshold per frame:
                        // a stored 200 against a new 50 with threshold 6 becomes 194.
                        if (frameCounter < frameRate) {
                            Arrays.fill(leftChannel, (byte) 1);
                            Arrays.fill(rightChannel, Byte.MIN_VALUE);
                            blendBuffers(leftChannel, decayBuffer, false, sampleCount);
                        } else {
                            blendBuffers(leftChannel, decayBuffer, false, sampleCount);
                        }
                        System.arraycopy(decayBuffer, 0, frameBuffer, 0, sampleCount);
                        System.arraycopy(rightChannel, 0, frameBuffer, sampleCount, sampleCount);
                        // continue skips the timing code below, so frameCounter and slowFrameCount
                        // stay unchanged while drawing is stopped.
                        if (slowFrameCount >= 5) {
                            // wait, not sleep: the UI thread's setColorScheme must get the lock to reset the count.
                            VisualizerRenderer.this.wait(10L);
                            continue;
                        } else {
                            GLES20.glActiveTexture(33984);
                            GLES20.glBindTexture(3553, textureId);
                            // Overwrites the texture createTexture allocated, at the same
                            // sampleCount-by-2 size, without allocating new storage.
                            GLES20.glTexSubImage2D(3553, 0, 0, 0, sampleCount, 2, 6409, 5121, ByteBuffer.wrap(frameBuffer));
                            if (frameRenderer != null) {
                                VisualizerScene presetOverlay = frameRenderer.getScene();
                                if (presetOverlay != null)
                                    presetOverlay.draw(nextDiffX, nextDiffY);
                            }
                            GLES20.glFlush();
                            egl.eglSwapBuffers(display, surface);
                        }
                    }
                    // Timing and sleeping happen outside the monitor, so other threads can take
                    // the lock between frames.
                    long elapsed = SystemClock.uptimeMillis() - startTime;
                    long sleepTime = frameIntervalMs - elapsed;
                    // A frame more than 300 ms over its interval counts as too slow. The fifth in
                    // a row stops drawing and, when context is an Activity, posts the toast once
                    // through runOnUiThread, since a Toast has to be shown from the UI thread.
                    if (sleepTime < -300) {
                        slowFrameCount++;
                        Logger.log("VIS: Too Slow: " + sleepTime + ", " + frameIntervalMs);
                        if (slowFrameCount >= 5 && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Visualization stopped due to high CPU usage", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        slowFrameCount = 0;
                    }
                    // A frame with at least 2 ms to spare counts as on time; more than frameRate
                    // of them in a row clear the overrun tally.
                    if (sleepTime >= 2) {
                        throttleCounter++;
                        if (throttleCounter > frameRate) {
                            throttleCounter = 0;
                            resetCounter = 0;
                        }
                    } else {
                        // Frames that keep overrunning their interval lower the frame rate.
                        resetCounter++;
                        // Only a long run of on-time frames clears resetCounter, so overruns
                        // between shorter runs keep adding up. At 30 fps the 31st overrun drops
                        // the rate to 25, giving a 40 ms interval and a threshold of 7;
                        // updateFrameRate never goes below 10.
                        if (resetCounter > frameRate) {
                            updateFrameRate(frameRate - 5);
                            resetCounter = 0;
                        }
                        // Even an overrunning frame sleeps 2 ms before the next one.
                        sleepTime = 2;
                        throttleCounter = 0;
                    }
                    Thread.sleep(sleepTime);
                    frameCounter++;
                } catch (InterruptedException e) {
                    // Thread.sleep and wait clear the interrupt flag when they throw, so it is set
                    // again for the loop condition to see.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    break;
                }
            }
            // Frees the texture, detaches the context, destroys the surface and context, and
            // terminates the display, in that order, on this thread.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (this.surface != null && this.surface != EGL10.EGL_NO_SURFACE)
                this.egl.eglDestroySurface(this.display, this.surface);
            if (this.eglContext != null) this.egl.eglDestroyContext(this.display, this.eglContext);
            this.egl.eglTerminate(this.display);
            Logger.log("");
        }

        public EGLContext eglContext;
        public EGLDisplay display;
        public EGLSurface surface;
    }

    /**
     * Reads bytes as 0 to 255. When the source is lower, the destination falls by at most
     * diffThreshold. Otherwise it copies the source, or with allowExceed rises by at most
     * diffThreshold. With threshold 6 and destination 100, source 40 gives 94, and source 150
     * gives 150, or 106 with allowExceed. count must not exceed either array's length.
     */
    public final void blendBuffers(byte[] source, byte[] destination, boolean allowExceed, int count) {
        for (int i = 0; i < count; i++) {
            int srcVal = source[i] & 255;
            int dstVal = destination[i] & 255;
            if (srcVal < dstVal) {
                destination[i] = (byte) Math.max(dstVal - diffThreshold, srcVal);
            } else if (allowExceed) {
                destination[i] = (byte) Math.min(dstVal + diffThreshold, srcVal);
            } else {
                destination[i] = source[i];
            }
        }
    }

    /**
     * Must run on the render thread after initEgl. It allocates a width-by-2 texture filled from
     * data and returns its name, which the loop updates and the cleanup deletes.
     */
    public final int createTexture(byte[] data, int width) {
        GLES20.glActiveTexture(33984);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexParameterf(3553, 10241, 9728.0f);
        GLES20.glTexParameterf(3553, 10240, 9728.0f);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexImage2D(3553, 0, 6409, width, 2, 0, 6409, 5121, ByteBuffer.wrap(data));
        return textureId;
    }

    /**
     * Holds the monitor, so it runs between passes or during the loop's wait. Resetting the frame
     * rate to 30 and slowFrameCount to 0 lets a loop stopped for slowness draw again. An exception
     * skips the remaining steps and is swallowed.
     */
    public void setColorScheme(View backgroundView, int colorIndex) {
        synchronized (this) {
            try {
                if (frameRenderer != null) frameRenderer.setColorIndex(colorIndex);
                // Also stored so that a VisualizerFrame built later by the render thread gets this
                // index.
                this.colorIndex = colorIndex;
                updateFrameRate(30);
                slowFrameCount = 0;
                if (backgroundView != null)
                    backgroundView.setBackgroundColor(VisualizerPresets.getBackgroundColor(colorIndex));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Releases only the VisualizerFrame, under the monitor, swallowing any exception; the render
     * thread keeps running until it is interrupted.
     */
    public void release() {
        synchronized (this) {
            try {
                if (frameRenderer != null) frameRenderer.release();
            } catch (Exception e) {
            }
        }
    }
}
