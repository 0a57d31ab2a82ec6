/*
 * Java agent that reads a config file of packages, classes and methods and rewrites the matching
 * classes as they load. Each selected method then first calls a static method on
 * tortevo.ControlInjector_InMemory, and a method named main also calls jiveBciFinish before it
 * returns. premain parses the ';'-separated arguments and the config into static sets and
 * settings, then registers one ClassFileTransformer that reads them. For each matching class the
 * transformer picks an instrumentation level, invokes jiveBciSetup reflectively, and pipes the
 * bytes through ClassReader, ModifiedClassVisitor and a ByteCodeWriter. Each rewritten class is
 * also written under bci_cfi/.
 */
package tortevo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ControlInjectorAgent implements Opcodes {

    /**
     * Dotted form for Class.forName; the slashed form below is the owner of the inserted
     * INVOKESTATIC instructions, so both must name the same class.
     */
    private static String FQinjectorClass = "tortevo.ControlInjector_InMemory";
    private static String FQinjectorClassSl = "tortevo/ControlInjector_InMemory";
    private static String FQClassName,  FQClassNameSl;
    /**
     * Default trace path, relative to the working directory, replaced by the second agent argument
     * when that argument is non-empty.
     */
    private static String ExecutionTraceFilePath = "../JIVE_Execution_Trace1.csv";
    /**
     * Entries are kept in slash form because dots are replaced during parsing, which lets them
     * match the internal names passed to transform.
     */
    private static HashSet<String> packagesToInstrument = new HashSet<String>();
    private static HashSet<String> ClassesToInstrument = new HashSet<String>();
    private static HashSet<String> methodsToInstrument = new HashSet<String>();
    /**
     * Holds the owning class of each method entry, while methodsToInstrument holds the full
     * owner/method strings.
     */
    private static HashSet<String> classes_methodsToInstrument = new HashSet<String>();
    private static boolean debug = false;
    /**
     * write_count and debug_string are passed unchanged to jiveBciSetup, and sysEnd decides
     * whether main gets a jiveBciFinish call.
     */
    private static int write_count = 10;
    private static String debug_string = "false";
    private static boolean sysEnd = true;

    private static final Logger LOGGER = Logger.getLogger("CONTROL_LOGGER");

    public static void premain(final String agentArgs, Instrumentation inst) {
        try {
            JiveControlLogger.setup();

            // debug is still its initial value here, because the arguments that may set it are
            // parsed further down.
            if (debug) {
                LOGGER.info("Control Agent Args : " + agentArgs);
            }
            if (agentArgs != null) {
                // Argument order is config path, trace path, debug flag, write count and sysEnd,
                // as in cfg.txt;trace.csv;true;20;false.
                String args[] = agentArgs.split(";");
                for (int i = 0; i < args.length; i++) {
                    args[i] = args[i].trim();
                }

                if (debug) {
                    LOGGER.info("args length = " + args.length);
                    if (args.length > 0) {
                        int i = 0;
                        for (String arg : args) {
                            LOGGER.info("arg " + i + " :" + arg);
                            i++;
                        }
                    } else {
                        LOGGER.warning("Using default execution trace file : " + ExecutionTraceFilePath);
                    }
                }

                // The config path is required; if it is missing or empty the JVM exits before any
                // transformer is registered.
                if (args.length >= 1 && args[0].length() > 0) {
                    List<String> lines = Collections.emptyList();
                    try {
                        //Read each package, class or method entry and store it in the matching set
                        lines = Files.readAllLines(Paths.get(args[0]));
                        for (String line : lines) {
                            // A line such as method : a.b.C.run gives a/b/C/run with owner a/b/C.
                            // A blank line splits into one part and only draws the warning.
                            String[] instrument = line.split(":");
                            for (int i=0; i<instrument.length; i++){
                                instrument[i] = instrument[i].trim();
                            }
                            if (instrument.length == 2) {
                                String toInstrument = instrument[1].replaceAll("[.]", "/");
                                if (instrument[0].equalsIgnoreCase("package")) {
                                    packagesToInstrument.add(toInstrument);
                                } else if (instrument[0].equalsIgnoreCase("class")) {
                                    ClassesToInstrument.add(toInstrument);
                                } else if (instrument[0].equalsIgnoreCase("method")) {
                                    // A method entry with neither dot nor slash gives -1 here, and
                                    // substring then throws StringIndexOutOfBoundsException. That
                                    // exception skips the IOException handler and lands in the
                                    // outer catch, so the transformer is never added.
                                    int i = toInstrument.lastIndexOf("/");
                                    String clazz = toInstrument.substring(0, i);
                                    classes_methodsToInstrument.add(clazz);
                                    methodsToInstrument.add(toInstrument);
                                } else {
                                    LOGGER.warning("Incorrect format found for instrumentation config - " + line);
                                }
                            } else {
                                LOGGER.warning("Incorrect format found for instrumentation config - " + line);
                            }
                        }
                    } catch (IOException e) {
                        System.err.println("Exception in getting package names : " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    System.err.println("Provide the package or class name(s) to instrument");
                    System.exit(0);
                }
                if (args.length >= 2 && args[1].length() > 0) {
                    ExecutionTraceFilePath = args[1];
                }
                if (args.length >= 3) {
                    if (args[2].length() > 0) {
                        // parseBoolean yields true only for "true" in any case; any other text
                        // gives false.
                        debug = Boolean.parseBoolean(args[2]);
                    }
                    debug_string = args[2];
                }
                if (args.length >= 4 && args[3].length() > 0) {
                    // A non-numeric count throws NumberFormatException into the outer catch, so no
                    // transformer is registered.
                    write_count = Integer.parseInt(args[3]);
                }
                // Only exactly five parts set sysEnd; with six or more it keeps its default of
                // true.
                if (args.length == 5 && args[4].length() > 0) {
                    sysEnd = Boolean.parseBoolean(args[4]);
                }
            } else {
                System.err.println("Provide the package or class name(s) and other required arguments to instrument");
                System.exit(0);
            }

            inst.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader cl, String className,
                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                        byte[] classfileBuffer) throws IllegalClassFormatException {
                    try {

                        Class<?> injectorClass = null;
                        // A null name gets its bytes back untouched, which leaves the class
                        // unchanged.
                        if (className == null) {
                            return classfileBuffer;
                        }

                        // These statics are overwritten on every transform call.
                        FQClassNameSl = className;
                        FQClassName = FQClassNameSl.replace("/", ".");

                        if (debug) {
                            LOGGER.info("Got class - " + className);
                            if (cl != null) {
                                LOGGER.info("\tLoaded by - " + cl.toString());
                            }
                        }

                        boolean instrument = false;
                        String pkgToInstrument = null,classToInstrument =null;
                        String instrumentationLevel = "package";
                       
                        // Matching checks method entries first, then class entries, then package
                        // prefixes. instrumentationLevel is local, so classes transformed at the
                        // same time on other threads keep their own level.
                        if (!classes_methodsToInstrument.isEmpty() && (classes_methodsToInstrument.contains(className))) {
                            instrument = true;
                            classToInstrument = className;
                            instrumentationLevel = "method";
                        } else if (!ClassesToInstrument.isEmpty() && (ClassesToInstrument.contains(className))) {
                            instrument = true;
                            classToInstrument = className;
                            instrumentationLevel = "class";
                        } else if (!packagesToInstrument.isEmpty()) {
                            // The first matching prefix in the set's iteration order is kept, and
                            // it only shows up in the debug output.
                            for (String pack : packagesToInstrument) {
                                if (className.startsWith(pack)) {
                                    instrument = true;
                                    pkgToInstrument = pack;
                                    instrumentationLevel = "package";
                                    break;
                                }
                            }
                        }
                        if (!instrument) {
                            return classfileBuffer;
                        } else {
                            if (debug) {
                            if (pkgToInstrument != null) {
                                LOGGER.info("Got matched with package :" + pkgToInstrument);
                                System.out.println("Instrumentation level : " + instrumentationLevel + "   Got class - " + className + " matched with package :" + pkgToInstrument);
                            }
                            else {
                                LOGGER.info("Got matched with class :" + classToInstrument);
                                System.out.println("Instrumentation level : " + instrumentationLevel + "   Got class - " + className + " matched with classEntry :" + classToInstrument);
                            }
                            }
                        }

                        //Instrument the control trace only for input packages
                        try {
                            // Setup is invoked on every instrumented class that is transformed,
                            // not just once. If the injector class or its method is missing, the
                            // error is logged and the class is still rewritten.
                            injectorClass = Class.forName(FQinjectorClass);
                            if (debug) {
                                LOGGER.info("Injector class loaded");
                            }
                            
                            if (ExecutionTraceFilePath.length() > 0) {
                                Method method = injectorClass.getMethod("jiveBciSetup",
                                        String.class, String.class, Integer.class);
                                if (debug) {
                                    LOGGER.info("Invoking JiveBCISetup for initializing trace file");
                                }
                                method.invoke(null, ExecutionTraceFilePath, debug_string, write_count);
                            }
                        } catch (Exception e) {
                            LOGGER.info("Error in loading Injector class required for instrumentation : " + e.getMessage());
                            e.printStackTrace();
                        }

                        ClassReader reader = new ClassReader(classfileBuffer);
                        ModifiedClassVisitor mcvisitor = null;
                        ClassWriter writer = null;

                        // The == tests compare against the same string literals assigned above,
                        // and literals are interned, so identity matches. Each level passes its
                        // own set to both the writer and the visitor.
                        if (instrumentationLevel == "package") {
                            writer = new ByteCodeWriter(reader, cl, packagesToInstrument, true, ClassWriter.COMPUTE_FRAMES);
                            mcvisitor = new ModifiedClassVisitor(Opcodes.ASM9, className, writer, packagesToInstrument, methodsToInstrument, instrumentationLevel);
                        } else if (instrumentationLevel == "class") {
                            writer = new ByteCodeWriter(reader, cl, ClassesToInstrument, false, ClassWriter.COMPUTE_FRAMES);
                            mcvisitor = new ModifiedClassVisitor(Opcodes.ASM9, className, writer, ClassesToInstrument, methodsToInstrument, instrumentationLevel);
                        } else if (instrumentationLevel == "method") {
                            writer = new ByteCodeWriter(reader, cl, classes_methodsToInstrument, false, ClassWriter.COMPUTE_FRAMES);
                            mcvisitor = new ModifiedClassVisitor(Opcodes.ASM9, className, writer, classes_methodsToInstrument, methodsToInstrument, instrumentationLevel);
                        }
                        // Flags 0 means nothing is skipped, so the source file and line-number
                        // tables reach the visitors.
                        reader.accept(mcvisitor, 0);

                        byte[] newClass = writer.toByteArray();

                        File newClassFile = null;
                        try {
                            // The slash-form name creates package folders, for example
                            // bci_cfi/a/b/C.class, relative to the working directory.
                            newClassFile = new File("bci_cfi/" + className + ".class");
                            newClassFile.delete();
                            newClassFile.getParentFile().mkdirs();

                        } catch (Exception e) {
                            System.out.println("Unable to create file : " + e.getMessage());
                        }
                        // A failed write is only logged; the bytes returned to the JVM do not
                        // depend on it.
                        try (FileOutputStream fos = new FileOutputStream(newClassFile)) {
                            fos.write(newClass);
                        } catch (IOException ioe) {
                            System.out.println("Error in fos :" + ioe.getMessage());
                            ioe.printStackTrace();
                        }
                        // These bytes replace the class definition that the JVM loads.
                        return writer.toByteArray();
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();

                        // When a transformer throws, the JVM loads the class as if this
                        // transformer had made no change.
                        throw e;
                    }
                }
            });

        } catch (Exception ex) {
            // Any failure during setup is logged and premain returns normally, so the application
            // runs with whatever was registered before the failure.
            System.out.println(ex.getMessage());
            ex.printStackTrace();

        }
    }

    //----------------------------------------------------------------------
    /**
     * ModifiedClassVisitor class visits the class, records the src file name
     * and wraps the method visitors of the methods to instrument
     */
    public static class ModifiedClassVisitor extends ClassVisitor {

        private int api;
        boolean visitedStaticBlock = false;
        boolean isInterface = false;
        boolean isAbstract = false;
        String sourceFile = null, className;
        HashSet<String> packagesToInstrument,  classesToInstrument, methodsToInstrument;
        String instrumentationLevel;
        String superClassName = null;

        /**
         * instrumentList goes into the package field or the class field according to the level;
         * the other field stays null.
         */
        public ModifiedClassVisitor(int api, String className, ClassWriter cw,
                HashSet<String> instrumentList, 
                HashSet<String> instrumentMethods, 
                String insLevel) {
            super(api, cw);
            this.api = api;
            this.className = className;
            instrumentationLevel = insLevel;
            if (instrumentationLevel.equalsIgnoreCase("package")) {
                packagesToInstrument = instrumentList;
            } else {
                classesToInstrument = instrumentList;
            } 
            methodsToInstrument = instrumentMethods;
        }

        @Override
        public void visit(int version, int access, String name,
                String signature, String superName, String[] interfaces) {
            // visit comes before any visitMethod, so the superclass is recorded in time to be
            // handed to each ModifiedMethodVisitor.
            superClassName = superName;
            if (debug) {
                LOGGER.info("Super Classname : " + superName + " \n Interfaces :" + interfaces.length);
                for (int i = 0; i < interfaces.length; i++) {
                    LOGGER.info("     " + interfaces[i]);
                }
            }

            // 3840 is 0x0F00, which keeps ACC_INTERFACE and ACC_ABSTRACT among other bits.
            // Interfaces also carry ACC_ABSTRACT, so an ordinary interface gives both.
            int bitmask = 3840;
            int abstract_interface_specifier = access & bitmask;
            switch (abstract_interface_specifier) {
                case ACC_INTERFACE:
                    isInterface = true;
                    break;
                case ACC_ABSTRACT:
                    isAbstract = true;
                    break;
                case ACC_INTERFACE | ACC_ABSTRACT:
                    isAbstract = true;
                    isInterface = true;
                    break;
                default:
                    break;
            }
            if (isInterface) {
                super.visit(version, access, name, signature, superName,
                        interfaces);
                return;
            }
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc,
                String signature, String[] exceptions) {
            if (debug) {
                LOGGER.info("Modifying method - access =" + access + "   name =" + name + "  desc=" + desc + "  sign=" + signature + "   exceptions =");
            }
            // The writer's visitor is obtained first and the wrapper is placed in front of it, so
            // inserted instructions flow into the writer.
            MethodVisitor mv = super.visitMethod(access, name, desc, signature,
                    exceptions);

            if (("<clinit>".equals(name)) && (!visitedStaticBlock)) {
                visitedStaticBlock = true;
            }

            int bitmask = 3840;
            ModifiedMethodVisitor mmw = null;
            
            int abstract_specifier = access & bitmask;
            // Only a masked value of exactly ACC_ABSTRACT returns early, since such methods have
            // no code. Native methods pass this check, but ClassReader calls visitCode only for
            // methods with a Code attribute, so nothing is inserted for them.
            if (abstract_specifier == ACC_ABSTRACT) {
                return mv;
            } else {
                if (debug) {
                    LOGGER.info("Calling method modifier for method - " + className + ":" + name);
                }
                if (instrumentationLevel.equalsIgnoreCase("package")) {
                    mmw = new ModifiedMethodVisitor(api, className, superClassName, access, name, desc, mv, sourceFile, packagesToInstrument, true);
                } else if (instrumentationLevel.equalsIgnoreCase("class")) {
                    mmw = new ModifiedMethodVisitor(api, className, superClassName, access, name, desc, mv, sourceFile, classesToInstrument, false);
                } else {
                    // For example a/b/C plus run gives a/b/C/run; the descriptor is not part of
                    // the key, so every overload of run matches.
                    String method = className + "/" +name;
                    if (methodsToInstrument.contains(method)){
                        // At method level classesToInstrument holds the owning classes of the
                        // method entries.
                        mmw = new ModifiedMethodVisitor(api, className, superClassName, access, name, desc, mv, sourceFile, classesToInstrument, false);
                    }
                    else
                        return mv;
                }
            }
            return mmw;
        }

        @Override
        public void visitSource(String source, String debugInfo) {
            if (debug) {
                LOGGER.info("Visiting Source: " + source + "  debug = " + debugInfo);
            }
            // ClassReader reports the source before any method, so sourceFile is set by the time
            // methods are wrapped, or stays null if the class has no SourceFile attribute.
            sourceFile = source;
            super.visitSource(source, debugInfo);
        }

        //Once the visit completes
        @Override
        public void visitEnd() {
            super.visitEnd();
            if (debug) {
                LOGGER.info("\n\nVisit completed !!! \n\n\n");
            }
        }
    }

    /* ModifiedMethodVisitor inserts a call to getCurrentMethodName at the start
	 * of each visited method and a call to jiveBciFinish before main returns
     */
    public static class ModifiedMethodVisitor extends MethodVisitor {

        int lineno;
        String sourceFile, methodDesc, className, methodName, superClassName;
        boolean isStaticMethod = false;
        boolean enteredMain = false;
        boolean isObjectInitialised = false;
        HashSet<String> packagesToInstrument, classesToInstrument;
        boolean isPackage;

        /**
         * isPkg decides which of the two set fields receives instrumentList.
         */
        public ModifiedMethodVisitor(int api, String owner, String superClassName, int access,
                String name, String desc, MethodVisitor mv, String sourceFile, HashSet<String> instrumentList, boolean isPkg)
                 {
            super(api, mv);

            className = owner;
            this.sourceFile = sourceFile;
            methodName = name;
            methodDesc = desc;
            this.superClassName = superClassName;
            isPackage = isPkg;
            if (isPkg) {
                packagesToInstrument = instrumentList;
            } else {
                classesToInstrument =instrumentList;
            }

            // Mask 15 keeps the public, private, protected and static bits. ACC_STATIC is the
            // highest of these, so for example public static counts as static.
            int bitmask = 15;
            int static_specifier = access & bitmask;
            if (static_specifier >= ACC_STATIC) {
                isStaticMethod = true;
                if (debug) {
                    LOGGER.info("Modifying static method " + methodName);
                }
            }

        }

        //Visit once the methods starts
        @Override
        public void visitCode() {
            // The call is emitted before visitCode is forwarded, so it becomes the first
            // instruction. In constructors it runs before super(), which the verifier allows
            // because a static call with no arguments does not touch the uninitialized this.
            mv.visitMethodInsn(INVOKESTATIC, FQinjectorClassSl, "getCurrentMethodName", 
               "()V", false);
            mv.visitCode();
        }

        @Override
        public void visitInsn(int opcode) {

            // IRETURN through RETURN covers all six return opcodes; ATHROW lies outside that
            // range, so a main that ends by throwing reaches no finish call.
            if ((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.RETURN)) {
                // The name is compared without regard to case or descriptor, so any method named
                // main in a selected class qualifies, and each of its returns gets its own call.
                if (methodName.equalsIgnoreCase("main") && sysEnd) {
                    if (debug) {
                    LOGGER.info("calling finish...");
                }
                	// The call takes and returns nothing, so a value about to be returned stays on
                	// the operand stack untouched.
                	mv.visitMethodInsn(INVOKESTATIC, FQinjectorClassSl, "jiveBciFinish", "()V", false);
                }
            }

            super.visitInsn(opcode);
        }
    }
}
