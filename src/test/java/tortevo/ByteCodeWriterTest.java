/*
 * Checks getCommonSuperClass on a ByteCodeWriter built over demo.Main with COMPUTE_FRAMES, both
 * for platform types and for demo classes covered either by a package entry or by a single class
 * entry.
 */
package tortevo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

class ByteCodeWriterTest {

    /**
     * listed is written in slash form, and isPackage says whether it names a package or one class,
     * as the two calls of the second test show.
     */
    static ByteCodeWriter writer(String listed, boolean isPackage) throws IOException {
        return new ByteCodeWriter(new ClassReader("demo.Main"), ByteCodeWriterTest.class.getClassLoader(),
                new HashSet<>(Set.of(listed)), isPackage, ClassWriter.COMPUTE_FRAMES);
    }

    @Test
    void commonSuperClassIsTheNearestSharedSupertype() throws IOException {
        ByteCodeWriter writer = writer("demo", true);
        assertEquals("java/lang/Number", writer.getCommonSuperClass("java/lang/Number", "java/lang/Integer"));
        assertEquals("java/lang/Number", writer.getCommonSuperClass("java/lang/Long", "java/lang/Number"));
        assertEquals("java/lang/Number", writer.getCommonSuperClass("java/lang/Integer", "java/lang/Long"));
        // An interface paired with a class, or a class that cannot be found, falls back to
        // java/lang/Object rather than failing.
        assertEquals("java/lang/Object", writer.getCommonSuperClass("java/lang/Runnable", "java/lang/Integer"));
        assertEquals("java/lang/Object", writer.getCommonSuperClass("demo/Absent", "java/lang/Integer"));
    }

    @Test
    void listedClassesAreReadFromTheirClassFiles() throws IOException {
        assertEquals("java/lang/Object", writer("demo", true).getCommonSuperClass("demo/Main", "demo/Main$Part"));
        assertEquals("java/lang/Object", writer("demo/Main", false).getCommonSuperClass("demo/Main$Part", "demo/Main"));
    }
}
