public class NifEncr
{
    /**
     * Key length in bits; 128 bits is 16 bytes.
     */
    static final int
        BLOCKCIPHER_KEYBITS = 128;    // encryption key length in bits

}
