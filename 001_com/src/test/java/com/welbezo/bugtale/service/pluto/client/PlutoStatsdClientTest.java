package com.welbezo.bugtale.service.pluto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataBatch;
import com.welbezo.bugtale.service.pluto.data.PlutoDataType;
import com.welbezo.common.messages.PlutoProto.PStatsdSettings;
import com.welbezo.stubs.servers.StatsdStandIn;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlutoStatsdClientTest {

    @Test
    void sendsValidDataAsStatsdLines() throws Exception {
        StatsdStandIn statsd = new StatsdStandIn(0).start();
        try {
            PlutoClient client = PlutoStatsdClient.fromSettings(
                    PStatsdSettings.newBuilder().setAddress("udp://127.0.0.1:" + statsd.port() + "/").build());
            PlutoTokenMap tokens = new PlutoTokenMap();
            tokens.put("serviceid", "S1");
            // The ${serviceid} token resolves from the map to S1 and the space becomes an
            // underscore, so this entry is expected as views.S1.hits_count:5|c, with |c marking
            // COUNT.
            PlutoDataBatch batch = new PlutoDataBatch(new PlutoData(tokens, "views.${serviceid}.hits count", 5, PlutoDataType.COUNT));
            // No value: skipped, not sent.
            batch.addData(new PlutoData(tokens, "views.${serviceid}.none", null, PlutoDataType.TIME));

            client.send(batch);

            assertEquals(List.of("views.S1.hits_count:5|c"), statsd.awaitLines(1, 5000));
        } finally {
            statsd.stop();
        }
    }
}
