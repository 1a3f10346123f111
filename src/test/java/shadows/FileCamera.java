/*
 * Emulates a camera for CameraX tests with Robolectric shadows that share static state. The
 * provider shadows hand out one reflectively built provider and record the bound ImageAnalysis and
 * its lifecycle owner. The analysis shadow stores the analyzer and its executor, and a daemon
 * thread delivers frames. Each frame is read from the file passed to show, turned into an
 * even-sized luminance plane, and passed to the analyzer on its executor; closing the frame counts
 * it and lets the next one through. reset clears this state but not the thread, which then idles
 * until a new analysis is bound.
 */
package shadows;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

/**
 * Stand-in for the device's back camera under CameraX (a device the host doesn't have): the camera
 * "sees" an image file ({@link #show}) and, while an ImageAnalysis is bound to a started lifecycle,
 * hands its analyzer one YUV_420_888 frame of that picture every 50 ms, the next only after the
 * last is closed (CameraX's keep-only-latest). Preview frames are not drawn.
 * Use: {@code @Config(shadows = {FileCamera.Provider.class, FileCamera.ProviderCompanion.class,
 * FileCamera.Analysis.class}, instrumentedPackages = {"androidx.camera.lifecycle", "androidx.camera.core"})}.
 */
public final class FileCamera {
    /**
     * These fields are shared by the test thread, the sensor thread and the analyzer's executor,
     * hence volatile.
     */
    private static volatile File picture;
    private static volatile ImageAnalysis.Analyzer analyzer;
    private static volatile Executor executor;
    private static volatile ImageAnalysis boundAnalysis;
    private static volatile LifecycleOwner owner;
    /**
     * True from handing a frame to the analyzer until that frame's close; while true, no new frame
     * is read or built.
     */
    private static volatile boolean frameOpen;
    /**
     * Incremented only in Frame.close, so frames the analyzer never closes are not counted.
     */
    private static final java.util.concurrent.atomic.AtomicInteger framesSeen = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Created at most once, under startSensor's class lock, and kept across resets.
     */
    private static Thread sensor;

    private FileCamera() {
    }

    /** How many frames the analyzer has looked at and closed. */
    public static int framesSeen() {
        return framesSeen.get();
    }

    /** What the camera looks at from now on (null: nothing readable). */
    public static void show(File image) {
        picture = image;
    }

    /**
     * Built on first use, then returned to every getInstance call from both provider shadows.
     */
    private static ProcessCameraProvider provider;

    /**
     * Loads LifecycleCameraProviderImpl, calls its no-argument constructor, and passes the result
     * to ProcessCameraProvider's one-argument constructor; both constructors are made accessible
     * first. Any reflective failure becomes an IllegalStateException.
     */
    static synchronized ProcessCameraProvider provider() {
        if (provider == null) {
            try {
                Class<?> impl = Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl");
                Constructor<?> implCtor = impl.getDeclaredConstructor();
                implCtor.setAccessible(true);
                Constructor<ProcessCameraProvider> ctor = ProcessCameraProvider.class.getDeclaredConstructor(impl);
                ctor.setAccessible(true);
                provider = ctor.newInstance(implCtor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return provider;
    }

    /**
     * Returns at once if the thread exists, so repeated binds share one sensor. The thread is a
     * daemon and doesn't keep the JVM alive after the tests.
     */
    private static synchronized void startSensor() {
        if (sensor != null) return;
        sensor = new Thread(() -> {
            // Sleeps 50 ms before each delivery. An interrupt during the sleep ends the thread.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                deliverFrame();
            }
        }, "FileCamera");
        sensor.setDaemon(true);
        sensor.start();
    }

    private static void deliverFrame() {
        // Each shared field is read once into a local, so a concurrent reset can't null a value
        // between the checks and the execute.
        ImageAnalysis.Analyzer a = analyzer;
        Executor ex = executor;
        File f = picture;
        LifecycleOwner o = owner;
        // Skips the tick if anything is missing or a frame is still open; the next chance comes 50
        // ms later.
        if (a == null || ex == null || f == null || o == null || boundAnalysis == null || frameOpen) return;
        // Frames flow only while the owner is STARTED or RESUMED.
        if (!o.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        Frame frame;
        try {
            // The file is read on every tick, so a new show takes effect on the next frame.
            // ImageIO.read returns null for an unrecognised format; the NullPointerException that
            // follows is caught here like any read error, and the tick ends without a frame.
            frame = Frame.of(f);
        } catch (Exception e) {
            return;
        }
        // Set before execute, so the next tick can't hand out a second frame even if the executor
        // runs the analyzer later.
        frameOpen = true;
        // The analyzer must close the frame. Until it does, frameOpen stays true and no frame
        // follows unless setAnalyzer or reset clears it.
        ex.execute(() -> a.analyze(frame));
    }

    /** The shadow of ProcessCameraProvider's companion: the provider is there at once. */
    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion", isInAndroidSdk = false)
    public static class ProviderCompanion {
        @Implementation
        public ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            // Returns an already completed future, so listeners added to it run without waiting.
            return Futures.immediateFuture(provider());
        }
    }

    /** The shadow of ProcessCameraProvider: binding an analysis starts the frames, unbinding stops them. */
    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class Provider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(provider());
        }

        @Implementation
        public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCase... useCases) {
            for (UseCase u : useCases) {
                if (u instanceof ImageAnalysis) {
                    boundAnalysis = (ImageAnalysis) u;
                    owner = lifecycleOwner;
                    startSensor();
                }
            }
            return null;
        }

        @Implementation
        public void unbind(UseCase... useCases) {
            // Clears only when the bound analysis is among those passed. The analyzer and owner
            // stay set, but deliverFrame stops because boundAnalysis is null.
            if (Arrays.asList(useCases).contains(boundAnalysis)) {
                boundAnalysis = null;
            }
        }

        @Resetter
        public static void reset() {
            boundAnalysis = null;
            analyzer = null;
            executor = null;
            owner = null;
            picture = null;
            frameOpen = false;
            framesSeen.set(0);
        }
    }

    /** The shadow of ImageAnalysis: keeps the analyzer the camera hands its frames to. */
    @Implements(value = ImageAnalysis.class, isInAndroidSdk = false)
    public static class Analysis {
        @Implementation
        public void setAnalyzer(Executor e, ImageAnalysis.Analyzer a) {
            executor = e;
            analyzer = a;
            // Clearing frameOpen lets a new analyzer receive frames even if the previous one left
            // a frame unclosed.
            frameOpen = false;
        }
    }

    /** One camera frame: the picture's luminance as the Y plane of a YUV_420_888 image (chroma neutral). */
    static final class Frame implements ImageProxy, ImageInfo {
        private final FrameImage image;
        private Rect crop;

        private Frame(FrameImage image) {
            this.image = image;
            // The crop starts as the whole even-sized image; setCropRect replaces it only on this
            // frame.
            this.crop = new Rect(0, 0, image.getWidth(), image.getHeight());
        }

        static Frame of(File file) throws Exception {
            BufferedImage img = ImageIO.read(file);
            // & ~1 clears the lowest bit, rounding each side down to even so the half-size chroma
            // planes fit exactly. A 641×481 picture becomes 640×480, dropping the last column and
            // row, with chroma planes of 320×240.
            int w = img.getWidth() & ~1;
            int h = img.getHeight() & ~1;
            byte[] y = new byte[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int rgb = img.getRGB(col, row);
                    // A weighted sum whose weights add to 1000, divided by 1000, keeps the result
                    // in 0..255. White gives 255·1000/1000 = 255; pure red gives 299·255/1000 =
                    // 76.
                    int lum = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                    // Stored row by row with stride w. Values above 127 become negative bytes but
                    // keep their unsigned bits.
                    y[row * w + col] = (byte) lum;
                }
            }
            return new Frame(new FrameImage(w, h, y));
        }

        @Override
        public void close() {
            // Calling close twice counts the frame twice.
            framesSeen.incrementAndGet();
            frameOpen = false;
        }

        @Override
        public Rect getCropRect() {
            return crop;
        }

        @Override
        public void setCropRect(Rect rect) {
            crop = rect;
        }

        @Override
        public int getFormat() {
            return image.getFormat();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }

        @Override
        public ImageProxy.PlaneProxy[] getPlanes() {
            // Each Image.Plane is wrapped as a PlaneProxy that forwards the three calls, so
            // ImageProxy readers see the same strides and buffers.
            Image.Plane[] planes = image.getPlanes();
            ImageProxy.PlaneProxy[] out = new ImageProxy.PlaneProxy[planes.length];
            for (int i = 0; i < planes.length; i++) {
                Image.Plane p = planes[i];
                out[i] = new ImageProxy.PlaneProxy() {
                    @Override
                    public int getRowStride() {
                        return p.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return p.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return p.getBuffer();
                    }
                };
            }
            return out;
        }

        @Override
        public ImageInfo getImageInfo() {
            // The frame is its own ImageInfo, so timestamp, rotation and tags come from this
            // object.
            return this;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public TagBundle getTagBundle() {
            return TagBundle.emptyBundle();
        }

        @Override
        public long getTimestamp() {
            return image.getTimestamp();
        }

        @Override
        public int getRotationDegrees() {
            // Always 0: frames keep the picture's own orientation.
            return 0;
        }

        @Override
        public void populateExifData(ExifData.Builder builder) {
        }
    }

    /** The frame as the android.media.Image the camera's ImageReader would give. */
    static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final byte[][] planes;
        /**
         * Taken from System.nanoTime when Frame.of builds the image; it is monotonic, not
         * wall-clock time.
         */
        private final long timestamp = System.nanoTime();

        FrameImage(int width, int height, byte[] y) {
            this.width = width;
            this.height = height;
            // Each chroma plane is a quarter of the Y size: 640×480 gives 320·240 = 76,800 bytes,
            // every one set to 128.
            byte[] chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            // The V plane is a clone, so the two chroma planes don't share one array.
            this.planes = new byte[][]{y, chroma, chroma.clone()};
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            Image.Plane[] out = new Image.Plane[3];
            for (int i = 0; i < 3; i++) {
                final byte[] data = planes[i];
                // The Y row stride equals the width and the chroma stride is half of it, with
                // pixel stride 1 throughout, matching the plane sizes built in the constructor.
                final int stride = i == 0 ? width : width / 2;
                out[i] = new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return stride;
                    }

                    @Override
                    public int getPixelStride() {
                        return 1;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        // Each call wraps the array afresh, so position changes don't carry
                        // between calls, while writes reach the frame's data.
                        return ByteBuffer.wrap(data);
                    }
                };
            }
            return out;
        }

        @Override
        public void close() {
        }
    }
}
