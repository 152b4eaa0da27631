/*
 * Wraps a client name and its UniversalHasher hash in one PLClientName message, so callers get
 * both values from a single call.
 */
package com.welbezo.bugtale.service.util;

import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.util.hash.UniversalHasher;

public class ClientNameUtil
{
    public static KeyProto.PLClientName buildLClientName(String clientName)
    {
        // A null name yields null instead of a message.
        if (clientName == null)
            return null;

        long clientNameHash = getClientNameHash(clientName);

        return KeyProto.PLClientName.newBuilder().setName(clientName).setHashName(clientNameHash).build();
    }

    public static long getClientNameHash(String clientName)
    {
        return UniversalHasher.hash(clientName);
    }
}
