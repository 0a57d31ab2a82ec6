/*
 * Java agent that reads a semicolon-separated argument string and a config file of package, class
 * or method entries, then registers a class-file transformer that rewrites matching classes with
 * ASM. The parsed settings live in static fields, which premain fills before it registers the
 * transformer and which the transformer and both nested visitors then read. For each matching
 * class the transformer reflectively calls jiveBciSetup on the injector class, passing the trace
 * path, debug text, write count, host and port. It then runs the class through
 * ModifiedClassVisitor, writes a copy of the result under bci_cfi and returns the new bytes.
 * ModifiedMethodVisitor adds a static call to getCurrentMethodName at each method start, and a
 * call to jiveBciFinish before each normal return from methods named main.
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

/**
 * Implements Opcodes so that access flags and opcodes such as ACC_ABSTRACT and INVOKESTATIC can be
 * used unqualified, here and in the nested visitor classes.
 */
public class ControlInjectorAgent_Socket implements Opcodes {
    /**
     * Dotted form for Class.forName; the slash form below is the owner name written into the
     * inserted INVOKESTATIC instructions.
     */
    private static  String FQinjectorClass  = "tortevo.ControlInjector_InMemory_Socket";
    private static  String FQinjectorClassSl  = "tortevo/ControlInjector_InMemory_Socket";
    /**
     * Overwritten on every transform call, so it only ever holds the name of the most recently
     * seen class.
     */
    private static  String FQClassName ;
    private static String FQClassNameSl ;
    private static String ExecutionTraceFilePath = "../JIVE_Execution_Trace1.csv";
    /**
     * All four sets hold slash-separated JVM internal names, because transform receives class
     * names in that form.
     */
    private static HashSet<String>packagesToInstrument = new HashSet<>();
    private static HashSet<String>ClassesToInstrument = new HashSet<>();
    private static HashSet<String>methodsToInstrument = new HashSet<>();
    /**
     * Holds the owning class of each method entry, so a class can be matched before its methods
     * are filtered against methodsToInstrument.
     */
    private static HashSet<String>classes_methodsToInstrument = new HashSet<>();
    private static boolean debug = false;
    /**
     * Default batch size, replaced by args[3] and boxed to Integer when passed to jiveBciSetup.
     */
    private static int write_count = 10;
    /**
     * The raw text of args[2] is passed on unchanged, even when it does not parse to true.
     */
    private static String debug_string = "false";
    private static String ServerSocketHostName = "127.0.0.1";
    private static int ServerSocketPortNumber = 5000;
    /**
     * When true, returns from methods named main are preceded by a jiveBciFinish call; only
     * args[6] can change it.
     */
    private static boolean sysEnd=true;
    
    private static final Logger LOGGER = Logger.getLogger("CONTROL_LOGGER");
    
    
    //PreMain Method
    public static void premain(String agentArgs, Instrumentation inst) {
    
        try {  
        	// Logging is set up first so that the debug messages below have a configured logger.
        	JiveControlLogger.setup();
        	if(debug) LOGGER.info("Control Agent Args : "+agentArgs);
        	if(agentArgs != null) {
        		// String.split drops trailing empty fields, so "cfg.txt;;" yields one element and
        		// every later setting keeps its default.
        		String[] args = agentArgs.split(";");
        		if(debug) {
        			LOGGER.info("args length = "+args.length);
        			if(args.length > 0) {
        				int i=0;
        				for(String arg : args) {
        					LOGGER.info("arg "+i+" :"+arg);
        					i++;
        				}        				
        			}else
        				LOGGER.warning("Using default execution trace file : "+ExecutionTraceFilePath);
        		}
            	// A missing or empty config path ends the JVM with status 0 before any transformer
            	// is added.
            	if(args.length >= 1  && args[0].length() >0 ) {
            		List<String> lines = Collections.emptyList(); 
            		try  
            		{ 
            			//reading the instrumentation config, one "type:name" entry per line
            			lines = Files.readAllLines(Paths.get(args[0])); 
            			
            			for(String line: lines) {
            				// Each line must split into exactly two parts; a blank line or a value
            				// with another colon is logged as a bad entry and skipped.
            				String[] instrument = line.split(":");
            				if(instrument.length == 2) {
            					// For example "class:a.b.C" is stored as "a/b/C", which matches
            					// the className that transform receives.
            					String toInstrument = instrument[1].replaceAll("[.]", "/");
            					if(instrument[0].equalsIgnoreCase("package")) {
            						packagesToInstrument.add(toInstrument);
            					}else if(instrument[0].equalsIgnoreCase("class")) {
            						ClassesToInstrument.add(toInstrument);
            					}else if(instrument[0].equalsIgnoreCase("method")) {
            						// For "a/b/C/run" the last slash splits off "a/b/C" as the
            						// class; a value with no slash gives -1 here, substring
            						// throws, and the outer catch ends premain before the
            						// transformer is registered.
            						int i = toInstrument.lastIndexOf("/");
            						String clazz =toInstrument.substring(0, i); 
            						classes_methodsToInstrument.add(clazz);
            						methodsToInstrument.add(toInstrument);
            					}else
            						LOGGER.warning("Incorrect format found for instrumentation config - "+line);
            				}else
            					LOGGER.warning("Incorrect format found for instrumentation config - "+line);
            			}     
            		}  
            		// If any IO error occurs  
            		catch (IOException e)  
            		{ 
            			// After a read failure all sets stay empty, so the transformer is still
            			// registered but returns every class unchanged.
            			System.err.println("Exception in getting package names : "+e.getMessage()); 
            			e.printStackTrace(); 
            		}                    
                    
            	}else {
            		System.err.println("Provide the package or class name(s) to instrument");
            		System.exit(0);
            	}
            	if(args.length >= 2 && args[1].length() >0) {
            		ExecutionTraceFilePath = args[1];	
            	}
            	if(args.length >= 3 ) {
            		if(args[2].length() >0) {
            			// parseBoolean gives true only for "true" in any case; any other text
            			// gives false.
            			debug = Boolean.parseBoolean(args[2]);	
            		}
            		debug_string= args[2];
            	}
            	if(args.length >= 4 && args[3].length() >0) {
            		// A non-numeric count throws NumberFormatException, which reaches the outer
            		// catch, so no transformer is added.
            		write_count = Integer.parseInt(args[3]);	
            	}
            	if(args.length >= 5) {
            		if(args[4].length() >0) {
            			ServerSocketHostName = args[4];	
            			
            		}
            		System.out.println(ServerSocketHostName);
            	}
            	if(args.length >= 6) {
            		if(args[5].length() >0) {
            			ServerSocketPortNumber = Integer.parseInt(args[5]);	
            			
            		}
            		System.out.println(ServerSocketPortNumber);
            	}
            	// Needs exactly seven fields; with an eighth field sysEnd keeps its default of
            	// true.
            	if(args.length ==7 && args[6].length() >0) {
            		sysEnd = Boolean.parseBoolean(args[6]);
            	}
            }  
        	else {
        		System.err.println("Provide the package or class name(s) and other required arguments to instrument");
        		System.exit(0);
            }
        	
 
        // Reached only when parsing finished without an exception; from here every class the JVM
        // loads passes through transform.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader classLoader, String className, 
            		Class<?> classBeingRedefined, ProtectionDomain protectionDomain, 
            		byte[] classfileBuffer) throws IllegalClassFormatException {
            	try {
            		
            		Class<?> injectorClass = null;
            		if (className == null)
                        return classfileBuffer;
            		
                    FQClassNameSl = className;
                    //Dotted class name format ( package.info )
                    FQClassName = FQClassNameSl.replace("/", ".") ;

       	            if (debug) {
       	            	LOGGER.info("Got class - "+className);
       	            	if(classLoader!=null)
       	            		LOGGER.info("\tLoaded by - "+classLoader.toString());
       	            }
       	            boolean instrument = false;
       	            String  classToInstrument = null;
       	            String pkgToInstrument = null;
       	            String instrumentationLevel = "package";
       	            // Method entries are checked first, then class entries, then package prefixes,
       	            // so a class listed both as a class and through a method entry is instrumented
       	            // only at method level.
       	            if(!classes_methodsToInstrument.isEmpty() && classes_methodsToInstrument.contains(className)) {
       	            	instrument = true;
       	            	classToInstrument = className;
       	            	// instrumentationLevel is local to this call. It selects the branch below
       	            	// for this class only.
       	            	instrumentationLevel = "method";
       	            }else if(!ClassesToInstrument.isEmpty() && ClassesToInstrument.contains(className)) {
       	            	instrument = true;
       	            	classToInstrument = className;
       	            	instrumentationLevel ="class";
       	            }else if(!packagesToInstrument.isEmpty()){
       	            	for(String pack : packagesToInstrument) {        		
   	            			// The test is a plain prefix check: "com/foo" also matches
   	            			// "com/foobar/X"; HashSet order decides which matching prefix is
   	            			// logged.
   	            			if(className.startsWith(pack)) {
   	            				instrument =true;
   	            				pkgToInstrument = pack;
   	            				instrumentationLevel = "package";
   	            				break;   	            				
   	            			}
   	            		}
       	            }
       	            if(!instrument)
       	            	return classfileBuffer;
       	            if(debug) {
       	            	if(pkgToInstrument != null) {
       	            		LOGGER.info("Got matched with package :"+pkgToInstrument);
       	            		System.out.println("Instrumentation level : "+instrumentationLevel+"   Got class - "+ className+" matched with package :"+pkgToInstrument  );
       	            	}else{
       	            		LOGGER.info("Got matched with class :"+classToInstrument);
       	            		System.out.println("Instrumentation level : "+instrumentationLevel+"   Got class - "+ className+" matched with classEntry :"+classToInstrument  );
       	            	}
       	            }
       	            //Loading Injector class 
       	            try {
       	            	// This runs for every instrumented class, so jiveBciSetup is invoked once
       	            	// per such class; a failure is only logged and the rewrite below still
       	            	// proceeds.
       	            	injectorClass = Class.forName(FQinjectorClass);
       	            	if(debug) LOGGER.info("Injector class loaded");
       	            	// args[1] replaces the default path only when non-empty, so this test
       	            	// passes whenever the default is kept.
       	            	if(ExecutionTraceFilePath.length() > 0) {
	       	            	// The lookup uses Integer.class, so the target must declare boxed
	       	            	// Integer parameters; write_count and the port are autoboxed at
	       	            	// invoke.
	       	            	Method method = injectorClass.getMethod("jiveBciSetup", String.class,String.class, Integer.class,String.class,Integer.class);
	       	            	if(debug) LOGGER.info("Invoking JiveBCISetup for initializing trace file");
	       	            	method.invoke(null, ExecutionTraceFilePath,debug_string,write_count,ServerSocketHostName, ServerSocketPortNumber );
       	            	} 
       	            }catch(Exception e1) {
       	            	LOGGER.info("Error in loading Injector class required for instrumentation : "+e1.getMessage());
       	            	e1.printStackTrace();
       	            } 
       	            
       	            
                    // COMPUTE_FRAMES makes ASM recompute stack sizes and stack map frames, which
                    // the inserted calls would otherwise leave out of date.
                    ClassReader reader = new ClassReader(classfileBuffer);                	
                	ModifiedClassVisitor mcvisitor = null;
                	ClassWriter writer = null;
                	// Each branch passes the set that produced the match; the boolean is true only
                	// at package level.
                	if( instrumentationLevel == "package") {
                		writer = new ByteCodeWriter(reader, classLoader,packagesToInstrument,true,ClassWriter.COMPUTE_FRAMES);
                		mcvisitor = new ModifiedClassVisitor(Opcodes.ASM9,className,writer,packagesToInstrument,
                				methodsToInstrument,instrumentationLevel);
                	}else if(instrumentationLevel == "class") {
                		writer = new ByteCodeWriter(reader, classLoader,ClassesToInstrument,false,ClassWriter.COMPUTE_FRAMES);
                		mcvisitor = new ModifiedClassVisitor(Opcodes.ASM9,className,writer,ClassesToInstrument,
                			methodsToInstrument,instrumentationLevel);
                	}else if(instrumentationLevel == "method") {
                		writer = new ByteCodeWriter(reader, classLoader,classes_methodsToInstrument,false,ClassWriter.COMPUTE_FRAMES);
                		mcvisitor = new ModifiedClassVisitor(Opcodes.ASM9,className,writer,classes_methodsToInstrument,
                			methodsToInstrument,instrumentationLevel);
                	}
                	// Flags 0 keep debug attributes, so visitSource runs and the source file name
                	// reaches each method visitor.
                	reader.accept(mcvisitor,0);
                	byte[] newClass = writer.toByteArray();
                	File newClassFile = null;
                	try{            		
                		// The copy mirrors the package path relative to the working directory, for
                		// example "a/b/C" becomes bci_cfi/a/b/C.class; any old file is deleted and
                		// missing directories are created first.
                		newClassFile = new File("bci_cfi/"+className+".class");
                		newClassFile.delete();
                		newClassFile.getParentFile().mkdirs();
                	}catch(Exception e){
                		System.out.println("Unable to create file : "+e.getMessage());
                		
                	}
                	
                	// A failed write is only reported; the transformed bytes are still returned to
                	// the JVM.
                	try(FileOutputStream fileOutputStream = new FileOutputStream(newClassFile)){
                		fileOutputStream.write(newClass);
                	}catch (IOException e) {
                		System.out.println("Error in fos :"+e.getMessage());
                		e.printStackTrace();
                	} 
                	
                // A second toByteArray call rebuilds the bytes from the same writer.
                return 	writer.toByteArray();
            	}catch(Exception e) {
            		System.out.println(e.getMessage());
            		e.printStackTrace();
            		throw e;
            	}
            }
        });
    	}catch(Exception e ) {
    		System.out.println(e.getMessage());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Sits between the ClassReader and the writer, records class-level facts the method visitors
     * need, and decides which methods to wrap.
     */
    public static class ModifiedClassVisitor extends ClassVisitor{
        private int api;
        boolean visitedStaticBlock = false;
        boolean isInterface = false;
        boolean isAbstract = false;
        String sourceFile= null;
        String className;
        HashSet<String> packagesToInstrument;
        HashSet<String> classesToInstrument;
        HashSet<String> methodsToInstrument;
        String instrumentationLevel ;
        String superClassName = null;
        
        /**
         * Only one of packagesToInstrument and classesToInstrument is set; the other stays null,
         * and visitMethod reads the one that matches the level.
         */
        public ModifiedClassVisitor(int api, String className, ClassWriter cw, HashSet<String> instrumentList, HashSet<String> instrumentMethods, String insLevel) {
            super(api,cw);
            this.api = api;
            this.className =className;
            this.instrumentationLevel = insLevel;
            if(instrumentationLevel.equalsIgnoreCase("package"))
            	this.packagesToInstrument = instrumentList;
            else
            	this.classesToInstrument =instrumentList;
            this.methodsToInstrument =instrumentMethods;
        }
        
        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        	// ASM calls visit before any visitMethod, so the super name is known when method
        	// visitors are created.
        	this.superClassName = superName;
        	if(debug) {
        		LOGGER.info("Super Classname : "+superName+ " \n Interfaces :"+interfaces.length);
        		
        		for(int i=0; i<interfaces.length; i++) {
        			LOGGER.info("     "+interfaces[i]);
        		}
        	}
        	
        	//MASK FOR ABSTRACT & INTERFACE CLASS
        	int bitmask = 0xf00;
        	
        	//SPECIFIER VARIABLE HOLDS RESULT OF (bitmask & access)
        	int abstract_interface_specifier = access & bitmask;
        	
        	// The whole masked value is compared. For class flags, only ACC_INTERFACE and
        	// ACC_ABSTRACT are defined in this range, and interfaces normally carry both bits.
        	switch(abstract_interface_specifier) {
        	// ACC_INTERFACE alone is listed for completeness, since interfaces normally also carry
        	// ACC_ABSTRACT and land in the combined case.
        	case(ACC_INTERFACE):
        		isInterface = true;
        		break;
        		
        	case(ACC_ABSTRACT):
        		isAbstract = true;
        		break;
        		
        	case(ACC_INTERFACE | ACC_ABSTRACT):
        		isAbstract =true;
        		isInterface = true;
        		break;
        	}
        	
        	// Both branches forward the header to the writer unchanged.
        	if(isInterface) {
        		super.visit(version,access,name,signature,superName,interfaces);
        		return;
        	
        	}else{
        		super.visit(version,access,name,signature,superName,interfaces);
        	}
        	
        }
        
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc,String signature, String[] exceptions) {
        	
        	if(debug) {
        		LOGGER.info("Modifying method - access ="+access+"   name ="+name+"  desc="+desc+"  sign="+signature+"   exceptions =");
        	}
            // The writer's visitor is obtained first; returning it unwrapped copies the method
            // without changes.
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            
            // Check whether it is a static initializer
            if("<clinit>".equals(name) && !visitedStaticBlock)
            	visitedStaticBlock  = true;
          
            //MASK FOR ABSTRACT CHECK
            int bitmask = 0xf00;
            //SPECIFIER VALIABLE HOLDS RESULT OF (bitmask & access)
            int abstract_specifier = access & bitmask;
            // Abstract methods have no body to instrument; native methods pass this test, but ASM
            // calls visitCode only for methods with code, so nothing is inserted into them.
            if(abstract_specifier == ACC_ABSTRACT)
            	return mv;
            if (debug) {
            	LOGGER.info("Calling method modifier for method - "+className+":"+name);
            }
            
            ModifiedMethodVisitor mmw = null;
            // At package and class level every non-abstract method is wrapped, including
            // constructors and static initializers.
            if(instrumentationLevel.equalsIgnoreCase("package")){
            	mmw = new ModifiedMethodVisitor(api, className, superClassName, access, name, desc, mv,sourceFile,packagesToInstrument,true);
            }
            else if(instrumentationLevel.equalsIgnoreCase("class")) {
            	mmw = new ModifiedMethodVisitor(api, className, superClassName, access, name, desc, mv,sourceFile,classesToInstrument,false);
            }else {
            	// Only the name is compared, so the entry "a/b/C/run" wraps every overload of run
            	// in a/b/C.
            	String method = className+"/"+name;
            	if(!methodsToInstrument.contains(method))
            		return mv;
            	mmw = new ModifiedMethodVisitor(api, className, superClassName, access, name, desc, mv,sourceFile,classesToInstrument,false);
            }
            return mmw;
        }
        @Override
        public void  visitSource(String source, String debugInfo)
        {
        	// ClassReader calls visitSource before visitMethod, so sourceFile is set before method
        	// visitors copy it.
        	if(debug)
        		LOGGER.info("Visiting Source: "+source+"  debug = "+debugInfo);
        	//Set source
        	sourceFile =source;
        	super.visitSource(source, debugInfo);
        }
        
        
        @Override
        public void visitEnd() {
            super.visitEnd();
            if(debug) LOGGER.info("\n\nVisit completed !!! \n\n\n");
        }
    }
    
    /**
     * Wraps one method body, adding the entry call to getCurrentMethodName and, in methods named
     * main, the finish call.
     */
    public static class ModifiedMethodVisitor extends MethodVisitor {
    	int lineno;
    	String sourceFile;
        String methodDesc;
        String className;
        String methodName;
        String superClassName;
        boolean isStaticMethod = false;
        boolean enteredMain = false ;
        boolean isObjectInitialised =false;
        HashSet<String> packagesToInstrument;
        HashSet<String> classesToInstrument;
        boolean isPackage;
       
        public ModifiedMethodVisitor(int api, String owner, String superClassName, int access, String name, String desc,MethodVisitor mv,String sourceFile,HashSet<String> instrumentList,boolean isPkg ) {
            super(api,mv);
            this.className = owner;
            this.sourceFile = sourceFile;
            this.methodName = name;
            this.methodDesc   = desc;
            this.superClassName = superClassName;
            this.isPackage =isPkg;
            // Stores the list under the field that matches the level, so the other list field
            // stays null.
            if(isPkg)
            	this.packagesToInstrument = instrumentList;
            else
            	this.classesToInstrument = instrumentList;
            //MASK FOR STATIC METHODS IN CLASS
            int bitmask = 0xf;
          //SPECIFIER VALIABLE HOLDS RESULT OF (bitmask & access)
            int static_specifier = access & bitmask;
            // The low four bits are public, private, protected and static, so a value of
            // ACC_STATIC or more means ACC_STATIC is set.
            if(static_specifier >= ACC_STATIC) {
            	isStaticMethod = true;
            	if(debug)
         		   LOGGER.info("Modifying static method "+this.methodName);
            }
        }
        /**
         * The inserted call takes no arguments and does not touch this, so it may run before the
         * super constructor call in constructors.
         */
        @Override
        public void visitCode()
        {
        	//Set method name
        	mv.visitMethodInsn(INVOKESTATIC, FQinjectorClassSl,  "getCurrentMethodName", "()V",false);
        	mv.visitCode();
        }
        
        @Override
        public void visitInsn(int opcode) {
        	// Return opcodes (IRETURN..RETURN) in main end the trace
        	if(opcode >=IRETURN && opcode <=RETURN)
        		if(this.methodName.equalsIgnoreCase("main") && sysEnd) {
        			if(debug)
        				LOGGER.info("calling finish...");
        			// Emitted before the return instruction itself, so the finish call runs just
        			// before each normal return.
        			mv.visitMethodInsn(INVOKESTATIC, FQinjectorClassSl, "jiveBciFinish", "()V",false);
        		}	
            super.visitInsn(opcode);
        }
       
    }
}
