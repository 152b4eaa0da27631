/*
 * Keeps a thread-safe map from agent hash to process id, shared through a lazily created single
 * instance. Agents are registered with add and dropped with removeByPid. updateDormantSettings
 * uses the map to replace the agent hashes in dormant settings with pid strings.
 */
package com.welbezo.bugtale.service.manager;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.common.messages.AppProto;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessIdentificationManager
{
    private static volatile ProcessIdentificationManager instance;

    private static final Logger logger = LoggerFactory.getLogger(ProcessIdentificationManager.class);

    private final ConcurrentMap<String, Long> hashToPid = Maps.newConcurrentMap();

    private ProcessIdentificationManager()
    {
    }

    public static ProcessIdentificationManager getInstance()
    {
        if (instance == null)
        {
            synchronized (ProcessIdentificationManager.class)
            {
                if (instance == null)
                {
                    instance = new ProcessIdentificationManager();
                }
            }
        }

        return instance;
    }

    public AppProto.PServiceDormantSettings updateDormantSettings(AppProto.PServiceDormantSettings settings)
    {
        AppProto.PServiceDormantSettings.Builder builder = settings.toBuilder()
                .clearAgentIds();

        // Ids with no mapped pid are logged and dropped, so the result can hold fewer ids than the
        // input. The ids that are found keep their order.
        for (String id : settings.getAgentIdsList())
        {
            Long pid = hashToPid(id);
            if (pid == null)
            {
                logger.warn("Could not find running agent matching provided id: {}", id);
                continue;
            }

            builder.addAgentIds(pid.toString());
        }

        return builder.build();
    }

    public boolean add(long pid, String hash)
    {
        // An existing hash is refused without a warning. The putIfAbsent below covers another
        // thread registering the same hash between this check and the put, which is the case that
        // logs.
        if (hashToPid.containsKey(hash)) return false;

        Long valueInMap = hashToPid.putIfAbsent(hash, pid);
        if (valueInMap != null)
        {
            logger.warn("hash {} is already mapped to pid {} and therefore cannot be mapped to pid {}", hash, valueInMap, pid);
            return false;
        }

        return true;
    }

    public void removeByPid(AgentPid pid)
    {
        // Removes at most one entry whose value equals the raw pid, so that hash can be added
        // again.
        hashToPid.values().remove(pid.getRawPid());
    }

    public Long hashToPid(String hash)
    {
        return hashToPid.get(hash);
    }
}
