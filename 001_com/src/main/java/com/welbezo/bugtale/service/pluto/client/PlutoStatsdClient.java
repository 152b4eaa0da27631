/*
 * Sends metric batches to a StatsD server over UDP. fromSettings parses the configured address
 * into a host and port. Each send call then turns valid data items into 'name:value|type' lines,
 * packs those lines into newline-separated datagrams of at most 512 bytes, and sends the datagrams
 * from a new socket. A failure in any of the three stages is rethrown as a PlutoClientException
 * whose message names that stage.
 */
package com.welbezo.bugtale.service.pluto.client;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataBatch;
import com.welbezo.common.messages.PlutoProto;
import com.welbezo.common.util.string.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlutoStatsdClient extends PlutoClient
{
    private static final Logger logger = LoggerFactory.getLogger(PlutoStatsdClient.class);

    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final int DEFAULT_PORT = 8125;

    /**
     * Upper bound in bytes for one datagram payload; a single message longer than this is dropped,
     * not split.
     */
    private static final int CHUNK_SIZE = 512;

    private final InetSocketAddress remoteAddress;

    /**
     * Returns null, after logging, when the address is missing or cannot be parsed, for example
     * when the port is not numeric or is out of range; the manager then drops its StatsD entry.
     */
    public static PlutoClient fromSettings(PlutoProto.PStatsdSettings settings)
    {
        if (!settings.hasAddress()) {
            logger.error("Error creating StatsD client from settings: No host address provided.");
            return null;
        }

        try {
            InetSocketAddress remoteAddress = parseInetAddress(settings.getAddress());
            return new PlutoStatsdClient(remoteAddress);
        } catch (Exception e) {
            logger.error("Error creating StatsD client from settings ({}).", settings.getAddress(), e);
            return null;
        }
    }

    private PlutoStatsdClient(InetSocketAddress remoteAddress)
    {
        this.remoteAddress = remoteAddress;
    }

    @Override
    public void send(PlutoDataBatch dataBatch) throws PlutoClientException
    {
        List<PlutoData> datas = dataBatch.getDatas();

        List<String> messages;
        try {
            messages = buildMessages(datas);
        } catch (Exception e) {
            throw new PlutoClientException("Error building messages for " + datas.size() + " stats data items", e);
        }

        List<byte[]> chunks;
        try {
            chunks = buildChunks(messages, CHUNK_SIZE);
        } catch (Exception e) {
            throw new PlutoClientException("Error building chunks for " + messages.size() + " messages", e);
        }

        try {
            sendChunks(remoteAddress, chunks);
        } catch (Exception e) {
            throw new PlutoClientException("Error sending " + chunks.size() + " to " + remoteAddress, e);
        }
    }

    /**
     * Invalid items are logged and left out, so the list can be shorter than the batch, or empty.
     */
    private List<String> buildMessages(List<PlutoData> datas)
    {
        List<String> messages = Lists.newArrayList();
        for (PlutoData data : datas) {
            if (!data.isValid()) {
                logger.warn("Skipping metric to publish: Incomplete data ({}).", data.toShortString());
                continue;
            }

            messages.add(buildMessage(data));
        }

        return messages;
    }

    /**
     * Builds one StatsD line from the name, ':', the value, '|' and the type; escapeName has
     * already replaced any ':' and '|' in the name.
     */
    private String buildMessage(PlutoData data)
    {
        return resolveName(data) + ":" + data.getValue() + "|" + data.getStatsdType();
    }

    /**
     * Packs messages greedily in order, and each one needs its length plus one byte for the
     * newline. With 512-byte chunks, messages of 300, 250 and 100 bytes give two chunks. The first
     * holds 300 bytes, because 251 exceeds the 212 bytes left. The second holds 351 bytes: the
     * 250-byte message, a newline and the 100-byte message, since 101 fits in the 262 bytes left.
     */
    private List<byte[]> buildChunks(List<String> messages, int chunkSize)
    {
        List<byte[]> result = Lists.newArrayList();

        byte[] currentChunk = new byte[chunkSize];
        int chunkPosition = 0;

        for (String message : messages) {
            byte[] messageBytes = message.getBytes();
            if (messageBytes.length > chunkSize) {
                logger.warn("Unable to send metric buffer: Chunk too large (size: {}; max: {}).",
                        messageBytes.length, chunkSize);

                continue;
            }

            int availableChunkSize = currentChunk.length - chunkPosition;
            // A message that does not fit closes the current chunk, trimmed to its used length,
            // and the next chunk starts with no leading separator.
            if ((messageBytes.length + 1) > availableChunkSize) {
                // add partial chunk to our result
                result.add(Arrays.copyOf(currentChunk, chunkPosition));

                // start a new chunk
                currentChunk = new byte[chunkSize];
                chunkPosition = 0;
            } else if (chunkPosition > 0) {
                // add separator between chunks
                currentChunk[chunkPosition] = (byte) '\n';
                chunkPosition++;
            }

            // copy metric bytes to current chunk
            System.arraycopy(messageBytes, 0, currentChunk, chunkPosition, messageBytes.length);
            chunkPosition += messageBytes.length;
        }

        // copy latest chunk to result
        if (chunkPosition > 0) {
            result.add(Arrays.copyOf(currentChunk, chunkPosition));
        }

        return result;
    }

    /**
     * Each chunk goes out as its own datagram. An IOException stops the loop and leaves later
     * chunks unsent, and errors from close are ignored so they do not replace that exception.
     */
    private void sendChunks(InetSocketAddress against, List<byte[]> chunks) throws IOException
    {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            for (byte[] chunk : chunks) {
                socket.send(new DatagramPacket(chunk, chunk.length, against));
            }
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The manager's log lines print the client through this text.
     */
    @Override
    public String toString()
    {
        return "Statsd Client: " + remoteAddress;
    }

    private static InetSocketAddress parseInetAddress(String address)
    {
        address = fixAddress(address);

        String hostname;
        int port;

        if (address.contains(":")) {
            String[] addressArr = address.split(":");
            hostname = addressArr[0];
            port = Integer.valueOf(addressArr[1]);
        } else {
            hostname =  StringUtil.nonEmpty(address, DEFAULT_HOSTNAME);
            port = DEFAULT_PORT;
        }

        return new InetSocketAddress(hostname, port);
    }

    private static String fixAddress(String address)
    {
        // trim protocol part (if any)
        address = address.replaceFirst("^\\w+://", "");

        // trim trailing slash (if any)
        address = StringUtil.removeIfTrailing(address, "/");

        return address;
    }

}
