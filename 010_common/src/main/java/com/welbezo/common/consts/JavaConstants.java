package com.welbezo.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * The Class JavaConstants contains all constants used by Java API.
 */
public class JavaConstants {

    /**
     * The name of the jvm executable.
     */
    public static final String JAVA_EXECUTABLE = "java";

    /**
     * The Java source code file extension.
     */
    public static final String JAVA_FILE_EXT = ".java";

    /**
     * The class file extension.
     */
    public static final String CLASS_FILE_EXT = ".class";

    /**
     * The Java compiled archive file extension.
     */
    public static final String JAR_FILE_EXT = ".jar";

    /**
     * The extension for a WAR (Web ARchive) file which consists of JSP files, class files, XML
     * files, tag libraries, and various resources (e.g. HTML and image files). It is a format
     * for packaging/exporting a full web application.
     */
    public static final String WAR_FILE_EXT = ".war";

    /**
     * The extension for Java EAR format. It contains all enterprise application modules (i.e. EJB
     * JARs), plus JAR, WAR and RAR (Resource Adapter Archive) files if needed.
     */
    public static final String EAR_FILE_EXT = ".ear";

    /**
     * The extension for the Resource Adapter ARchive (RAR file) used by the Java EE platform.
     */
    public static final String RAR_FILE_EXT = ".rar";

    /**
     * The Scala source code file extension.
     */
    public static final String SCALA_FILE_EXT = ".scala";

    /**
     * The Groovy source code file extension.
     */
    public static final String GROOVY_FILE_EXT = ".groovy";

    /**
     * The Clojure source code common file extension variants.
     */
    public static final List<String> CLOJURE_FILE_EXT =
            Arrays.asList(".clj", ".cljs", ".cljc");

    /**
     * The first extension to try when searching for sources.
     */
    public static final String DEFAULT_SOURCE_FILE_EXT = JAVA_FILE_EXT;

    /**
     * The JVM Agent JVM parameters.
     */
    public static final String[] JVM_AGENT_PARAMS = {"-agentlib:", "-agentpath:", "-javaagent:"};

    /**
     * The boolean primitive type byte count.
     */
    public static final int BOOLEAN_BYTE_COUNT = 1;

    /**
     * The byte primitive type byte count.
     */
    public static final int BYTE_BYTE_COUNT = 1;

    /**
     * The char primitive type byte count.
     */
    public static final int CHAR_BYTE_COUNT = 2;

    /**
     * The short primitive type byte count.
     */
    public static final int SHORT_BYTE_COUNT = 2;

    /**
     * The int primitive type byte count.
     */
    public static final int INT_BYTE_COUNT = 4;

    /**
     * The float primitive type byte count.
     */
    public static final int FLOAT_BYTE_COUNT = 4;

    /**
     * The long primitive type byte count.
     */
    public static final int LONG_BYTE_COUNT = 8;

    /**
     * The double primitive type byte count.
     */
    public static final int DOUBLE_BYTE_COUNT = 8;

    /**
     * The type signature - void.
     */
    public static final char SIG_VOID = 'V';

    /**
     * The type signature - boolean.
     */
    public static final char SIG_BOOLEAN = 'Z';

    /**
     * The type signature - byte.
     */
    public static final char SIG_BYTE = 'B';

    /**
     * The type signature - char.
     */
    public static final char SIG_CHAR = 'C';

    /**
     * The type signature - short.
     */
    public static final char SIG_SHORT = 'S';

    /**
     * The type signature - int.
     */
    public static final char SIG_INT = 'I';

    /**
     * The type signature - long.
     */
    public static final char SIG_LONG = 'J';

    /**
     * The type signature - float.
     */
    public static final char SIG_FLOAT = 'F';

    /**
     * The type signature - double.
     */
    public static final char SIG_DOUBLE = 'D';

    /**
     * The type signature - array.
     */
    public static final char SIG_ARRAY = '[';

    /**
     * The type signature - qualified start.
     */
    public static final char SIG_QUALIFIED_START = 'L';

    /**
     * The type signature - qualified end.
     */
    public static final char SIG_QUALIFIED_END = ';';

    /**
     * The type signature - boolean string.
     */
    public static final String SIG_BOOLEAN_STR = Character.toString(SIG_BOOLEAN);

    /**
     * The type signature - byte string.
     */
    public static final String SIG_BYTE_STR = Character.toString(SIG_BYTE);

    /**
     * The type signature - char string.
     */
    public static final String SIG_CHAR_STR = Character.toString(SIG_CHAR);

    /**
     * The type signature - short string.
     */
    public static final String SIG_SHORT_STR = Character.toString(SIG_SHORT);

    /**
     * The type signature - int string.
     */
    public static final String SIG_INT_STR = Character.toString(SIG_INT);

    /**
     * The type signature - long string.
     */
    public static final String SIG_LONG_STR = Character.toString(SIG_LONG);

    /**
     * The type signature - float string.
     */
    public static final String SIG_FLOAT_STR = Character.toString(SIG_FLOAT);

    /**
     * The type signature - double string.
     */
    public static final String SIG_DOUBLE_STR = Character.toString(SIG_DOUBLE);

    /**
     * The type name void.
     */
    public static final String TYPE_NAME_VOID = "void";

    /**
     * The type name boolean.
     */
    public static final String TYPE_NAME_BOOLEAN = "boolean";

    /**
     * The type name byte.
     */
    public static final String TYPE_NAME_BYTE = "byte";

    /**
     * The type name char.
     */
    public static final String TYPE_NAME_CHAR = "char";

    /**
     * The type name short.
     */
    public static final String TYPE_NAME_SHORT = "short";

    /**
     * The type name int.
     */
    public static final String TYPE_NAME_INT = "int";

    /**
     * The type name long.
     */
    public static final String TYPE_NAME_LONG = "long";

    /**
     * The type name float.
     */
    public static final String TYPE_NAME_FLOAT = "float";

    /**
     * The type name double.
     */
    public static final String TYPE_NAME_DOUBLE = "double";

    /**
     * The type name suffix array.
     */
    public static final String TYPE_SUFFIX_ARRAY = "[]";

    /**
     * The keyword - null.
     */
    public static final String KEYWORD_NULL = "null";

    /**
     * The keyword - this.
     */
    public static final String KEYWORD_THIS = "this";

    /**
     * The keyword - true.
     */
    public static final String KEYWORD_TRUE = "true";

    /**
     * The keyword - false.
     */
    public static final String KEYWORD_FALSE = "false";

    /**
     * The keyword - class.
     */
    public static final String KEYWORD_CLASS = "class";

    /**
     * The keyword - import.
     */
    public static final String KEYWORD_IMPORT = "import";

    /**
     * The delimiter used of qualified names.
     */
    public static final char DELIM_QUALIFIED = '.';

    /**
     * The delimiter used of internal qualified names.
     */
    public static final char DELIM_INTERNAL = '/';

    /**
     * The delimiter used of qualified names string.
     */
    public static final String DELIM_QUALIFIED_STR = Character.toString(DELIM_QUALIFIED);

    /**
     * The delimiter used of internal qualified names string.
     */
    public static final String DELIM_INTERNAL_STR = Character.toString(DELIM_INTERNAL);

    /**
     * The delimiter used of qualified names regex (regular expression) string.
     */
    public static final String DELIM_QUALIFIED_REGEX = "\\" + DELIM_QUALIFIED_STR;

    /**
     * The delimiter used of internal qualified names regex (regular expression) string.
     */
    public static final String DELIM_INTERNAL_REGEX = DELIM_INTERNAL_STR;

    /**
     * The internal-class delimiter.
     */
    public static final char INTERNAL_CLASS_DELIM = '$';

    /**
     * The left parenthesis.
     */
    public static final char LPAREN = '(';

    /**
     * The right parenthesis.
     */
    public static final char RPAREN = ')';

    /**
     * The local variable index of the first parameter. (For instance method 'this' is index 0)
     */
    public static final int LOCAL_INDEX_FIRST_PARAMETER = 0;

    /**
     * The constructor method name in JVM byte code and metadata.
     */
    public static final String INIT_METHOD_NAME = "<init>";

    /**
     * The constructor default method descriptor: no parameters and void return type.
     */
    public static final String INIT_DEFAULT_METHOD_DESC = "()V";

    /**
     * The static constructor method name in JVM byte code and metadata.
     */
    public static final String CLINIT_METHOD_NAME = "<clinit>";

    /**
     * Static constructor method descriptor.
     */
    public static final String CLINIT_METHOD_DESC = INIT_DEFAULT_METHOD_DESC;

    /**
     * The static initializer name in Java qualified names. Internally it is denoted by
     * {@link #CLINIT_METHOD_NAME}.
     */
    public static final String CLINIT_JAVA_NAME = "static";

    /**
     * The name of the array length "pseudo field".
     */
    public static final String ARRAY_LENGTH_NAME = "length";

    /**
     * The name of the main method.
     */
    public static final String MAIN_METHOD_NAME = "main";

    /**
     * The descriptor of the main method.
     */
    public static final String MAIN_METHOD_DESC = "([Ljava/lang/String;)V";

    /**
     * The value of an invalid local index.
     */
    public static final int INVALID_LOCAL_INDEX = -1;

    /**
     * The value of an invalid variable occurrence.
     */
    public static final int INVALID_VAR_OCCURRENCE = -1;

    /**
     * The value of an invalid instruction index.
     */
    public static final int INVALID_INSTRUCTION_INDEX = -1;

    /**
     * The value of an invalid line number.
     */
    public static final int INVALID_LINE_NUMBER = -1;

    /**
     * The value of an invalid bytecode location.
     */
    public static final long INVALID_BYTECODE_LOCATION = -1;

    /**
     * The java language package.
     */
    public static final String JAVA_LANG_PACKAGE = "java/lang";

    /**
     * The java reflection package.
     */
    public static final String JAVA_LANG_REFLECT_PACKAGE = "java/lang/reflect";

    /**
     * The java object class name.
     */
    public static final String OBJECT_CLASS_NAME = "java/lang/Object";

    /**
     * The name of the java.lang.Object getClass method.
     */
    public static final String OBJECT_GET_CLASS = "getClass";

    /**
     * The object class descriptor.
     */
    public static final String OBJECT_CLASS_DESC = "L" + OBJECT_CLASS_NAME + ";";

    /**
     * The java object toString method name.
     */
    public static final String OBJECT_TOSTRING_METHOD_NAME = "toString";

    /**
     * The java object toString method descriptor.
     */
    public static final String OBJECT_TOSTRING_METHOD_DESC = "()Ljava/lang/String;";

    /**
     * The object hashCode method name.
     */
    public static final String OBJECT_HASHCODE_METHOD_NAME = "hashCode";

    /**
     * The object hashCode method descriptor.
     */
    public static final String OBJECT_HASHCODE_METHOD_DESC = "()I";

    /**
     * The java object equals method name.
     */
    public static final String OBJECT_EQUALS_METHOD_NAME = "equals";

    /**
     * The java object equals method descriptor.
     */
    public static final String OBJECT_EQUALS_METHOD_DESC = "(Ljava/lang/Object;)Z";

    /**
     * The java object getClass method name.
     */
    public static final String OBJECT_GETCLASS_METHOD_NAME = "getClass";

    /**
     * The java object getClass method descriptor.
     */
    public static final String OBJECT_GETCLASS_METHOD_DESC = "()Ljava/lang/Class;";

    /**
     * The java object finalize method name.
     */
    public static final String OBJECT_FINALIZE_METHOD_NAME = "finalize";

    /**
     * The java object finalize method descriptor.
     */
    public static final String OBJECT_FINALIZE_METHOD_DESC = "()V";

    /**
     * The java Class class name.
     */
    public static final String CLASS_CLASS_NAME = "java/lang/Class";

    /**
     * The java Class isInstance method name.
     */
    public static final String CLASS_ISINSTANCE_METHOD_NAME = "isInstance";

    /**
     * The java string class name.
     */
    public static final String STRING_CLASS_NAME = "java/lang/String";

    /**
     * The java string builder class name.
     */
    public static final String STRING_BUILDER_NAME = "java/lang/StringBuilder";

    /**
     * The name of the StringBuilder simple name (without package prefix).
     */
    public static final String STRING_BUILDER_SIMPLE_NAME = "StringBuilder";

    /**
     * The java string builder append method name.
     */
    public static final String STRING_BUILDER_APPEND_NAME = "append";

    /**
     * The java Runnable run method name.
     */
    public static final String RUNNABLE_RUN_METHOD_NAME = "run";

    /**
     * The java Runnable run method descriptor.
     */
    public static final String RUNNABLE_RUN_METHOD_DESC = "()V";

    /**
     * The java Thread getId method name.
     */
    public static final String THREAD_GETID_METHOD_NAME = "getId";

    /**
     * The java Thread getId method descriptor.
     */
    public static final String THREAD_GETID_METHOD_DESC = "()J";

    /**
     * The java Thread currentThread method name.
     */
    public static final String THREAD_CURRENTTHREAD_METHOD_NAME = "currentThread";

    /**
     * The java Thread currentThread method descriptor.
     */
    public static final String THREAD_CURRENTTHREAD_METHOD_DESC = "()Ljava/lang/Thread;";

    /**
     * The java System nanoTime method name.
     */
    public static final String SYSTEM_NANOTIME_METHOD_NAME = "nanoTime";

    /**
     * The java System nanoTime method descriptor.
     */
    public static final String SYSTEM_NANOTIME_METHOD_DESC = "()J";

    /**
     * The java system.out PrintStream field name.
     */
    public static final String SYSTEM_OUT_PRINT_STREAM_FIELD_NAME = "out";

    /**
     * The java system.out PrintStream field descriptor.
     */
    public static final String SYSTEM_OUT_PRINT_STREAM_FIELD_DESC = "Ljava/io/PrintStream;";

    // Java exception class names

    /**
     * The java throwable class name.
     */
    public static final String THROWABLE_CLASS_NAME = "java/lang/Throwable";

    /**
     * The java error class name.
     */
    public static final String ERROR_CLASS_NAME = "java/lang/Error";

    /**
     * The java exception class name.
     */
    public static final String EXCEPTION_CLASS_NAME = "java/lang/Exception";

    /**
     * The runtime exception class name.
     */
    public static final String RUNTIME_EXCEPTION_CLASS_NAME = "java/lang/RuntimeException";

    /**
     * The throwable backtrace field name.
     */
    public static final String THROWABLE_BACKTRACE_FIELD_NAME = "backtrace";

    /**
     * The java Field class name.
     */
    public static final String FIELD_CLASS_NAME = "java/lang/reflect/Field";

    /**
     * The java Field setBoolean method name.
     */
    public static final String FIELD_SET_BOOLEAN_METHOD_NAME = "setBoolean";

    /**
     * The java Field setBoolean method descriptor.
     */
    public static final String FIELD_SET_BOOLEAN_METHOD_DESC = "(Ljava/lang/Object;Z)V";

    /**
     * The java Field setByte method name.
     */
    public static final String FIELD_SET_BYTE_METHOD_NAME = "setByte";

    /**
     * The java Field setByte method descriptor.
     */
    public static final String FIELD_SET_BYTE_METHOD_DESC = "(Ljava/lang/Object;B)V";

    /**
     * The java Field setChar method name.
     */
    public static final String FIELD_SET_CHAR_METHOD_NAME = "setChar";

    /**
     * The java Field setChar method descriptor.
     */
    public static final String FIELD_SET_CHAR_METHOD_DESC = "(Ljava/lang/Object;C)V";

    /**
     * The java Field setShort method name.
     */
    public static final String FIELD_SET_SHORT_METHOD_NAME = "setShort";

    /**
     * The java Field setShort method descriptor.
     */
    public static final String FIELD_SET_SHORT_METHOD_DESC = "(Ljava/lang/Object;S)V";

    /**
     * The java Field setInt method name.
     */
    public static final String FIELD_SET_INT_METHOD_NAME = "setInt";

    /**
     * The java Field setInt method descriptor.
     */
    public static final String FIELD_SET_INT_METHOD_DESC = "(Ljava/lang/Object;I)V";

    /**
     * The java Field setLong method name.
     */
    public static final String FIELD_SET_LONG_METHOD_NAME = "setLong";

    /**
     * The java Field setLong method descriptor.
     */
    public static final String FIELD_SET_LONG_METHOD_DESC = "(Ljava/lang/Object;J)V";

    /**
     * The java Field setFloat method name.
     */
    public static final String FIELD_SET_FLOAT_METHOD_NAME = "setFloat";

    /**
     * The java Field setFloat method descriptor.
     */
    public static final String FIELD_SET_FLOAT_METHOD_DESC = "(Ljava/lang/Object;F)V";

    /**
     * The java Field setDouble method name.
     */
    public static final String FIELD_SET_DOUBLE_METHOD_NAME = "setDouble";

    /**
     * The java Field setDouble method descriptor.
     */
    public static final String FIELD_SET_DOUBLE_METHOD_DESC = "(Ljava/lang/Object;D)V";

    /**
     * The java Field set method name.
     */
    public static final String FIELD_SET_METHOD_NAME = "set";

    /**
     * The java Field set method descriptor.
     */
    public static final String FIELD_SET_METHOD_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)V";

    /**
     * The java PrintStream println method name.
     */
    public static final String PRINT_STREAM_PRINTLN_METHOD_NAME = "println";

    /**
     * The java PrintStream println int method descriptor.
     */
    public static final String PRINT_STREAM_PRINTLN_INT_METHOD_DESC = "(I)V";

    /**
     * The java PrintStream println long method descriptor.
     */
    public static final String PRINT_STREAM_PRINTLN_LONG_METHOD_DESC = "(J)V";

    /**
     * The java PrintStream print method name.
     */
    public static final String PRINT_STREAM_PRINT_METHOD_NAME = "print";

    /**
     * The java PrintStream print string method descriptor.
     */
    public static final String PRINT_STREAM_PRINT_STRING_METHOD_DESC = "(Ljava/lang/String;)V";

    /**
     * The java ClassLoader package name.
     */
    public static final String CLASSLOADER_PACKAGE_NAME = "java/lang";

    /**
     * The java ClassLoader simple class name.
     */
    public static final String CLASSLOADER_CLASS_NAME = "ClassLoader";

    /**
     * The java ThreadLocalMap class name.
     */
    public static final String THREADLOCALMAP_CLASS_NAME = "java/lang/ThreadLocal$ThreadLocalMap";

}
