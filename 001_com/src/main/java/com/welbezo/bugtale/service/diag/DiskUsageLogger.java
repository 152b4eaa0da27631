/*
 * Writes the disk-usage section of the profiling report to the given ProfilingInterface. It prints
 * the configured home and work folder paths, then a breakdown of the home folder two levels deep
 * through DirectoryUsageLogger. When the service manager reports shared memory, a shared-memory
 * usage section follows.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.common.profiling.ProfilingInterface;

import java.io.File;

public class DiskUsageLogger {
    private final ProfilingInterface profInt;

    public DiskUsageLogger(
        final ProfilingInterface profInt)
    {
        this.profInt = profInt;
    }

    public void log() {
        profInt.write("---------------------  D I S K   U S A G E  ---------------------");
        profInt.write("");
        logTakipiDirs();
        if (ServiceManager.getInstance().hasSharedMemory()) {
            logSharedMemory();
        }
        profInt.write("");
    }

    private void logTakipiDirs() {
        profInt.write("Takipi home: " + ServiceWorkFolders.TAKIPI_HOME);
        profInt.write("Takipi work: " + ServiceWorkFolders.TAKIPI_WORK);
        profInt.write("");
        profInt.write("Takipi home breakdown:");
        profInt.write("");
        
        File takipiHomeDir = new File(ServiceWorkFolders.TAKIPI_HOME);
        final DirectoryUsageLogger dirLogger = new DirectoryUsageLogger(
            profInt,
            takipiHomeDir,
            2);
        dirLogger.log();
    }
    
    private void logSharedMemory() {
        SharedMemoryUsageLogger sharedMemLogger = new SharedMemoryUsageLogger(profInt);
        sharedMemLogger.log();
    }
}
