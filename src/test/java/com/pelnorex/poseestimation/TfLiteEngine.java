package com.pelnorex.poseestimation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.mockito.Mockito;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Stands in for TensorFlow Lite's native engine, which cannot run on the JVM (Robolectric shadows of
 * Interpreter and GpuDelegate, used with instrumentedPackages = "org.tensorflow.lite"). A model file
 * is accepted when it carries the TFLite flatbuffer identifier "TFL3" at byte 4. A run reads the
 * float input and copies the tensors the test set in {@link #outputs} into the caller's arrays,
 * refusing arrays of another shape as the engine does.
 */
public final class TfLiteEngine {
    /** The model's output tensors by output index, as the model writes them. */
    static volatile Object[] outputs = new Object[0];
    static volatile RuntimeException failure;
    static volatile float[] lastInput;
    static final AtomicInteger loaded = new AtomicInteger();

    static void reset(Object... tensors) {
        outputs = tensors;
        failure = null;
        lastInput = null;
        loaded.set(0);
    }

    static byte[] model() {
        return new byte[] {0x18, 0, 0, 0, 'T', 'F', 'L', '3'};
    }

    static void copy(Object tensor, Object target) {
        int n = Array.getLength(tensor);
        if (target == null || !target.getClass().isArray() || Array.getLength(target) != n) {
            throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor to a Java object of another shape");
        }
        if (tensor.getClass().getComponentType().isPrimitive()) {
            System.arraycopy(tensor, 0, target, 0, n);
        } else {
            for (int i = 0; i < n; i++) copy(Array.get(tensor, i), Array.get(target, i));
        }
    }

    @Implements(value = Interpreter.class, isInAndroidSdk = false)
    public static class ShadowInterpreter {
        @RealObject private Interpreter real;

        @Implementation
        protected void __constructor__(File model, Interpreter.Options options) throws Exception {
            byte[] head = new byte[8];
            try (FileInputStream in = new FileInputStream(model)) {
                if (in.read(head) != 8 || !new String(head, 4, 4).equals("TFL3")) {
                    throw new IllegalArgumentException("Model provided is not a valid Flatbuffer model");
                }
            }
            loaded.incrementAndGet();
            // The engine behind the real Interpreter's Java code: its native wrapper.
            Field wrapper = Class.forName("org.tensorflow.lite.InterpreterImpl").getDeclaredField("wrapper");
            wrapper.setAccessible(true);
            wrapper.set(real, Mockito.mock(Class.forName("org.tensorflow.lite.NativeInterpreterWrapper"), call -> {
                if (!call.getMethod().getName().equals("run")) return Mockito.RETURNS_DEFAULTS.answer(call);
                run(call.getArgument(0), call.getArgument(1));
                return null;
            }));
        }
    }

    static void run(Object[] inputs, Map<Integer, Object> targets) {
        if (failure != null) throw failure;
        ByteBuffer in = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder());
        in.rewind();
        float[] floats = new float[in.remaining() / 4];
        in.asFloatBuffer().get(floats);
        lastInput = floats;
        for (int i = 0; i < outputs.length; i++) copy(outputs[i], targets.get(i));
    }

    @Implements(value = GpuDelegate.class, isInAndroidSdk = false)
    public static class ShadowGpuDelegate {
        @Implementation
        protected void __constructor__() {}

        @Implementation
        protected void close() {}
    }
}
