/*
 * Stand-in for the end-to-end crypto module of the Matrix SDK (olm/megolm), which needs a native
 * library that no package registry serves. It never starts: MXSession.isCryptoEnabled() is false,
 * so rooms marked encrypted send and show their events unencrypted. It makes no room keys of its own;
 * key export and import use the Matrix key export file format (PBKDF2-SHA512, AES-256-CTR,
 * HMAC-SHA256) on the room keys it holds: those imported.
 */
package org.gallarel.androidsdk.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import android.util.Base64;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.crypto.data.MXDeviceInfo;
import org.gallarel.androidsdk.rest.callback.ApiCallback;

public class MXCrypto {
    /**
     * Told of room key requests from the user's other devices.
     */
    public interface IRoomKeysRequestListener {
        void onRoomKeyRequest(IncomingRoomKeyRequest request);

        void onRoomKeyRequestCancellation(IncomingRoomKeyRequestCancellation request);
    }

    private final MXDeviceInfo mMyDevice;

    private final List<IRoomKeysRequestListener> mRoomKeysRequestListeners = new ArrayList<>();

    /** The room keys (session data objects of the export format) this device holds. */
    private final JSONArray mRoomKeys = new JSONArray();

    private static final String HEADER = "-----BEGIN MEGOLM SESSION DATA-----";
    private static final String TRAILER = "-----END MEGOLM SESSION DATA-----";
    private static final int ROUNDS = 100000;

    public MXCrypto(MXSession session) {
        mMyDevice = new MXDeviceInfo(session.getCredentials().deviceId);
    }

    /**
     * Always false here, as this module never starts; in the SDK it turns true once the module has
     * started.
     */
    public boolean isStarted() {
        return false;
    }

    public MXDeviceInfo getMyDevice() {
        return mMyDevice;
    }

    /**
     * Listeners are only stored and nothing here ever calls them, whereas the SDK tells them of
     * key requests from the user's other devices.
     */
    public void addRoomKeysRequestListener(IRoomKeysRequestListener listener) {
        mRoomKeysRequestListeners.add(listener);
    }

    /**
     * Exports only sessions imported earlier, so with none the encrypted JSON is [], whereas the
     * SDK exports the sessions of its own store.
     */
    public void exportRoomKeys(String password, ApiCallback<byte[]> callback) {
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(salt);
            new SecureRandom().nextBytes(iv);
            iv[8] &= 0x7f;   // bit 63 clear
            byte[][] keys = keys(password, salt, ROUNDS);
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            byte[] cipherText = aes.doFinal(mRoomKeys.toString().getBytes(StandardCharsets.UTF_8));
            ByteBuffer body = ByteBuffer.allocate(1 + 16 + 16 + 4 + cipherText.length + 32);
            body.put((byte) 1).put(salt).put(iv).putInt(ROUNDS).put(cipherText);
            body.put(hmac(keys[1], body.array(), body.position()));
            String text = HEADER + "\n" + Base64.encodeToString(body.array(), Base64.DEFAULT) + TRAILER + "\n";
            callback.onSuccess(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            callback.onUnexpectedError(e);
        }
    }

    public void importRoomKeys(byte[] roomKeysAsArray, String password, ApiCallback<Void> callback) {
        try {
            String text = new String(roomKeysAsArray, StandardCharsets.UTF_8).trim();
            if (!text.startsWith(HEADER) || !text.endsWith(TRAILER)) {
                throw new IllegalArgumentException("Header line not found");
            }
            ByteBuffer body = ByteBuffer.wrap(Base64.decode(text.substring(HEADER.length(), text.length() - TRAILER.length()), Base64.DEFAULT));
            if (body.remaining() < 1 + 16 + 16 + 4 + 32 || body.get() != 1) {
                throw new IllegalArgumentException("Unsupported version");
            }
            byte[] salt = new byte[16];
            byte[] iv = new byte[16];
            body.get(salt).get(iv);
            byte[][] keys = keys(password, salt, body.getInt());
            int end = body.limit() - 32;
            if (!MessageDigest.isEqual(hmac(keys[1], body.array(), end), Arrays.copyOfRange(body.array(), end, body.limit()))) {
                throw new IllegalArgumentException("Authentication check failed: incorrect password?");
            }
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            JSONArray imported = new JSONArray(new String(aes.doFinal(body.array(), body.position(), end - body.position()), StandardCharsets.UTF_8));
            // Imported sessions are only appended to the list, duplicates included, and decrypt
            // nothing, whereas the SDK loads them for decrypting room events.
            for (int i = 0; i < imported.length(); i++) {
                mRoomKeys.put(imported.get(i));
            }
            callback.onSuccess(null);
        } catch (Exception e) {
            callback.onUnexpectedError(e);
        }
    }

    /** The AES key and the HMAC key derived from the password. */
    private static byte[][] keys(String password, byte[] salt, int rounds) throws Exception {
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, 512)).getEncoded();
        return new byte[][]{Arrays.copyOfRange(derived, 0, 32), Arrays.copyOfRange(derived, 32, 64)};
    }

    private static byte[] hmac(byte[] key, byte[] data, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
