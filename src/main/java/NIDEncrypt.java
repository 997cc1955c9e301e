import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block cipher of an encrypted account, the one httpLogin announces as "BLWF": Blowfish with
 * the first NifEncr.BLOCKCIPHER_KEYBITS bits of the key. Every call works on whole 8-byte blocks,
 * which the callers pad, each block on its own (no chaining), so that a file cut into chunks
 * decrypts chunk by chunk. The result goes to dst, which may be src itself.
 */
public class NIDEncrypt
{
    public void BlockCipher_EncryptBlock(byte[] key, byte[] dst, int dstOff, byte[] src, int srcOff, int len)
    {
        run(Cipher.ENCRYPT_MODE, key, dst, dstOff, src, srcOff, len);
    }

    public void BlockCipher_DecryptBlock(byte[] key, byte[] dst, int dstOff, byte[] src, int srcOff, int len)
    {
        run(Cipher.DECRYPT_MODE, key, dst, dstOff, src, srcOff, len);
    }

    private void run(int mode, byte[] key, byte[] dst, int dstOff, byte[] src, int srcOff, int len)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, 0, NifEncr.BLOCKCIPHER_KEYBITS / 8, "Blowfish"));
            cipher.doFinal(src, srcOff, len, dst, dstOff);
        }
        catch (GeneralSecurityException e)
        {
            // Blowfish is part of every JDK, and the callers always pass whole blocks
            throw new IllegalStateException(e);
        }
    }
}
