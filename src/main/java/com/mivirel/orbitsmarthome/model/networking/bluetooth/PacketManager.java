/*
 * Turns protobuf messages into encrypted BLE packets for writing, and reassembles received packets
 * back into messages. On the way out, chunkMessages encrypts through crypt, puts the IV in front
 * and slices the result, stamping each packet with a rolling 16-bit sequence. On the way in,
 * handlePacket collects pieces in mIncoming while checking sequence, count and index, then
 * decrypts and parses once the last piece lands. setKey must run before either direction or
 * buildAesMessage, because keySpec throws when no key is set. reset and setKey both discard a
 * partly received message.
 */
package com.mivirel.orbitsmarthome.model.networking.bluetooth;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.OrbitPbApi_Message;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frames serialized OrbitPbApi messages for the BLE link, both ways, encrypted with the link key.
 * <p>
 * A message is encrypted with AES/CBC/PKCS5Padding under a fresh random IV, and the IV followed
 * by the ciphertext is cut into 16-byte pieces. Each piece goes out as one packet of at most 20
 * bytes (the default ATT payload): a 4-byte header, then the piece.
 * <pre>
 *   [0..1] message sequence number, little-endian (see intToByteArray)
 *   [2]    index of this packet within the message
 *   [3]    number of packets in the message
 * </pre>
 * The AES-init packet is the key check value: the link key encrypting one zero block, which lets
 * the timer confirm that the key it received is the one in use.
 * <p>
 * Methods are synchronized: packets are received and messages chunked on different threads.
 */
public class PacketManager {
    private static final int MAX_PACKET_SIZE = 20;
    private static final int HEADER_SIZE = 4;
    /**
     * 16 bytes of payload per packet, the same as the AES block and IV size, so the IV exactly
     * fills the first packet.
     */
    private static final int PAYLOAD_SIZE = MAX_PACKET_SIZE - HEADER_SIZE;
    /**
     * Bounded by the one-byte count field in the header.
     */
    private static final int MAX_PACKET_COUNT = 255;
    private static final int IV_SIZE = 16;

    private final SecureRandom mRandom = new SecureRandom();

    private byte[] mKey;
    /**
     * Next outgoing sequence number, kept within 0..65535 so it fits the two header bytes.
     */
    private int mSequence;

    // The message being reassembled, or null between messages.
    private ByteArrayOutputStream mIncoming;
    private int mIncomingSequence;
    private int mIncomingCount;
    /**
     * Index expected for the next packet of mIncoming; only meaningful while mIncoming is
     * non-null.
     */
    private int mIncomingNext;

    /**
     * Drops any partly received message and restarts the outgoing sequence numbers. The key is
     * kept.
     */
    public synchronized void reset() {
        mSequence = 0;
        mIncoming = null;
    }

    /**
     * Sets the 16-byte AES-128 link key for a new connection and resets the packet state.
     */
    public synchronized void setKey(byte[] key) {
        // Copied, so a caller changing its array afterwards cannot alter the key in use.
        mKey = key == null ? null : Arrays.copyOf(key, key.length);
        reset();
    }

    public synchronized byte[] getKey() {
        return mKey == null ? null : Arrays.copyOf(mKey, mKey.length);
    }

    /**
     * Little-endian, as BLE fields are: the first 2 bytes hold the low 16 bits.
     */
    public static byte[] intToByteArray(int value) {
        // For example, 0x1234 gives {0x34, 0x12, 0x00, 0x00}; chunkMessages uses only the first
        // two bytes.
        return new byte[] {
                (byte) value,
                (byte) (value >>> 8),
                (byte) (value >>> 16),
                (byte) (value >>> 24)
        };
    }

    /**
     * The packet for the AES-init characteristic: the key check value (16 bytes).
     */
    public synchronized byte[] buildAesMessage() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec());
            // ECB without padding on exactly one block, so the result is always 16 bytes.
            return cipher.doFinal(new byte[16]);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts one serialized message and splits it into packets to be written in order.
     */
    public synchronized ArrayList<byte[]> chunkMessages(byte[] message) {
        byte[] iv = new byte[IV_SIZE];
        mRandom.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, message, 0, message.length);

        byte[] body = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, body, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, body, IV_SIZE, encrypted.length);

        // Ceiling division. Example: a 20-byte message pads to 32 bytes of ciphertext; with the
        // 16-byte IV that is 48 bytes, or 3 packets. The largest body allowed is 255 * 16 = 4080
        // bytes.
        int count = (body.length + PAYLOAD_SIZE - 1) / PAYLOAD_SIZE;
        // The check comes before a sequence number is taken, so a rejected message leaves
        // mSequence unchanged.
        if (count > MAX_PACKET_COUNT) {
            throw new IllegalArgumentException("Message too long for the link: " + message.length + " bytes");
        }

        byte[] sequence = intToByteArray(mSequence);
        // Wraps from 65535 back to 0.
        mSequence = (mSequence + 1) & 0xFFFF;

        ArrayList<byte[]> packets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int offset = i * PAYLOAD_SIZE;
            // The body is the IV plus padded ciphertext, always a multiple of 16, so every packet
            // here comes out full.
            int length = Math.min(PAYLOAD_SIZE, body.length - offset);
            byte[] packet = new byte[HEADER_SIZE + length];
            System.arraycopy(sequence, 0, packet, 0, 2);
            // The byte casts keep index and count within 0..255; handlePacket reads them back
            // unsigned.
            packet[2] = (byte) i;
            packet[3] = (byte) count;
            System.arraycopy(body, offset, packet, HEADER_SIZE, length);
            packets.add(packet);
        }
        return packets;
    }

    /**
     * Takes the next received packet. Returns the message once its last packet has arrived, and
     * null before that. A malformed, out-of-order or undecryptable packet throws
     * IllegalStateException and drops the partial message.
     */
    public synchronized OrbitPbApi_Message handlePacket(byte[] packet) {
        // A packet must carry at least one payload byte after the header and fit within 20 bytes.
        if (packet == null || packet.length <= HEADER_SIZE || packet.length > MAX_PACKET_SIZE) {
            mIncoming = null;
            throw new IllegalStateException("Malformed packet");
        }
        // Reads back the two little-endian bytes written by chunkMessages; masking with 0xFF stops
        // sign extension.
        int sequence = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
        int index = packet[2] & 0xFF;
        int count = packet[3] & 0xFF;
        if (index >= count) {
            mIncoming = null;
            throw new IllegalStateException("Malformed packet header");
        }

        // Index 0 always starts a new message and silently discards any unfinished one.
        if (index == 0) {
            mIncoming = new ByteArrayOutputStream(count * PAYLOAD_SIZE);
            mIncomingSequence = sequence;
            mIncomingCount = count;
        } else if (mIncoming == null || sequence != mIncomingSequence || count != mIncomingCount || index != mIncomingNext) {
            mIncoming = null;
            throw new IllegalStateException("Packet out of order");
        }
        mIncoming.write(packet, HEADER_SIZE, packet.length - HEADER_SIZE);
        mIncomingNext = index + 1;
        if (mIncomingNext < count) {
            return null;
        }

        byte[] body = mIncoming.toByteArray();
        mIncoming = null;
        // At least one ciphertext byte must follow the IV, or there is nothing to decrypt.
        if (body.length <= IV_SIZE) {
            throw new IllegalStateException("Message too short");
        }
        byte[] iv = Arrays.copyOf(body, IV_SIZE);
        // Decrypts straight from the assembled body, skipping the IV prefix.
        byte[] message = crypt(Cipher.DECRYPT_MODE, iv, body, IV_SIZE, body.length - IV_SIZE);
        try {
            return OrbitPbApi_Message.parseFrom(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] crypt(int mode, byte[] iv, byte[] input, int offset, int length) {
        try {
            // A new Cipher per call carries no state between messages, each of which has its own
            // IV.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, keySpec(), new IvParameterSpec(iv));
            return cipher.doFinal(input, offset, length);
        } catch (GeneralSecurityException e) {
            // Includes a wrong key or corrupted data on decryption (bad padding).
            throw new IllegalStateException(e);
        }
    }

    private SecretKeySpec keySpec() {
        if (mKey == null) {
            throw new IllegalStateException("No link key set");
        }
        return new SecretKeySpec(mKey, "AES");
    }
}
