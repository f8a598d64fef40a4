package com.dalrodex.utils;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small dependency injector: one per application, one shared instance per class. Interfaces
 * and abstract types are bound to classes in the resource modi.properties
 * ({@code interface=class}); a concrete class stands for itself. A class is built through its
 * {@link Inject} constructor, else its no-argument one.
 */
public class MoDi {

    private static final String BINDINGS_RESOURCE = "/modi.properties";
    private static final Map<Context, MoDi> sInjectors = new HashMap<Context, MoDi>();

    private final Application mApplication;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<Class<?>, Object> mInstances = new HashMap<Class<?>, Object>();
    private final Map<String, String> mBindings = new HashMap<String, String>();
    private final Set<Class<?>> mUnderConstruction = new HashSet<Class<?>>();

    private MoDi(Application application) {
        mApplication = application;
        loadBindings();
    }

    public static MoDi getInjector(Context context) {
        Context app = context.getApplicationContext();
        synchronized (sInjectors) {
            MoDi injector = sInjectors.get(app);
            if (injector == null) {
                injector = new MoDi((Application) app);
                sInjectors.put(app, injector);
            }
            return injector;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getInstance(Class<T> type) {
        if (type == Context.class || type == Application.class) {
            return (T) mApplication;
        }
        if (type == Executor.class || type == ExecutorService.class) {
            return (T) mExecutor;
        }
        Class<?> implementation = resolve(type);
        Object instance = mInstances.get(implementation);
        if (instance == null) {
            instance = create(implementation);
            mInstances.put(implementation, instance);
        }
        return (T) instance;
    }

    private Class<?> resolve(Class<?> type) {
        String bound = mBindings.get(type.getName());
        if (bound != null) {
            try {
                return Class.forName(bound, true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("MoDi: bound class not found: " + bound, e);
            }
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalStateException("MoDi: no binding for " + type.getName());
        }
        return type;
    }

    private Object create(Class<?> type) {
        if (!mUnderConstruction.add(type)) {
            throw new IllegalStateException("MoDi: circular dependency on " + type.getName());
        }
        try {
            Constructor<?> constructor = findConstructor(type);
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                arguments[i] = getInstance(parameterTypes[i]);
            }
            constructor.setAccessible(true);
            if (Ln.isVerboseEnabled()) {
                Ln.v("MoDi: creating %s", type.getName());
            }
            return constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("MoDi: cannot create " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MoDi: cannot create " + type.getName(), e);
        } finally {
            mUnderConstruction.remove(type);
        }
    }

    private static Constructor<?> findConstructor(Class<?> type) throws NoSuchMethodException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                return constructor;
            }
        }
        return type.getDeclaredConstructor();
    }

    private void loadBindings() {
        InputStream is = MoDi.class.getResourceAsStream(BINDINGS_RESOURCE);
        if (is == null) {
            Ln.w("MoDi: %s not found, no bindings", BINDINGS_RESOURCE);
            return;
        }
        try {
            Properties properties = new Properties();
            properties.load(is);
            for (String name : properties.stringPropertyNames()) {
                mBindings.put(name, properties.getProperty(name).trim());
            }
        } catch (IOException e) {
            Ln.e(e, "MoDi: cannot read %s", BINDINGS_RESOURCE);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Ln.d(e);
            }
        }
    }
}
