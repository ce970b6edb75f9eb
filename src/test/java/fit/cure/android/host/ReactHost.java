/*
 * Gives native modules a React Native bridge without JavaScript or C++. The constructor hands the
 * context a proxied CatalystInstance that answers queue, JS module and native module lookups from
 * this object's own state. start reads the application's package list, and add builds each
 * package's modules and view managers into the name-keyed maps, so lookups find only what has been
 * added so far. Calls that native code makes into JS modules land in jsCalls, which events
 * filters.
 */
package fit.cure.android.host;

import android.app.Application;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * The host side that React Native's native half and the JavaScript app would give: a bridge whose
 * queues run work at once, whose JS modules record what the native modules send, and the packages
 * of the app's ReactNativeHost creating their modules and view managers as at start-up.
 */
public final class ReactHost {
    /** One call that native code made into JavaScript: the JS module's method and its arguments. */
    public static final class JsCall {
        public final String method;
        public final Object[] args;

        JsCall(String method, Object[] args) {
            this.method = method;
            // A proxy passes null arguments for a method with none; the empty array lets events
            // index args without a null check.
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final ReactApplicationContext context;
    public final List<JsCall> jsCalls = new ArrayList<>();
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();

    public ReactHost(Application application) {
        context = new ReactApplicationContext(application);
        // Any CatalystInstance method not matched below falls to default and returns null, or
        // false or zero for a primitive return type through proxy.
        context.initializeWithInstance(proxy(CatalystInstance.class, (method, args) -> {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    return queues();
                case "getJSModule":
                    return jsModule((Class<?>) args[0]);
                case "getNativeModule":
                    for (NativeModule module : modules.values()) {
                        // && binds before ||, so a module matches when the argument is a Class it
                        // is an instance of, or when its name equals the argument; the first match
                        // in insertion order wins and no match gives null.
                        if (args[0] instanceof Class && ((Class<?>) args[0]).isInstance(module)
                                || module.getName().equals(args[0])) {
                            return module;
                        }
                    }
                    return null;
                case "getNativeModules":
                    return new ArrayList<>(modules.values());
                default:
                    return null;
            }
        }));
    }

    /** Builds every module and view manager of the application's ReactNativeHost packages. */
    public ReactHost start() throws Exception {
        ReactNativeHost host = ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
        // setAccessible lets this class call getPackages, and invoke dispatches to the
        // application's override of it.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object item : (List<?>) getPackages.invoke(host)) {
            add((ReactPackage) item);
        }
        return this;
    }

    /** Adds one package's modules and view managers, the way React Native builds them. */
    public ReactHost add(ReactPackage reactPackage) {
        if (reactPackage instanceof BaseReactPackage) {
            BaseReactPackage lazy = (BaseReactPackage) reactPackage;
            for (ReactModuleInfo info : lazy.getReactModuleInfoProvider().getReactModuleInfos().values()) {
                // C++ modules have nothing to build here, so they are skipped; a null from
                // getModule is dropped by put.
                if (!info.isCxxModule()) {
                    put(lazy.getModule(info.name(), context));
                }
            }
        } else {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                put(module);
            }
        }
        for (ViewManager manager : reactPackage.createViewManagers(context)) {
            // Map.put returns the previous holder of the name, so a second manager with that name
            // throws after it has replaced the first.
            if (viewManagers.put(manager.getName(), manager) != null) {
                throw new IllegalStateException("Two view managers named " + manager.getName());
            }
        }
        return this;
    }

    private void put(NativeModule module) {
        if (module == null) {
            return;
        }
        // The module is in the map before initialize runs, so initialize can find itself and every
        // earlier module through getNativeModule, but not modules added later.
        if (modules.put(module.getName(), module) != null) {
            throw new IllegalStateException("Two native modules named " + module.getName());
        }
        module.initialize();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Unchecked: a missing name gives null, and asking for the wrong T fails with
        // ClassCastException at the caller's assignment.
        return (T) modules.get(name);
    }

    /** The events sent through RCTDeviceEventEmitter.emit with this name, in order. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        for (JsCall call : jsCalls) {
            // Any JS module's emit is matched, with args[0] as the event name: emit("progress",
            // data) adds data, and an emit with only a name adds null.
            if (call.method.equals("emit") && name.equals(call.args[0])) {
                found.add(call.args.length > 1 ? call.args[1] : null);
            }
        }
        return found;
    }

    /** A promise as JavaScript holds it: what it resolved with or the code it was rejected with. */
    public static final class JsPromise {
        public boolean settled;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public final PromiseImpl promise = new PromiseImpl(args -> {
            settled = true;
            value = args.length > 0 ? args[0] : null;
        }, args -> {
            settled = true;
            // Both callbacks set settled, so a later settlement overwrites an earlier one; a
            // rejection's first argument is read as a ReadableMap whose code and message entries
            // fill the error fields.
            Map<?, ?> error = (Map<?, ?>) ((com.facebook.react.bridge.ReadableMap) args[0]).toHashMap();
            errorCode = (String) error.get("code");
            errorMessage = (String) error.get("message");
        });
    }

    private Object jsModule(Class<?> type) {
        return proxy(type, (method, args) -> {
            // Every call on any JS module interface is recorded and returns null, so nothing
            // reaches JavaScript.
            jsCalls.add(new JsCall(method.getName(), args));
            return null;
        });
    }

    private ReactQueueConfiguration queues() {
        MessageQueueThread thread = proxy(MessageQueueThread.class, (method, args) -> {
            switch (method.getName()) {
                // Work runs at once on the calling thread: runOnQueue runs the Runnable before
                // returning, and callOnQueue returns a FutureTask already done, with any exception
                // from the callable kept for get.
                case "runOnQueue":
                    ((Runnable) args[0]).run();
                    return true;
                case "callOnQueue":
                    FutureTask<Object> task = new FutureTask<>((java.util.concurrent.Callable<Object>) args[0]);
                    task.run();
                    return task;
                case "isOnThread":
                case "isIdle":
                    return true;
                default:
                    return null;
            }
        });
        // Every getter ending in Thread returns this one queue, so UI, native and JS work all run
        // inline.
        return proxy(ReactQueueConfiguration.class, (method, args) -> method.getName().endsWith("Thread") ? thread : null);
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "hashCode": return System.identityHashCode(self);
                    case "equals": return self == args[0];
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            Object result = handler.handle(method, args);
            // A proxy returning null for a primitive type throws NullPointerException, so an
            // unhandled method returning boolean gets false, long 0L, double 0d, float 0f and void
            // null.
            if (result == null && method.getReturnType().isPrimitive()) {
                Class<?> r = method.getReturnType();
                return r == boolean.class ? false : r == void.class ? null : r == long.class ? 0L
                        : r == double.class ? 0d : r == float.class ? 0f : 0;
            }
            return result;
        });
    }
}
