/*
 * Keeps a registry of active metric clients, at most one per client class, and sends each batch to
 * all of them. updateSettings rebuilds the StatsD entry from the settings message, adding,
 * replacing or removing it. send gives the batch to every registered client and logs each client's
 * failure, so the other clients still receive it.
 */
package com.welbezo.bugtale.service.pluto.client;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataBatch;
import com.welbezo.common.messages.PlutoProto;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlutoClientManager
{

    private final Logger logger = LoggerFactory.getLogger(PlutoClientManager.class);

    /**
     * A concurrent map lets send iterate while updateSettings changes the entry, without a
     * ConcurrentModificationException.
     */
    private final ConcurrentMap<Class<? extends PlutoClient>, PlutoClient> clients =
            Maps.newConcurrentMap();

    public PlutoClientManager()
    {
    }

    public void updateSettings(PlutoProto.PPlutoClientSettings settings)
    {
        updateStatsdClient(settings);
    }

    /**
     * A missing statsd section and a section that fromSettings rejects both remove the entry, so a
     * bad address stops StatsD output rather than keeping the old client.
     */
    private void updateStatsdClient(PlutoProto.PPlutoClientSettings settings)
    {
        Class<? extends PlutoClient> clientKey = PlutoStatsdClient.class;

        PlutoClient statsdClient;
        if (settings.hasStatsdSettings()) {
            statsdClient = PlutoStatsdClient.fromSettings(settings.getStatsdSettings());
        } else {
            statsdClient = null;
        }

        // update our registry
        if (statsdClient != null) {
            clients.put(clientKey, statsdClient);
        } else {
            clients.remove(clientKey);
        }

        logger.info("Metrics StatsD client settings updated: {}.", statsdClient);
    }

    public void send(PlutoData data)
    {
        send(new PlutoDataBatch(data));
    }

    public void send(PlutoDataBatch batch)
    {
        for (PlutoClient client : clients.values()) {
            try {
                client.send(batch);
            } catch (Exception e) {
                logger.error("Error publishing metrics batch via {}.", client, e);
            }
        }
    }

}
