import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 fingerprint: update with the bytes, then md5final fills the first 16 bytes of its argument.
 */
public class MD5
{
    private MessageDigest m_digest;

    public MD5()
    {
        try
        {
            m_digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform is required to have MD5
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] buf, int offset, int length)
    {
        m_digest.update(buf, offset, length);
    }

    public void md5final(byte[] digest)
    {
        System.arraycopy(m_digest.digest(), 0, digest, 0, 16);
    }
}
