/*
 * Checks PacketManager's Bluetooth framing by connecting two instances that share one key, one
 * acting as phone and one as timer. chunkMessages splits a serialized OrbitPbApi message into
 * small headed packets, and handlePacket reassembles them. It returns null until the last packet
 * arrives and throws IllegalStateException on a packet it cannot place. The receive helper
 * enforces that null-until-last rule, and apList builds messages of chosen size.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.OrbitPbApi_ApList;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.OrbitPbApi_ApListEntry;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.OrbitPbApi_Message;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.OrbitPbApi_SecType;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.PacketManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The BLE framing of PacketManager, phone to timer and back, with the same link key on both ends. */
public class PacketManagerTest {

    /**
     * Sixteen ASCII bytes, set on both ends so each can read what the other sends.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private static PacketManager end(byte[] key) {
        PacketManager manager = new PacketManager();
        manager.setKey(key);
        return manager;
    }

    /**
     * Each entry adds bytes, so six entries give a message that needs more than five packets.
     */
    private static OrbitPbApi_Message apList(int entries) {
        OrbitPbApi_ApList.Builder list = OrbitPbApi_ApList.newBuilder();
        for (int i = 0; i < entries; i++) {
            list.addEntries(OrbitPbApi_ApListEntry.newBuilder().setSsid(ByteString.copyFromUtf8("Network " + i))
                    .setName("Network " + i).setRssi(40 + i).setSecType(OrbitPbApi_SecType.wpa2));
        }
        // The timestamp is fixed so two separate builds of the same list compare equal, as the
        // tests below require.
        return OrbitPbApi_Message.newBuilder().setTimestampIso8601("2024-05-01T10:00:00+0000").setApList(list).build();
    }

    /**
     * Every packet but the last must return null; the result for the last packet is returned.
     */
    private static OrbitPbApi_Message receive(PacketManager receiver, List<byte[]> packets) {
        OrbitPbApi_Message message = null;
        for (int i = 0; i < packets.size(); i++) {
            message = receiver.handlePacket(packets.get(i));
            if (i < packets.size() - 1) {
                assertNull(message);
            }
        }
        return message;
    }

    @Test
    public void messagesCrossTheLinkInNumberedPacketsEitherWay() {
        PacketManager phone = end(KEY);
        PacketManager timer = end(KEY);
        OrbitPbApi_Message big = apList(6);

        List<byte[]> first = phone.chunkMessages(big.toByteArray());
        assertTrue(first.size() > 5);
        for (int i = 0; i < first.size(); i++) {
            byte[] packet = first.get(i);
            // Each packet is a 4-byte header plus at least one payload byte, and never more than
            // 20 bytes.
            assertTrue(packet.length > 4 && packet.length <= 20);
            // Header bytes: message sequence (0 for the first), a zero, the packet's index and the
            // packet count.
            assertEquals(Arrays.asList(0, 0, i, first.size()), Arrays.asList((int) packet[0], (int) packet[1], (int) packet[2], (int) packet[3]));
        }
        assertEquals(big, receive(timer, first));
        List<byte[]> second = phone.chunkMessages(apList(0).toByteArray());
        // The phone's second message carries sequence 1.
        assertEquals(1, second.get(0)[0]);
        assertEquals(apList(0), receive(timer, second));

        // and back from the timer, whose sequence numbers are its own
        List<byte[]> reply = timer.chunkMessages(big.toByteArray());
        // The timer numbers its own sends from 0, whatever it has received.
        assertEquals(0, reply.get(0)[0]);
        assertEquals(big, receive(phone, reply));
    }

    @Test
    public void aBadPacketDropsTheMessageInProgressAndTheNextOneStillArrives() {
        PacketManager phone = end(KEY);
        PacketManager timer = end(KEY);
        List<byte[]> packets = phone.chunkMessages(apList(3).toByteArray());

        // The first packet starts a message; every rejection below also throws that partial
        // message away.
        timer.handlePacket(packets.get(0));
        expectRejected(timer, packets.get(2));
        // Packet 1 is refused even though it would follow packet 0, because the rejection of
        // packet 2 dropped the message in progress.
        expectRejected(timer, packets.get(1));
        // A 21-byte packet is over the 20-byte limit.
        expectRejected(timer, Arrays.copyOf(packets.get(0), 21));
        // Index 3 of a count of 3 lies past the last index, 2.
        expectRejected(timer, new byte[] {0, 0, 3, 3, 1});

        // After all the rejections the full sequence still assembles into the same message.
        assertEquals(apList(3), receive(timer, packets));
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so an accepted packet fails
     * the test.
     */
    private static void expectRejected(PacketManager receiver, byte[] packet) {
        try {
            receiver.handlePacket(packet);
            fail("packet accepted");
        } catch (IllegalStateException expected) {
            // the partial message is gone
        }
    }
}
