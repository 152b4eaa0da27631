package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.a.logging.TT;

import java.util.Iterator;
import java.util.Set;

public final class ReferenceStrengthUtil {

    /**
     * Combines eligibility from flags and access, plus primary and secondary list membership, into
     * a strength. The member hash is returned alongside it.
     */
    public static KeyStrength resolveReference(int flags, MethodFrameLayout member) {
        boolean layoutClear = isStrengthEligible(flags, member);
        boolean primary = isInPrimaryList(member);
        boolean deprioritized = isInSecondaryList(member);
        return new KeyStrength(
                hashOfMember(member),
                strengthFromFlags(layoutClear, primary, deprioritized));
    }

    public static boolean hasStrength(Thread t) {
        return (getStrength(t) != Strength.NONE);
    }

    /**
     * Resolves the effective reference strength from the thread's non-zero
     * context fields. Each field pair (strong/weak, plain/prioritized,
     * plain/deprioritized) represents a different mode.
     */
    public static Strength getStrength(Thread t) {
        // The checks run in a fixed order: pctx$, ctx$, pwctx$, wctx$, dctx$, dwctx$. The first
        // non-zero field wins even when several are set.
        if (t.pctx$ != 0) {           // strong + prioritized
            return Strength.STRONG_AND_PRIORITIZED;
        }
        if (t.ctx$ != 0) {            // strong
            return Strength.STRONG;
        }
        if (t.pwctx$ != 0) {          // weak + prioritized
            return Strength.WEAK_AND_PRIORITIZED;
        }
        if (t.wctx$ != 0) {           // weak
            return Strength.WEAK;
        }
        if (t.dctx$ != 0) {           // strong + deprioritized
            return Strength.STRONG_AND_DEPRIORITIZED;
        }
        if (t.dwctx$ != 0) {          // weak + deprioritized
            return Strength.WEAK_AND_DEPRIORITIZED;
        }
        return Strength.NONE;
    }

    /** Returns the first non-zero context field for the thread. */
    public static long getStrengthContext(Thread t) {
        // Uses the same precedence as getStrength, so the returned context matches the reported
        // strength.
        if (t.pctx$ != 0)  return t.pctx$;
        if (t.ctx$ != 0)   return t.ctx$;
        if (t.pwctx$ != 0) return t.pwctx$;
        if (t.wctx$ != 0)  return t.wctx$;
        if (t.dctx$ != 0)  return t.dctx$;
        // When every field is zero, this returns 0, which matches Strength.NONE.
        return t.dwctx$;
    }

    //
    // == Internal helpers ==
    //

    /**
     * Maps boolean triple {@code (strong, prioritized, deprioritized)}
     * to a {@link Strength} via a decimal-digit encoding.
     */
    private static Strength strengthFromFlags(boolean strong, boolean prioritized, boolean deprioritized) {
        // Each flag is one decimal digit. For example, strong and deprioritized give 100 + 1 =
        // 101.
        int code = (strong ? 100 : 0)
                 + (prioritized ? 10 : 0)
                 + (deprioritized ?  1 : 0);
        switch (code) {
            case 100: return Strength.STRONG;
            case 110: return Strength.STRONG_AND_PRIORITIZED;
            // Deprioritized wins over prioritized, so 111 maps the same as 101 and 11 the same as
            // 1.
            case 101:
            case 111: return Strength.STRONG_AND_DEPRIORITIZED;
            case   0: return Strength.WEAK;
            case  10: return Strength.WEAK_AND_PRIORITIZED;
            case   1:
            case  11: return Strength.WEAK_AND_DEPRIORITIZED;
            // The three flags only produce codes that are listed above.
            default:  return Strength.NONE;
        }
    }

    private static boolean isStrengthEligible(int flags, MethodFrameLayout methodInfo) {
        // Any bit of the mask set in flags makes the member ineligible for a strong reference.
        if (!hasNoStructuralFlags(flags)) {
            return false;
        }
        // The member's own access flags are tested against a second mask, under the same rule.
        if (!hasNoAccessFlags(methodInfo.getAccess())) {
            return false;
        }
        return true;
    }

    private static boolean hasNoStructuralFlags(int flags) {
        int mask = 0x7600;
        return ((flags & mask) == 0);
    }

    private static boolean hasNoAccessFlags(int access) {
        int mask = 0x114a;
        return ((access & mask) == 0);
    }

    private static long hashOfMember(MethodFrameLayout methodInfo) {
        // Hashes owner, name and descriptor together, so overloads in one class get distinct
        // hashes.
        String fqDescriptor = methodInfo.getOwner() + "." + methodInfo.getName() + methodInfo.getDescriptor();
        return UniversalHasher.hash(fqDescriptor);
    }

    private static boolean isInPrimaryList(MethodFrameLayout methodInfo) {
        return matchesClassOrPackage(methodInfo,
                TT.config.pCL,
                TT.config.pPA);
    }

    private static boolean isInSecondaryList(MethodFrameLayout methodInfo) {
        return matchesClassOrPackage(methodInfo,
                TT.config.dCL,
                TT.config.dPA);
    }

    private static boolean matchesClassOrPackage(MethodFrameLayout methodInfo,
                                                 Set exactClassNames,
                                                 Set packagePrefixes) {
        String className = methodInfo.getOwner();
        String classPackageName = JavaUtil.toPackageName(className);
        // An exact class name hit is checked first. Package entries then match as prefixes of the
        // owner's package.
        if (exactClassNames.contains(className)) {
            return true;
        }
        Iterator i = packagePrefixes.iterator();
        while (i.hasNext()) {
            String packagePrefix = (String) i.next();
            // A prefix match also accepts subpackages and packages that merely start with the same
            // characters.
            if (classPackageName.startsWith(packagePrefix)) {
                return true;
            }
        }
        return false;
    }

}
