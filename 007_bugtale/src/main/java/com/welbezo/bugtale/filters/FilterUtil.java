/*
 * Turns free-form package filter text into a cleaned array of package names and joins such arrays
 * back with semicolons. It also builds a protobuf include/exclude message from two name arrays
 * through a converter, and compares two such messages. The comparison ignores order and duplicates
 * in each list.
 */
package com.welbezo.bugtale.filters;

import com.welbezo.common.messages.FiltersProto;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.string.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterUtil {
    private static final String FILTER_DELIMITER = ";";
    
    private static final String[] FORBIDDEN_PACKAGES = {"com", "org", "sun", "java", "scala"};
    
    /**
     * Normalizes in a fixed order. First it collapses dot runs, then drops ".*", "._" and "*",
     * turns spaces and commas into ";", and finally collapses repeated ";". For example, "
     * com.foo..bar.*, org.x " becomes "com.foo.bar;org.x".
     */
    public static String[] splitFiltersO(String filters) {
        String temp = StringUtil.safeString(filters).trim().replaceAll("\\.+", ".").
            replaceAll("\\.\\*|\\.\\_|\\*", "").replaceAll(" |,", ";").replaceAll(";+", ";");
        if (temp.isEmpty()) {
            return new String[0];    
        }
        String[] packages = temp.split(FILTER_DELIMITER);
        List<String> result = new ArrayList<String>(packages.length);
        for (String p : packages) {
            // After the collapsing above, each piece has at most one dot at either end, so one
            // strip on each side is enough (".foo." becomes "foo").
            if (p.startsWith(".")) {
                p = p.substring(1);    
            }
            if (p.endsWith(".")) {
                p = p.substring(0, p.length() - 1);
            }
            // Empty pieces come from input like "." or a leading ";". They are dropped rather than
            // passed on as an empty package name.
            if (p.isEmpty()) {
                continue;
            }
            p = JavaUtil.toInternalPackageName(p, false);
            // The forbidden check runs on the converted name and matches whole names only. A bare
            // "com" is dropped, while a deeper name under it is kept.
            if (isPackageAllowed(p)) {
                result.add(p);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private static boolean isPackageAllowed(String p) {
        for (String forbiddenPackage : FORBIDDEN_PACKAGES) {
            if (forbiddenPackage.equals(p)) {
                return false;
            }
        }
        return true;
    }
    
    public static String joinFilters(String[] filters) {
        return StringUtil.join(FILTER_DELIMITER, filters);
    }
    
    public static FiltersProto.PIncludeExcludeClasses buildIncludeExclude(
        String[] includeFilter, String[] excludeFilter, SimpleStringConverter converter) 
    {
        FiltersProto.PIncludeExcludeClasses.Builder includeExcludeBuilder = FiltersProto.PIncludeExcludeClasses.newBuilder();
        for (String part : includeFilter) {
            String uPart = converter.convertPackageName(part);
            includeExcludeBuilder.addIncludedPackages(uPart);
        }
        for (String part : excludeFilter) {
            String uPart = converter.convertPackageName(part);
            includeExcludeBuilder.addExcludedPackages(uPart);
        }
        return includeExcludeBuilder.build();
    }
    
    /**
     * Each of the four lists is compared as a set, so ["a","a","b"] equals ["b","a"]. The method
     * returns false at the first category that differs. The class lists are compared too, although
     * buildIncludeExclude fills only the package lists.
     */
    public static boolean compareIncludeExclude(FiltersProto.PIncludeExcludeClasses p1, FiltersProto.PIncludeExcludeClasses p2) {
        Set<String> ip1 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p1.getIncludedPackagesList()));
        Set<String> ip2 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p2.getIncludedPackagesList()));
        if (!ip1.equals(ip2)) {
            return false;    
        }
        Set<String> ep1 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p1.getExcludedPackagesList()));
        Set<String> ep2 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p2.getExcludedPackagesList()));
        if (!ep1.equals(ep2)) {
            return false;    
        }
        Set<String> ic1 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p1.getIncludedClassesList()));
        Set<String> ic2 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p2.getIncludedClassesList()));
        if (!ic1.equals(ic2)) {
            return false;    
        }
        Set<String> ec1 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p1.getExcludedClassesList()));
        Set<String> ec2 = new HashSet<String>(CollectionUtil.safeImmutableCollection(p2.getExcludedClassesList()));
        if (!ec1.equals(ec2)) {
            return false;    
        }
        return true;
    }
}
