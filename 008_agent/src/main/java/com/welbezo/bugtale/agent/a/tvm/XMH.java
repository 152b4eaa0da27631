/*
 * Static entry points take warning-level and higher log events from several logging APIs and
 * produce a replacement message text for each. Each entry point first checks the per-thread tlcc$
 * marker and a level or flag filter, then sets tlcc$ to 1 while it works and back to 0 afterwards.
 * shouldHandle calls h or hL, and that result decides whether the text comes from TKM.atl or XH.h.
 * Depending on the overload, the text is returned, set on the LogRecord, or written into a field
 * of self through XH.cpf. messageFieldMap supplies the target field for log4j2 message classes.
 */
package com.welbezo.bugtale.agent.a.tvm;
import com.welbezo.bugtale.agent.runtime.tvm.TKM;
import com.welbezo.bugtale.agent.runtime.tvm.HS;
import com.welbezo.bugtale.agent.a.logging.TT;

import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.XH;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class XMH {
    // log4j2 message class name -> name and descriptor of the field that holds its text
    private static HashMap messageFieldMap = new HashMap();

    /**
     * Name and JVM descriptor of h, whose signature is (Thread, Throwable) returning boolean.
     */
    public static final String H_METHOD_NAME = "h";

    public static final String H_METHOD_DESC = "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z";

    /**
     * Name and descriptor of hL; the descriptor equals H_METHOD_DESC because both methods share
     * the same signature.
     */
    public static final String H_LITE_METHOD_NAME = "hL";

    public static final String H_LITE_METHOD_DESC = "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z";

    static {
        messageFieldMap.put("org.apache.logging.log4j.message.SimpleMessage", new String[]{"message", "Ljava/lang/String;"});
        messageFieldMap.put("org.apache.logging.log4j.message.FormattedMessage", new String[]{"messagePattern", "Ljava/lang/String;"});
        messageFieldMap.put("org.apache.logging.log4j.message.MessageFormatMessage", new String[]{"messagePattern", "Ljava/lang/String;"});
        messageFieldMap.put("org.apache.logging.log4j.message.ParameterizedMessage", new String[]{"messagePattern", "Ljava/lang/String;"});
        messageFieldMap.put("org.apache.logging.log4j.message.StringFormattedMessage", new String[]{"messagePattern", "Ljava/lang/String;"});
        // This is the only entry whose field is a CharSequence rather than a String, so its
        // descriptor differs from the rest.
        messageFieldMap.put("org.apache.logging.log4j.message.ReusableSimpleMessage", new String[]{"charSequence", "Ljava/lang/CharSequence;"});
        messageFieldMap.put("org.apache.logging.log4j.message.ObjectMessage", new String[]{"objectString", "Ljava/lang/String;"});
    }

    /**
     * Returns false without calling HS.aH whenever the static Thread.pA$ flag is set; otherwise it
     * passes the thread, the constants 1 and 0L, and the throwable through.
     */
    public static boolean h(Thread currentThread, Throwable problem) {
        if (Thread.pA$) {
            return false;
        }
        return HS.aH(currentThread, 1, 0L, problem);
    }

    /**
     * Same gate as h, but delegates to aHL; shouldHandle picks between the two via TT.config.lM.
     */
    public static boolean hL(Thread currentThread, Throwable problem) {
        if (Thread.pA$) {
            return false;
        }
        return HS.aHL(currentThread, 1, 0L, problem);
    }

    public static void log(LogRecord logRecord) {
        Thread currentThread = Thread.currentThread();
        // Skips nested calls, null levels and anything below WARNING; for example, INFO (800)
        // returns early, while WARNING (900) and SEVERE (1000) continue.
        if (currentThread.tlcc$ != 0 || logRecord.getLevel() == null || logRecord.getLevel().intValue() < Level.WARNING.intValue()) {
            return;
        }
        // Marking the thread first makes any logging triggered by the work below on this thread
        // stop at the guard above, so it cannot recurse.
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, logRecord.getThrown()) ? TKM.atl(logRecord.getMessage(), logRecord.getThrown()) : XH.h(logRecord.getMessage(), XLLC.c(5, logRecord.getLevel().intValue()), logRecord.getThrown());
        if (formattedMessage != null) {
            // A null result leaves the record's original message in place.
            logRecord.setMessage(formattedMessage);
        }
        currentThread.tlcc$ = 0;
    }

    public static String log(Object self, Object level, Throwable thrown, Object message, Object warnLevel, Object errorLevel) {
        Thread currentThread = Thread.currentThread();
        // The levels are compared by reference, so only the exact warnLevel or errorLevel objects
        // pass.
        if (currentThread.tlcc$ != 0 || (level != warnLevel && level != errorLevel)) {
            return null;
        }
        currentThread.tlcc$ = 1;
        // errorLevel maps to 3 and warnLevel maps to 4 in the second argument to XLLC.c.
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(10, (level != errorLevel) ? 4 : 3), thrown);
        currentThread.tlcc$ = 0;
        return formattedMessage;
    }

    public static String log(int level, Object message, Throwable thrown) {
        Thread currentThread = Thread.currentThread();
        // Numeric threshold of 4: a level of 3 returns null, while 4 and above are processed.
        if (currentThread.tlcc$ != 0 || level < 4) {
            return null;
        }
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(1, level), thrown);
        currentThread.tlcc$ = 0;
        return formattedMessage;
    }

    public static String log(int level, String message, Throwable thrown) {
        Thread currentThread = Thread.currentThread();
        // Threshold of 30: for example, 20 returns null, while 30 and 40 are processed.
        if (currentThread.tlcc$ != 0 || level < 30) {
            return null;
        }
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(9, level), thrown);
        currentThread.tlcc$ = 0;
        return formattedMessage;
    }

    /**
     * There is no level filter here; only re-entry stops processing.
     */
    public static void log(Object self, Throwable thrown, Object message, int level) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.tlcc$ != 0) {
            return;
        }
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(2, level), thrown);
        if (formattedMessage != null) {
            // The new text goes into self's field "message", which is declared as Object.
            XH.cpf(formattedMessage, self, "message", "Ljava/lang/Object;");
        }
        currentThread.tlcc$ = 0;
    }

    public static void log(Object self, String message, Throwable thrown, boolean hasFormat, int level, boolean overrideMessage) {
        Thread currentThread = Thread.currentThread();
        // Events without a format are ignored entirely, and tlcc$ is left untouched.
        if (currentThread.tlcc$ != 0 || !hasFormat) {
            return;
        }
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(8, level), thrown);
        // Even when a text is produced, the formattedMessage field is only written if
        // overrideMessage is true.
        if (formattedMessage != null && overrideMessage) {
            XH.cpf(formattedMessage, self, "formattedMessage", "Ljava/lang/String;");
        }
        currentThread.tlcc$ = 0;
    }

    public static void log(Object self, int pos, Throwable thrown, String message) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.tlcc$ != 0) {
            return;
        }
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(4, pos), thrown);
        if (formattedMessage != null) {
            // Same pattern as the overload above, but the "message" field here is declared as
            // String.
            XH.cpf(formattedMessage, self, "message", "Ljava/lang/String;");
        }
        currentThread.tlcc$ = 0;
    }

    /**
     * Like the other returning overloads, this gives null when re-entered, so callers must treat
     * null as "no replacement".
     */
    public static String log(Object message, Throwable thrown, int level) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.tlcc$ != 0) {
            return null;
        }
        currentThread.tlcc$ = 1;
        String formattedMessage = !shouldHandle(currentThread, thrown) ? TKM.atl(message, thrown) : XH.h(message, XLLC.c(7, level), thrown);
        currentThread.tlcc$ = 0;
        return formattedMessage;
    }

    public static void log(Object self, Throwable thrown, int level, String message, String implClass) {
        Thread currentThread = Thread.currentThread();
        if (currentThread.tlcc$ != 0) {
            return;
        }
        currentThread.tlcc$ = 1;
        // A null self discards the message, so TKM.atl or XH.h receives null as its message.
        Object contextMessage = (self == null) ? null : message;
        boolean usedFallback = false;
        String formattedMessage;
        if (!shouldHandle(currentThread, thrown)) {
            formattedMessage = TKM.atl(contextMessage, thrown);
        } else {
            usedFallback = true;
            formattedMessage = XH.h(contextMessage, XLLC.c(6, level), thrown);
        }
        // Looks up the field for the concrete log4j2 message class; for example,
        // ParameterizedMessage maps to messagePattern (String). Any unlisted class gets null, and
        // nothing is written.
        String[] fields = (String[])messageFieldMap.get(implClass);
        if (fields != null && formattedMessage != null) {
            // Written only when there is a new text; a null result leaves the field untouched.
            XH.cpf(formattedMessage, self, fields[0], fields[1]);
            // When the XH.h branch ran, the formattedMessage field is also cleared to null after
            // the main field is rewritten.
            if (usedFallback) {
                XH.cpf(null, self, "formattedMessage", "Ljava/lang/String;");
            }
        }
        currentThread.tlcc$ = 0;
    }

    /**
     * TT.config.lM selects the lite handler; the flag is read on every call.
     */
    private static boolean shouldHandle(Thread thread, Throwable thrown) {
        // Returns whatever the chosen method reports, so a set Thread.pA$ makes this false in both
        // modes and sends callers to TKM.atl.
        if (TT.config.lM) {
            return hL(thread, thrown);
        }
        return h(thread, thrown);
    }
}
