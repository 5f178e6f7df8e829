package almero.connector.commons.util;

import java.util.function.Supplier;

public final class ClassLoaders {
    private ClassLoaders() {
    }

    /**
     * Runs the supplier with the thread's context class loader set to the library's own (a plug-in's loader,
     * where libraries such as JDBC drivers look for their classes), then restores it.
     */
    public static <T> T fixContextClassLoader(Supplier<T> supplier) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(ClassLoaders.class.getClassLoader());
        try {
            return supplier.get();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
