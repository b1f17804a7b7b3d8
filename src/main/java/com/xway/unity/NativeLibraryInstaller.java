package com.xway.unity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a folder to the native library path of an Android class loader (a BaseDexClassLoader), so
 * that System.loadLibrary finds the libraries placed there. It throws where the loader is not one.
 */
public final class NativeLibraryInstaller {
    private NativeLibraryInstaller() {
    }

    @SuppressWarnings("unchecked")
    public static void install(ClassLoader loader, File folder) throws Exception {
        // Reads private fields of the loader by name. A loader without them makes this throw.
        Object pathList = field(loader.getClass(), "pathList").get(loader);
        Class<?> type = pathList.getClass();
        List<File> dirs = (List<File>) field(type, "nativeLibraryDirectories").get(pathList);
        // Removed first, so a repeated install does not list the folder twice.
        dirs.remove(folder);
        // At index 0, so libraries here take precedence over same-named ones in the other folders.
        dirs.add(0, folder);
        List<File> all = new ArrayList<>(dirs);
        // nativeLibraryPathElements is replaced as a whole, so the system folders must be in the
        // new list too.
        all.addAll((List<File>) field(type, "systemNativeLibraryDirectories").get(pathList));
        Method make = type.getDeclaredMethod("makePathElements", List.class);
        make.setAccessible(true);
        // A static method, hence null as the receiver.
        field(type, "nativeLibraryPathElements").set(pathList, make.invoke(null, all));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches superclasses too, so a subclass of the loader still works.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
