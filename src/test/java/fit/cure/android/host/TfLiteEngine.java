package fit.cure.android.host;

import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.gpu.GpuDelegateFactory;

/**
 * Stands in for TensorFlow Lite's native engine, which cannot run on the JVM (Robolectric shadows of
 * the interpreter's native wrapper and of GpuDelegate; the SDK's own Interpreter runs around them).
 * A model file is accepted when it carries the TFLite flatbuffer identifier "TFL3" at byte 4. A run
 * reads the float input and answers each output array the caller hands in: the tensor a test set in
 * {@link #outputs}, zeros otherwise, refusing arrays of another shape as the engine does.
 */
public final class TfLiteEngine {
    /** The model's output tensors by output index, as the model writes them. */
    public static volatile Object[] outputs = new Object[0];
    public static volatile RuntimeException failure;
    public static volatile float[] lastInput;
    public static final AtomicInteger loaded = new AtomicInteger();
    /** Interpreters made and not yet closed. */
    public static final AtomicInteger open = new AtomicInteger();

    public static void reset(Object... tensors) {
        outputs = tensors;
        failure = null;
        lastInput = null;
        loaded.set(0);
        open.set(0);
    }

    public static byte[] model() {
        return new byte[] {0x18, 0, 0, 0, 'T', 'F', 'L', '3'};
    }

    /** Copies tensor into target; a null tensor copies zeros. */
    static void copy(Object tensor, Object target) {
        int n = Array.getLength(target);
        if (tensor != null && Array.getLength(tensor) != n) {
            throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor to a Java object of another shape");
        }
        Class<?> type = target.getClass().getComponentType();
        if (type.isPrimitive()) {
            System.arraycopy(tensor == null ? Array.newInstance(type, n) : tensor, 0, target, 0, n);
        } else {
            for (int i = 0; i < n; i++) copy(tensor == null ? null : Array.get(tensor, i), Array.get(target, i));
        }
    }

    @Implements(className = "org.tensorflow.lite.NativeInterpreterWrapper", isInAndroidSdk = false)
    public static class ShadowNativeInterpreterWrapper {
        @Implementation
        protected void __constructor__(String model, @ClassName("org.tensorflow.lite.InterpreterImpl$Options") Object options) throws Exception {
            byte[] head = new byte[8];
            try (FileInputStream in = new FileInputStream(model)) {
                if (in.read(head) != 8 || !new String(head, 4, 4).equals("TFL3")) {
                    throw new IllegalArgumentException("Model provided is not a valid Flatbuffer model");
                }
            }
            loaded.incrementAndGet();
            open.incrementAndGet();
        }

        @Implementation
        protected void run(Object[] inputs, Map<Integer, Object> targets) {
            if (failure != null) throw failure;
            ByteBuffer in = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder());
            in.rewind();
            float[] floats = new float[in.remaining() / 4];
            in.asFloatBuffer().get(floats);
            lastInput = floats;
            for (Map.Entry<Integer, Object> target : targets.entrySet()) {
                copy(target.getKey() < outputs.length ? outputs[target.getKey()] : null, target.getValue());
            }
        }

        @Implementation
        protected String[] getSignatureKeys() {
            return new String[0];
        }

        @Implementation
        protected void close() {
            open.decrementAndGet();
        }
    }

    @Implements(value = GpuDelegate.class, isInAndroidSdk = false)
    public static class ShadowGpuDelegate {
        @Implementation
        protected void __constructor__(GpuDelegateFactory.Options options) {}
    }
}
