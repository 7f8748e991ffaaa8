package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of local files and small values: the key comes from the password by
 * PBKDF2 (HMAC-SHA256) with a random salt, and the data is sealed with AES-256/GCM, so a wrong
 * password or a changed byte fails the decryption. An encrypted file is "DXENC1", the 16-byte
 * salt, the 12-byte IV and the sealed data; it replaces the file in place.
 */
public final class FileCrypto {
    private static final byte[] MAGIC = { 'D', 'X', 'E', 'N', 'C', '1' };
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;
    private static final SecureRandom random = new SecureRandom();

    private FileCrypto() {
    }

    public static void encryptFile(String password, String path) throws IOException {
        File file = new File(path);
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, deriveKey(password, salt), iv);
            try (InputStream in = new FileInputStream(file)) {
                replace(file, in, cipher, concat(MAGIC, salt, iv));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt " + path + ": " + e.getMessage(), e);
        }
    }

    /** Fails, leaving the file as it was, when the password is wrong or the file is not ours. */
    public static void decryptFile(String password, String path) throws IOException {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            int headLength = MAGIC.length + SALT_LENGTH + IV_LENGTH;
            byte[] head = in.readNBytes(headLength);
            if (head.length < headLength || !Arrays.equals(Arrays.copyOf(head, MAGIC.length), MAGIC)) {
                throw new IOException("Not a file encrypted by this program: " + path);
            }
            byte[] salt = Arrays.copyOfRange(head, MAGIC.length, MAGIC.length + SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(head, MAGIC.length + SALT_LENGTH, head.length);
            replace(file, in, cipher(Cipher.DECRYPT_MODE, deriveKey(password, salt), iv), new byte[0]);
        } catch (AEADBadTagException e) {
            throw new IOException("Wrong password, or the file is damaged: " + path, e);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + path + ": " + e.getMessage(), e);
        }
    }

    /** The AES key for a password and salt. */
    public static SecretKey deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        char[] chars = password != null ? password.toCharArray() : new char[0];
        PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    }

    /** The IV followed by the sealed data. */
    public static byte[] encrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] iv = randomBytes(IV_LENGTH);
        return concat(iv, cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data));
    }

    /** Reads back what encrypt wrote; AEADBadTagException for another key or changed data. */
    public static byte[] decrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new AEADBadTagException("Too short");
        }
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
                .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** Writes head and the rest of in through the cipher to a file beside target, then swaps it in. */
    private static void replace(File target, InputStream in, Cipher cipher, byte[] head)
            throws IOException, GeneralSecurityException {
        File temp = File.createTempFile(target.getName(), ".tmp", target.getAbsoluteFile().getParentFile());
        boolean done = false;
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(head);
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    byte[] part = cipher.update(buffer, 0, n);
                    if (part != null) {
                        out.write(part);
                    }
                }
                out.write(cipher.doFinal());
            }
            in.close();
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            done = true;
        } finally {
            if (!done) {
                temp.delete();
            }
        }
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
