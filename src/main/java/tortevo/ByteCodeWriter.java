/*
 * An ASM ClassWriter whose frame computation finds the common superclass of two types by loading
 * both classes and comparing them with reflection. Names on the instrument list (package prefixes
 * or exact classes) are defined by a private CCLoader from class-file resources and cached there.
 * Other names are delegated to the loader given to the constructor, and Class.forName is tried
 * after any failure. If either type still cannot be loaded, java/lang/Object is the answer.
 */
package tortevo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ByteCodeWriter extends ClassWriter {

    /**
     * The loader of the class being transformed, which becomes the parent of CCLoader so that
     * names outside the instrument list are delegated to it.
     */
    ClassLoader classLoader;
    boolean isPackage;
    CCLoader instrumentLoader;

    public ByteCodeWriter(ClassReader cr, ClassLoader loader, HashSet<String> pkgNames, boolean isPkg, int flag) {
        super(cr, flag);
        classLoader = loader;
        isPackage = isPkg;
        instrumentLoader = new CCLoader(classLoader, pkgNames, isPackage);
    }

    @Override
    protected String getCommonSuperClass(String class1, String class2) {

        // c and d stay null when neither loader yields the class, and the null check below then
        // turns the pair into java/lang/Object.
        Class<?> c = null, d = null;
        String classN1 = class1.replace('/', '.');
        String classN2 = class2.replace('/', '.');

        try {
            c = instrumentLoader.loadClass(classN1);
        } catch (Exception|Error e) {
            //not an instrument class
            System.err.println("Exception or Error :  " + e.getMessage());
            System.err.println("Retrying");

            //Now try loading the class with app CL
            try {
                // One-argument Class.forName uses the loader that defined ByteCodeWriter, which
                // gives a second lookup path when the CCLoader chain fails.
                c = Class.forName(classN1);
                if (c != null) {
                    System.err.println("Succeeded in loading : " + c.getName());
                }
            } catch (Exception|Error ex) {
                System.err.println(ex.getMessage());
            }
        }

        try {
            d = instrumentLoader.loadClass(classN2);
        } catch (Exception|Error e) {
            System.err.println("Exception or Error :  " + e.getMessage());
            System.err.println("Retrying");
            try {
                d = Class.forName(classN2);
                if (d != null) {
                    System.err.println("Succeeded in loading : " + d.getName());
                }
            } catch (Exception|Error ex) {
                System.err.println(ex.getMessage());
            }
        }

        // A type that neither loader could give is merged as java/lang/Object.
        if (c == null || d == null) {
            return "java/lang/Object";
        }
        // If class1 is a supertype of class2, class1 is the common type and is returned in its
        // original slash form.
        if (c.isAssignableFrom(d)) {
            return class1;
        }
        if (d.isAssignableFrom(c)) {
            return class2;
        }
        // When either side is an interface and neither is assignable from the other, Object is
        // used as the merge type.
        if (c.isInterface() || d.isInterface()) {
            return "java/lang/Object";
        } else {
            // For java/util/ArrayList and java/util/LinkedList, c climbs from ArrayList to
            // AbstractList, which LinkedList extends, so java/util/AbstractList is returned.
            do {
                c = c.getSuperclass();
            } while (!c.isAssignableFrom(d));
            return c.getName().replace('.', '/');
        }
    }

    class CCLoader extends ClassLoader {

        /**
         * Maps each dotted name to the class this loader defined for it, so each name is defined
         * at most once; a second defineClass for the same name would raise a LinkageError.
         */
        HashMap<String, Class> classCache;
        HashSet<String> packageNames = new HashSet<>();
        HashSet<String> classNames = new HashSet<>();
        boolean isPackage;

        /**
         * Only one of the two name sets is filled, chosen by isPkg; the other stays empty.
         */
        public CCLoader(ClassLoader parent, HashSet<String> instrumentList, boolean isPkg) {
            super(parent);
            isPackage = isPkg;
            if (isPackage) {
                for (String pack : instrumentList) {
                    // Slashes become dots so entries compare with the dotted names loadClass
                    // receives.
                    packageNames.add(pack.replace('/', '.'));
                }
            } else {
                for (String clazz : instrumentList) {
                    classNames.add(clazz.replace('/', '.'));
                }
            }
            classCache = new HashMap<>();
        }

        private Class getClass(String name) throws ClassNotFoundException {

            // For example, a.b.C becomes the resource path a/b/C.class.
            String file = name.replace('.', '/') + ".class";
            byte[] bytes = null;
            Class c = null;
            if (classCache.containsKey(name)) {
                return classCache.get(name);
            } else {
                try {
                    bytes = loadClassFileData(file);
                    c = defineClass(name, bytes, 0, bytes.length);
                    resolveClass(c);
                    classCache.put(name, c);
                    return c;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The null travels back through loadClass, and getCommonSuperClass then falls
                    // back to java/lang/Object.
                    return null;
                }
            }
        }

        @Override
        public Class loadClass(String name) throws ClassNotFoundException {
            boolean available = false;
            // In package mode any name starting with an entry counts, so the entry a.b covers
            // a.b.C and a.b.d.E.
            if (isPackage) {
                for (String pack : packageNames) {
                    if (name.startsWith(pack)) {
                        available = true;
                        break;
                    }
                }
            } else {
                if (classNames.contains(name)) {
                    available = true;
                }
            }

            if (available) {
                return (getClass(name));
            } else {
                // Names not on the list go through the standard parent-first delegation.
                return (super.loadClass(name));
            }
        }

        private byte[] loadClassFileData(String name) throws IOException {
            // The no-arg getClass() here is Object.getClass(), not the private getClass(String).
            // Bytes are read to the end of the stream, as a resource of the loader that defined
            // CCLoader.
            try (InputStream stream = getClass().getClassLoader().getResourceAsStream(name)) {
                return stream.readAllBytes();
            }
        }
    }

}
