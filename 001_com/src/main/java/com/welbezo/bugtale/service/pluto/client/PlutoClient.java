/*
 * Base type for metric senders: subclasses deliver a whole batch, and resolveName fills each
 * item's name pattern from its tokens.
 */
package com.welbezo.bugtale.service.pluto.client;

import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataBatch;

public abstract class PlutoClient
{
    public abstract void send(PlutoDataBatch dataBatch) throws PlutoClientException;

    protected String resolveName(PlutoData data)
    {
        return PlutoMetricPattern.buildMetricName(data.getPattern(), data.getNameTokens());
    }

}
