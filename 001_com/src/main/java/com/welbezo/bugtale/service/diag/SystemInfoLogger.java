/*
 * Writes a plain-text report of the host and JVM to a ProfilingInterface in fixed sections:
 * machine endianness and time-zone offset, OS details, JVM runtime properties, heap and non-heap
 * memory, network identity, TCP backlog settings and disk space per file-system root. On systems
 * whose OS family reports isNix, it also runs cat and uname, found in a fixed list of directories,
 * and copies their standard output line by line into the report. Each section writes its own
 * heading and blank lines, so the order of calls in logSystemInfo sets the layout of the report.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.OSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class SystemInfoLogger {

    /**
     * An array of various PATH directories where Linux applications can commonly
     * be located (for the most part, system-related applications).
     */
    private static final String[] PATH = {
            "/bin/", "/sbin/",
            "/usr/bin/", "/usr/sbin/",
            "/usr/local/bin/", "/usr/local/sbin/"
    };

    private final ProfilingInterface profInt;

    public SystemInfoLogger(ProfilingInterface profInt) {
        this.profInt = profInt;
    }

    public void log() {
        logSystemInfo(profInt);
    }

    /**
     * The profInt parameter hides the field of the same name; log passes the field itself, so both
     * refer to the same writer.
     */
    private void logSystemInfo(ProfilingInterface profInt) {

        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();

        profInt.write("---------------  S Y S T E M    I N F O  ---------------");
        profInt.write("");

        // Machine info
        logMachineInfo();

        // OS
        profInt.write("OS info:");
        profInt.write("");
        // For NIX systems, outputs some additional information.
        if (OSUtil.getOsFamily().isNix()) {
            // To find some extra OS information on NIX systems
            String catCommand = findCommand("cat");
            // The commands are looked up once for this section. A missing cat skips both
            // /etc/issue and /proc/meminfo, while uname is checked separately.
            String unameCommand = findCommand("uname");
            if (catCommand != null)
                logScript(profInt, catCommand + " /etc/issue");
            if (unameCommand != null)
                logScript(profInt, unameCommand + " -a");
            if (catCommand != null)
                logScript(profInt, catCommand + " /proc/meminfo");
        }

        profInt.write("");
        profInt.write("\tOS: " + os.getName());
        profInt.write("\tVersion: " + os.getVersion());
        profInt.write("\tArchitecture: " + os.getArch());
        profInt.write("\tCPU: Total " + os.getAvailableProcessors() + " processors");
        // The JDK returns a negative value here when the load average is unavailable, and it is
        // printed as is.
        profInt.write("\tSystem Load Average: " + os.getSystemLoadAverage());
        profInt.write("");

        // Runtime
        profInt.write("Runtime Info:");
        profInt.write("\tVM Name: " + rt.getName());
        profInt.write("\tVM Runtime Name: " + System.getProperty("java.runtime.name"));
        profInt.write("\tVM Runtime Version: " + System.getProperty("java.runtime.version"));
        profInt.write("\tVM Spec Vendor: " + System.getProperty("java.specification.vendor"));
        profInt.write("\tVM Impl Name: " + rt.getVmName());
        profInt.write("\tVM Impl Version: " + rt.getVmVersion());
        profInt.write("\tVM Impl Vendor: " + rt.getVmVendor());
        profInt.write("\tCurrent Directory: " + System.getProperty("user.dir"));
        profInt.write("");

        // Memory
        profInt.write("JVM Memory:");
        // Integer division by 1024*1024 rounds down to whole MB; for example, 5,767,168 bytes used
        // prints as 5. When getMax reports -1 for an undefined limit, -1 / 1048576 gives 0, so the
        // max shows as 0.
        long heapUsed = mem.getHeapMemoryUsage().getUsed() / (1024 * 1024);
        long heapMax = mem.getHeapMemoryUsage().getMax() / (1024 * 1024);
        long nonHeapUsed = mem.getNonHeapMemoryUsage().getUsed() / (1024 * 1024);
        long nonHeapMax = mem.getNonHeapMemoryUsage().getMax() / (1024 * 1024);
        profInt.write("\tHeap Memory Usage     (Used/Max) : " + heapUsed + "/" + heapMax + " (MB)");
        profInt.write("\tNon-Heap Memory Usage (Used/Max) : " + nonHeapUsed + "/" + nonHeapMax + " (MB)");
        profInt.write("");

        // Network
        try {
            // getLocalHost is called once for each line; if either call throws, one error line
            // replaces the rest of this section, and the lines already written stay.
            profInt.write("Network:");
            profInt.write("\tUser name: " + System.getProperty("user.name"));
            profInt.write("\tIP address: " + InetAddress.getLocalHost().getHostAddress());
            profInt.write("\tHost name: " + InetAddress.getLocalHost().getHostName());
        }
        catch (Exception e) {
            profInt.write("\tError retrieving network info.");
        }

        // For NIX systems, outputs some additional information.
        if (OSUtil.getOsFamily().isNix()) {
            // To find some extra OS information on NIX systems
            String catCommand = findCommand("cat");
            if (catCommand != null) {
                // Only standard output is read, so a /proc file that is missing on this host
                // produces the command header with no lines under it.
                logScript(profInt, catCommand + " /proc/sys/net/ipv4/tcp_syncookies");
                logScript(profInt, catCommand + " /proc/sys/net/ipv4/tcp_max_syn_backlog");
                logScript(profInt, catCommand + " /proc/sys/net/core/somaxconn");
                logScript(profInt, catCommand + " /proc/sys/net/core/netdev_max_backlog");
            }
        }


        profInt.write("");

        // Disk usage is written last and ends with its own blank line.
        logDiskUsage(profInt);
    }

    private void logMachineInfo() {
        profInt.write("Machine Info: ");
        profInt.write("");

        // nativeOrder's text is BIG_ENDIAN or LITTLE_ENDIAN, written here in lower case.
        profInt.write("\tEndianness : " + ByteOrder.nativeOrder().toString().toLowerCase());

        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        // The offset is taken at the current instant, so any daylight saving in effect is
        // included; milliseconds become whole minutes. For example, 330 minutes prints as +5:30,
        // and -210 minutes gives -3 hours with abs(-210 % 60) = 30, printed as -3:30.
        int offsetInMins = timeZone.getOffset(calendar.getTimeInMillis()) / (60 * 1000);
        profInt.write(String.format("\tTime Zone: %+02d:%02d",
                offsetInMins / 60,
                Math.abs(offsetInMins % 60)));

        profInt.write("");
    }

    private void logDiskUsage(ProfilingInterface profInt) {
        // One block is written per root; on Unix-like systems this is usually just "/".
        File[] roots = File.listRoots();

        profInt.write("Disk Usage:");
        for (File root : roots) {
            profInt.write("\tFile system root: " + root.getAbsolutePath());
            profInt.write("\tTotal space     : " + ProfilingLoggerUtil.toByteSizeString(root.getTotalSpace()));
            profInt.write("\tFree space      : " + ProfilingLoggerUtil.toByteSizeString(root.getFreeSpace()));
            profInt.write("\tUsable space    : " + ProfilingLoggerUtil.toByteSizeString(root.getUsableSpace()));
            profInt.write("");
        }
        // Outputs an empty newline in case there are no available file roots.
        if (roots.length == 0)
            profInt.write("");
    }

    private void logScript(ProfilingInterface profInt, String scriptCommand) {
        InputStream is = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and runs it directly, without
            // a shell. The output is read only after waitFor returns, that is, after the process
            // has exited.
            Process scriptProcess = Runtime.getRuntime().exec(scriptCommand);
            scriptProcess.waitFor();
            is = scriptProcess.getInputStream();
            BufferedReader scriptOutput = new BufferedReader(new InputStreamReader(is));

            // The header is written only after the command ran, so if exec fails the report holds
            // just the error line.
            profInt.write("\t" + scriptCommand + " :");
            String line;
            while ((line = scriptOutput.readLine()) != null) {
                profInt.write("\t\t" + line);
            }
        }
        catch (Exception e) {
            // Writing the error message is itself guarded so that a failing writer never escapes
            // from this diagnostic helper.
            try {
                profInt.write("Error profiling: " + scriptCommand);
            }
            catch (Exception e1) {
                // Do nothing...
            }
        }
        finally {
            // is is still null if exec or waitFor threw; otherwise the process's stdout stream is
            // closed here in every case.
            IOUtil.closeQuietly(is);
        }
    }

    /**
     * Finds the full path of a "command" built-in to the OS
     */
    private String findCommand(String command) {
        // Directories are tried in PATH order, so /bin wins over /usr/bin. The result is the first
        // entry that exists and is executable, or null if none is.
        for (String commandPath : PATH) {
            File commandFile = new File(commandPath + command);
            if (commandFile.exists() && commandFile.canExecute())
                return commandFile.getPath();
        }
        return null;
    }
}
