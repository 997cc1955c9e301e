/*
 * Implements the client side of a file-storage protocol whose binary messages travel as HTTP POST
 * bodies. Each request is built in the shared cl_msgBuffer and sent by sendRequestReceiveResponse
 * over a new socket; the reply overwrites the buffer, with a status byte at offset 4 and data from
 * offset 5. NIDIO_Init stores the server and proxy settings and the passphrase digest.
 * getDirImage2 then checks the user and logs in, which fixes the session id and shared secret that
 * setRequestSession advances before every later request, and turns the server's sync data into
 * flat directory and file tables for the Enumerate methods to walk. Uploads run through addFile
 * and downloads through copyDown, both in 32 KiB steps; the socket, buffers, keys and time offset
 * are static, so two requests in flight at once would overwrite each other's state.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;

import netscape.security.PrivilegeManager;

public class NIDIO
{
    /**
     * Capacity of cl_msgBuffer, one byte under 64 KiB. Requests are assembled in that buffer and
     * replies overwrite it, so both a request and its reply must fit in 65535 bytes.
     */
    final static int MSG_BUFFER_SIZE = (64 * 1024) - 1;
    /**
     * Largest piece moved in one round by the raw send and receive loops, and the size of the
     * temporary HTTP receive buffer: 33792 bytes, which is 1024 bytes more than a 32 KiB data
     * chunk.
     */
    final static int MAXIMUM_BUFFER_SIZE = 33 * 1024;
    /**
     * Width of the length field at the start of each message, and of the offset that frames each
     * block in WRITE_SELECTED data.
     */
    final static int NIDIO_MESSAGE_HEADER_LEN = 4;

    // Client constants
    static int cl_machineId = 0xFFFE;    		// Assigned by server at login
    /**
     * Machine name sent in every login request; cl_machineId above starts at 0xFFFE and is
     * replaced by the two-byte id at offset 5 of the login reply.
     */
    final static String cl_machineName = "Browser";

    final static String NDRIVE_LOGICAL_FOLDER = "iFolder";
    /**
     * Size of the scratch buffers for encoded names. convertToServerName fills FM_ENC_LEN(n) +
     * FM_UCV_LEN(n) bytes for n characters, so the longest name a length byte can describe, 255
     * characters, takes 512 + 32 = 544 bytes.
     */
    final static int FM_MAX_NAME	= 560;	// max name length, in bytes

    // Server error codes
    static final int NIFSRVR_SUCCESS				= 0;
    /**
     * Status codes that the server puts in byte 4 of a reply. sendRequestReceiveResponse returns
     * that byte masked to 0..255, so these compare directly with its result, and 0 means success.
     */
    static final int NIFSRVR_WINSOCK_ERROR			= 255;
    static final int NIFSRVR_MACHINE_NAME_IN_USE		= 254;
    static final int NIFSRVR_DID_NOT_FOUND			= 253;
    static final int NIFSRVR_USER_EXISTS			= 252;
    static final int NIFSRVR_COPYDOWN_NOT_ACTIVE		= 251;
    static final int NIFSRVR_COPYUP_NOT_ACTIVE		= 249;
    static final int	NIFSRVR_FX_FAILED				= 248;
    static final int	NIFSRVR_AUTHENTICATION_ERROR		= 247;
    static final int	NIFSRVR_FID_NOT_FOUND			= 246;
    static final int	NIFSRVR_MAX_USERS_EXCEEDED		= 245;
    static final int NIFSRVR_SERVER_IO_ERROR			= 244;
    static final int NIFSRVR_SUPERCEEDED				= 243;
    static final int NIFSRVR_DIR_FILE_CONFLICT		= 242;
    static final int NIFSRVR_NOT_ENOUGH_SPACE		= 241;
    static final int NIFSRVR_OUT_OF_SPACE			= 240;
    static final int NIFSRVR_NO_HASH_DATA			= 239;
    static final int NIFSRVR_SYNC_IN_PROGRESS		= 238;
    static final int NIFSRVR_DIR_CONFLICT			= 237;
    static final int NIFSRVR_DIR_NOT_EMPTY			= 236;
    static final int NIFSRVR_PROTOCOL_ERROR			= 235;
    static final int NIFSRVR_PROTOCOL_VER_ERROR		= 234;
    static final int NIFSRVR_ENCRYPTION_MISMATCH		= 233;
    static final int NIFSRVR_URP_NOT_FOUND			= 232;
    static final int NIFSRVR_ACCOUNT_INIT_ERROR		= 231;
    static final int NIFSRVR_INVALID_PASSPHRASE		= 230;
    static final int NIFSRVR_NEW_DIR_IS_CHILD		= 229;
    static final int NIFSRVR_CORRUPTED_DATA			= 228;
    static final int NIFSRVR_NO_CHANGE				= 227;
    static final int NIFSRVR_SHUTTING_DOWN			= 226;
    static final int NIFSRVR_UNKNOWN_USER			= 225;
    static final int NIFSRVR_NO_FILE					= 224;
    static final int NIFSRVR_USERNAMEMISMATCH		= 223;
    static final int NIFSRVR_BAD_SESSION_ID			= 222;
    static final int NIFSRVR_PKI_ERROR				= 221;
    static final int NIFSRVR_WRITE_ERROR			= 219;

    static final int NIFSRVR_FX_FAILED1			    = 215;
    static final int NIFSRVR_FX_FAILED2			    = 214;
    static final int NIFSRVR_FX_FAILED3			    = 213;
    static final int NIFSRVR_FX_FAILED4			    = 212;
    static final int NIFSRVR_FX_FAILED5			    = 211;
    static final int NIFSRVR_FX_FAILED6			    = 210;
    static final int NIFSRVR_FX_FAILED7				= 209;
    static final int NIFSRVR_FX_FAILED8				= 208;
    static final int NIFSRVR_FX_FAILED9				= 207;
    static final int NIFSRVR_FX_FAILED10			= 206;
    static final int NIFSRVR_FX_FAILED11			= 205;
    static final int NIFSRVR_FX_FAILED12			= 204;
    static final int NIFSRVR_FX_FAILED13			= 203;
    static final int NIFSRVR_FX_FAILED14			= 202;
    static final int NIFSRVR_FX_FAILED15			= 201;
    static final int NIFSRVR_FX_FAILED16			= 200;
    static final int NIFSRVR_FX_FAILED17			= 199;
    static final int NIFSRVR_FX_FAILED18			= 198;
    static final int NIFSRVR_FX_FAILED19			= 197;

    // Send and receive failures
    static final int	NIFSRVR_SEND_FAILED			    = -1;
    /**
     * Returned by sendRequestReceiveResponse when the HTTP send or receive fails; being negative,
     * they cannot clash with a status byte.
     */
    static final int	NIFSRVR_RECV_FAILED			    = -2;

    public final static int BUFFER_SIZE         = 1024 * 1024;
    /**
     * Size of each WRITE_FILE and READ_FILE data piece and of each WRITE_HASH_DATA chunk. A
     * READ_FILE reply shorter than this marks the end of a download.
     */
    public final static int BUFFER_CHUNK        = 32 * 1024;
    public final static int MAX_RETRIES         = 4;

    // Client error codes
    public final static int  NIFCLNT_SUCCESS                              =  0;
    /**
     * Client-side error codes. The ones below are all negative, so they stay apart from the 0..255
     * server status codes; methods here compare results with NIFCLNT_SUCCESS, which is 0.
     */
    public final static int  NIFCLNT_ERROR                                = -101;
    public final static int  NIFCLNT_BADSERVERADDRESS                     = -102;
    public final static int  NIFCLNT_WSASTARTUPFAILED                     = -103;
    public final static int  NIFCLNT_ERROROPENINGSOCKET                   = -104;
    public final static int  NIFCLNT_CONNECTFAILED                        = -105;
    public final static int  NIFCLNT_SENDFAILED                           = -106;
    public final static int  NIFCLNT_RECVFAILED                           = -107;
    public final static int  NIFCLNT_TITLEMISSING                         = -108;
    public final static int  NIFCLNT_PARSEDERROR                          = -109;
    public final static int  NIFCLNT_SESSIONEXPIRED                       = -110;
    public final static int  NIFCLNT_CANCELLED                            = -111;
    public final static int  NIFCLNT_INTERNALSERVERERROR                  = -112;
    public final static int  NIFCLNT_NOTLOGGEDIN                          = -113;
    public final static int  NIFCLNT_GETFILEVFSKEYNOTFOUND                = -114;
    public final static int  NIFCLNT_MYFILESFOLDERMISSING                 = -115;
    public final static int  NIFCLNT_GETDIRTREEFAILURE                    = -116;
    public final static int  NIFCLNT_FILE_LEN_ERR                         = -150;
    public final static int  NIFCLNT_NO_PERM_ERR                          = -151;
    public final static int  NIFCLNT_SPACE_ALLOC_ERR                      = -152;
    public final static int  NIFCLNT_DB_ACCESS_ERR                        = -153;
    public final static int  NIFCLNT_COLLISION_ERR                        = -154;
    public final static int  NIFCLNT_UNKNOWN_ERR                          = -155;
    public final static int  NIFCLNT_FILESYNC_ERR                         = -156;
    public final static int  NIFCLNT_ERR_AQUA_LOGIN			      = -200;
    public final static int  NIFCLNT_ERR_BROWSER_NOT_SUPPORTED	      = -201;
    public final static int  NIFCLNT_ERR_AQUA_INSTANCE_NOT_SPECIFIED      = -202;
    public final static int  NIFCLNT_ERR_USERID_NOT_SPECIFIED	      = -203;
    public final static int  NIFCLNT_ERR_PASSWD_NOT_SPECIFIED	      = -204;
    public final static int  NIFCLNT_ERR_USERID_NOT_FOUND		      = -205;
    public final static int  NIFCLNT_ERR_INVALID_PASSWD		      = -206;
    public final static int  NIFCLNT_ERR_PARTNER_NOT_FOUND		      = -207;
    public final static int  NIFCLNT_ERR_INVALID_PARTNER_PASSWD	      = -208;
    public final static int  NIFCLNT_ERR_AQUA_SESSION_LIMIT_REACHED       = -209;
    public final static int  NIFCLNT_ERR_USER_BLACKLISTED                 = -210;
    public final static int  NIFCLNT_ERR_DATABASE_ACCESS                  = -211;

    // Message types
    final static byte PROTOCOL_VERSION	= 9;
    /**
     * Message type codes written at byte 4 of a request; setRequestSession writes one there,
     * followed by the session id. PROTOCOL_VERSION is not a type: httpIsUser sends it as a
     * two-byte field.
     */
    final static byte	IS_USER	        = 0;
    final static byte	LOGIN	        = 1;
    final static byte	LOGOUT	        = 2;
    final static byte	SYNC_QUERY	    = 3;
    final static byte	DELETE_DIR	    = 4;
    final static byte	MOV_REN_DIR	    = 5;
    final static byte	ADD_DIR	        = 6;
    final static byte	OPEN_FILE	    = 7;
    final static byte	CREATE_FILE	    = 8;
    final static byte	READ_FILE	    = 9;
    final static byte	WRITE_FILE	    = 10;
    final static byte	CLOSE_FILE	    = 11;
    final static byte	DELETE_FILE	    = 12;
    final static byte	MOV_REN_FILE	= 13;
    final static byte	CLOSE_FILEW	    = 14;
    final static byte	GET_SERVER_TIME = 15;
    final static byte	SYNC_END	    = 16;
    final static byte   READ_HASH_DATA  = 17;
    final static byte   WRITE_HASH_DATA = 18;
    final static byte   READ_SELECTED   = 19;
    final static byte   WRITE_SELECTED  = 20;
    final static byte   COPY_FILE	    = 21;
    final static byte   GET_SYNC_DATA   = 22;
    final static byte	SYNC_BEGIN	    = 23;
    final static byte	OPEN_REF_FILE	= 24;

    // Size of hash code
    final static int HASH_SIZE			= 16;
    /**
     * Files are hashed in 4096-byte blocks, each giving a 16-byte digest, so a file of L bytes has
     * (L + 4095) / 4096 hashes. WRITE_SELECTED also moves data in blocks of this size.
     */
    final static int BLOCK_SIZE			= 4096;
    final static int MAX_SEG_SIZE		= 32400;
    final static int MAX_MSG_SIZE		= 32768;
    final static int HASH_MAX			= 32768;


    // Attributes
    final static int FM_DIRTY			= 0x80;
    /**
     * Bits of the FILEMAP flags byte. getDirImage2 tests FM_DIR to tell directories from files,
     * and createDirmap sets it for the home entry.
     */
    final static int FM_DIR				= 0x40;

    // FILEMAP offsets
    final static int OFFSET_FM_NAMELEN	= 0;
    /**
     * FILEMAP record layout: name length at 0, then 4-byte fields for the fid at 2, the sync index
     * at 6, the sync time at 10, the create time at 14, the update time at 18 and the length at
     * 22.
     */
    final static int OFFSET_FM_FID 		= (OFFSET_FM_NAMELEN + 2);
    final static int OFFSET_FM_SYNCIDX	= (OFFSET_FM_FID     + 4);
    final static int OFFSET_FM_SYNCTIME	= (OFFSET_FM_SYNCIDX + 4);
    final static int OFFSET_FM_CREATE	= (OFFSET_FM_SYNCTIME + 4);
    final static int OFFSET_FM_UPDATE	= (OFFSET_FM_CREATE	 + 4);
    final static int OFFSET_FM_LENGTH	= (OFFSET_FM_UPDATE  + 4);
    /**
     * The flags byte sits at a fixed offset of 31 rather than following the length field, so bytes
     * 26 to 30 are not named by these offsets; the encoded name starts at 32.
     */
    final static int OFFSET_FM_FLAGS	= 31;
    final static int OFFSET_FM_NAME		= (OFFSET_FM_FLAGS   + 1);


    /**
     * One byte more than the fixed header. addFile sizes a CLOSE_FILEW record as this plus the
     * encoded name length, and reads the records the server returns in steps of this size.
     */
    final static int SIZEOFFILEMAP 	= OFFSET_FM_NAME + 1;		// sizeof(FILEMAP) + 1

    // Sync object types (use byte)
    final static int SO_OBJ         = 0;
    /**
     * Type tags for the records in GET_SYNC_DATA data. Each record is one tag byte followed by a
     * body whose size depends on the tag, and SO_END stops the walk in getDirImage2.
     */
    final static int SO_DIR         = 1;
    final static int SO_DIR_IDS     = 2;
    final static int SO_FILE_IDS    = 3;
    final static int SO_FILEMAP     = 4;
    final static int SO_END         = 5;

    // SYNCOBJECT_OBJ attributes (objects) (no type byte)
    final static int OFFSET_SO_SYNCIDX  = 0;
    /**
     * Offsets inside an SO_OBJ body: sync index, used space and maximum space, 4 bytes each.
     */
    final static int OFFSET_SO_SPACE    = 4;
    final static int OFFSET_SO_MAXSPACE = 8;

    final static int sizeofSOBJ		    = OFFSET_SO_MAXSPACE + 4;		// sizeof(SOBJ)

    // SYNCOBJECT_DIR attributes (directories)
    final static int SD_PDID			= 0;
    /**
     * SO_DIR body: parent directory id at 0, directory id at 4 and another 4-byte field at 8, 12
     * bytes in all.
     */
    final static int SD_DID             = SD_PDID + 4;
    final static int SD_MRSYNCIDX       = SD_DID + 4;
    final static int sizeofSDIR         = SD_MRSYNCIDX + 4;		// sizeof(SDIR)


    /**
     * Fixed FILEMAP header size, 32 bytes; computeSizeofFILEMAP adds the encoded name size to it.
     */
    final static int    FM_SIZE = OFFSET_FM_NAME;

    final static byte [] crlf = new byte [] {0x0d, 0x0a};

    /**
     * Port used for HTTPS when the document base URL gives none. NIDIO_Init sets bUseHTTPS from
     * the protocol of the document base.
     */
    static final int SSL_PORT = 443;
    static boolean bUseHTTPS = false;
    /**
     * True when SecurityContext reports that browser and the page was not loaded from a file URL;
     * it makes NIDIO_Init load proxy settings from the preference file.
     */
    static boolean bIsCommunicator = false;

    /**
     * Connection for the current request, opened by httpConnect and closed by httpDisconnect.
     * NIDIO_Send and NIDIO_Recv use these streams, so a connection must be open before a request
     * is sent.
     */
    static Socket		 socket = null;
    static InputStream   input = null;
    static OutputStream  output = null;

    /**
     * Server address and port from NIDIO_Init. httpConnect uses the proxy fields instead when a
     * proxy host was found in the system properties.
     */
    static String		cl_HostIP			= null;
    static int           iPortNumber		= 80;
    /**
     * Host and port of the document base. httpsSendReqGetResp uses them when bUseHTTPS is still
     * true after NIDIO_Init.
     */
    static String        httpsHost  = "";
    static int           httpsPort= SSL_PORT;
    static boolean		 cl_useProxy 		= false;
    static String        cl_proxyHost;
    static int		 	 iProxyPort			= 80;
    static int           nextMapIndex;
    /**
     * Credentials kept by NIDIO_Init for getDirImage2. NIDIO_Init sets cl_passPhrase to an empty
     * string when none is given, and newUserDialog can replace it.
     */
    static String		 cl_userName;
    static String		 cl_passWord;
    static String		 cl_passPhrase;
    /**
     * Folder name added after a slash to the user name before hashing, and sent lowercased in the
     * login request.
     */
    final static String  cl_folderName		= "Home";
    /**
     * Set by httpLogin on success and cleared by httpLogout. NIDIO_Close and getDirImage2 log out
     * first when it is set.
     */
    static boolean		 bLoggedIn = false;
    static Applet    m_applet;

    /**
     * Nonzero when the login used a passphrase. httpLogin then sets both encryption flags, and the
     * upload, download, rename and listing code encrypts or decrypts names or file data with
     * cl_messageDigest.
     */
    static int 	cl_encryptionStatus = 0;
    static boolean  cl_encryptFileContents = false;
    static boolean  cl_encryptFileNames = false;
    /**
     * Records where getDirImage2 failed: 1 for the user check, 2 for the login, 3 for missing sync
     * data.
     */
    static int      cl_bAuthenticationFailed = 0;
    static int      cl_serverDbId = 0;

    // Working buffers
    static byte []	cl_msgBuffer    	= new byte[MSG_BUFFER_SIZE];

    static byte []  cl_dirmapBuffer 	= new byte[BUFFER_SIZE];
    /**
     * Copies of the FILEMAP records from the sync data plus the home entry, built by getDirImage2;
     * the directory and file tables hold byte offsets into it.
     */
    static byte []  cl_filemapTable;
    /**
     * Four ints per directory: its id, its parent id, its FILEMAP offset in cl_filemapTable, and
     * the index of its first file in cl_fileTable or -1. An entry with a negative id ends the
     * table.
     */
    static int  [] cl_dirTable;
    /**
     * FILEMAP offsets of files, grouped by directory, with each group ended by -1;
     * EnumerateNextFile stops at any value of 0 or less.
     */
    static int  [] cl_fileTable;
    /**
     * Id of the home directory, taken from the first SO_DIR record; path building stops when it
     * reaches this id.
     */
    static int cl_nRootId = -1;	// the value of your Home DID

    final static int MAX_KEY_LEN = 1024;

    static byte [] cl_serverPubKey = new byte[MAX_KEY_LEN];
    static byte [] cl_clientPublicKey = new byte[MAX_KEY_LEN];
    static byte [] cl_clientPrivateKey = new byte[MAX_KEY_LEN];
    /**
     * Digest of the passphrase, set by NIDIO_Init and newUserDialog, and passed to every block
     * encryption and decryption call.
     */
    static byte [] cl_messageDigest = new byte[HASH_SIZE];

    // Current file or directory to work on
    public static int m_curpid = -1;
    /**
     * Selection that the NIDIO_ wrapper methods act on: m_curid is the current file or directory
     * id and m_curpid is its parent; both are -1 until set.
     */
    public static int m_curid = -1;
    public static boolean m_isFile = false;
    /**
     * Directory id sent in SYNC_QUERY requests.
     */
    static int m_root_did = 0;

    static int m_curUserSpace = 0;
    static int m_maxUserSpace = 0;

    /**
     * Seconds to add to a local time to get server time. Times sent to the server add it and times
     * read back subtract it; checkTime keeps it current.
     */
    static int m_timeDelta = 0;

    // memory buffer to hold client hash table
    static int m_clientHashN;
    /**
     * Client block hashes from computeHashData, HASH_SIZE bytes per block, with m_clientHashN as
     * the block count; cleanHashData drops them.
     */
    static byte [] m_clientHashData;

    // memory buffer received from server
    static int m_serverHashN;
    /**
     * Server block hashes from readServerHashData; m_serverHashN is their byte total divided by
     * HASH_SIZE.
     */
    static byte [] m_serverHashData;

    // MD5 fingerprint
    static MessageDigest	cl_msgDigest;
    static KeyPairGenerator	cl_keyPairGenerator;

    // Session identifier
    static byte [] m_sessionId = new byte [20];
    /**
     * Four-byte value derived at login. Before each request, updateSessionId hashes it together
     * with bytes 4 to 19 of the 20-byte m_sessionId above.
     */
    static byte [] cl_userMachineSharedSecretHash = new byte[4];

    /**
     * Server time taken from the login reply.
     */
    static int cl_serverTime = 0;

    /**
     * Message of the last send or receive IOException; each call resets it to null first.
     */
    static String cl_sendExceptionMsg = null;
    static String cl_recvExceptionMsg = null;

    final static int HTTP_RESPONSE_MESSAGE_HEADER_LENGTH = 82;
    final static int HTTP_RESPONSE_MESSAGE_CONTENT_LENGTH_OFFSET = 73;

    /**
     * Counter that gives each POST from this instance its own path number, starting at 1.
     */
    int nRandomCount = 1;

    /**
     * Dialog reused by later newUserDialog calls once it has been created.
     */
    static FrameNewUser frameNewUser;

    /**
     * Uploads the local file as publicPath into the current directory m_curid and returns 1 on
     * success, 0 otherwise. A GET_SERVER_TIME request first checks that the server answers; its
     * reply data is not read. On success, id receives the new file id from addFile, size the local
     * length and time the current local seconds.
     */
    int NIDIO_UpLoad_File(String localPath, String publicPath, int[] id, int[] size, int[] time)
    {
        int[] flags = new int[1];
        int[] syncIdx = new int[1];

        // In that browser, the UniversalFileAccess privilege must be enabled before java.io can
        // touch local files.
        if(NifUtil.bIsNetscape)
        {
            if(SecurityContext.isCapableOf("UniversalFileAccess"))
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        File f = new File(localPath);
        int length = (int)f.length();

        int nResult;

        nResult = setRequestSession(GET_SERVER_TIME);
        NifUtil.setInt4Byte(cl_msgBuffer, 0, nResult);

        if(sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
            return 0;

        // Passes the local time as the sync, create and modify times, and 0 as the update time.
        nResult = addFile(localPath, m_curid, publicPath, id[0],
                 0, getLocalTime(), getLocalTime(),
                 length, getLocalTime(), id, flags, syncIdx);

        if (nResult != NIFCLNT_SUCCESS)
            return 0;

        size[0] = length;
        time[0] = getLocalTime();

        return 1;
    }

    /**
     * Reads one HTTP response from input and stores its body in pbyBuf. It returns the body
     * length; 0 for a non-200 status or for a response with neither Content-Length nor chunked
     * encoding; and a negative value when a read fails or the body does not fit. Headers are read
     * into a 33792-byte temporary buffer, and body bytes that arrive with them are copied first.
     */
    public int NIDIO_RecvBufferResponseMessage(byte[] pbyBuf, int nBufSize)
    {
        int nBytes = 0, nLength = 0;
        int nPos = 0;
        int nReceived = 0;
        // One byte is kept free so that a 0 can always follow the received data.
        byte[] pbyTemp = new byte[MAXIMUM_BUFFER_SIZE];
        StringBuffer strResult;

        if (nBufSize > pbyBuf.length)
            nBufSize = pbyBuf.length;

        int rc;
        // Loops only to skip interim 100 Continue responses. When no bytes beyond the interim
        // headers have arrived yet, a fresh read starts at the beginning of pbyTemp.
        while (true)
        {
            nBytes = 0;

            do
            {
                // Reads until a blank line (CR LF CR LF) has arrived, each time setting the byte
                // after the data to 0.
                rc = NIDIO_Recv(pbyTemp, nBytes, pbyTemp.length - 1 - nBytes);

                if(rc <= 0 )
                {
                    return -1;
                }

                nBytes += rc;
                pbyTemp[nBytes] = 0;
            } while (findStringCrLfCrLf(pbyTemp, 0 , nBytes) < 0);

            strResult = new StringBuffer();

            nPos = NifUtil.getStringCrLf(pbyTemp, 0, strResult);

            // Any status line other than 100 Continue, in either HTTP version, ends the loop with
            // that line in strResult.
            if (!strResult.toString().equals("HTTP/1.1 100 Continue") && !strResult.toString().equals("HTTP/1.0 100 Continue"))
                break;

            // Skip the headers of the interim response
            StringBuffer strLine;
            // Skips the header lines of the interim response up to its empty line.
            do
            {
                strLine = new StringBuffer();
                nPos = NifUtil.getStringCrLf(pbyTemp, nPos, strLine);
            } while (strLine.length() != 0 && nPos < nBytes);

            // If the final response already follows in the buffer, its status line is read here;
            // otherwise the outer loop reads again.
            if (nPos < nBytes)
            {
                strResult = new StringBuffer();
                nPos = NifUtil.getStringCrLf(pbyTemp, nPos, strResult);
                break;
            }
        }

        // Only 200 OK is accepted. Anything else returns 0, which sendRequestReceiveResponse
        // treats as a receive failure.
        if ( !(strResult.toString().equals("HTTP/1.1 200 OK") || strResult.toString().equals("HTTP/1.0 200 OK")))
            return 0;

        // Need to retrieve the Content-Length tag
        do
        {
            // Scans header lines until it finds Content-Length or chunked Transfer-Encoding,
            // reaches the empty line that ends the headers, or runs out of buffered data.
            nPos = NifUtil.getStringCrLf(pbyTemp, nPos, strResult);

        } while( ( !( nPos >= nBytes )) && (0 < strResult.length()) && ((!(strResult.toString().startsWith("Content-Length: ")) && (!(strResult.toString().startsWith("Transfer-Encoding: chunked"))))));

        if (strResult.toString().startsWith("Content-Length: "))
        {
            if (pbyTemp[nPos] == 0)
            {
                nReceived = 0;
            }

            // 16 is the string index after "Content-Length: "
            try
            {
                // A value that is not a number becomes 0, which gives an empty body.
                nLength = Integer.parseInt(strResult.toString().substring(16));
            }
            catch(Exception e)
            {
                nLength = 0;
            }

            // Rejects a length the caller's buffer cannot hold: Content-Length 70000 with nBufSize
            // 65535 returns -1.
            if (nLength < 0 || nLength > nBufSize)
                return -1;

            // Skips the remaining headers up to the empty line, leaving nPos at the first body
            // byte.
            do
            {
                // Get past the \r\n\r\n to the actual data.
                nPos = NifUtil.getStringCrLf(pbyTemp, nPos, strResult);

            }while (( !( nPos >= nBytes)) && ((strResult.toString().length()) != 0 ));

            nReceived = 0;

            // Body bytes that were already read with the headers go to the start of pbyBuf.
            if (nBytes > nPos)
            {
                if (nBytes - nPos > nBufSize)
                    return -1;

                System.arraycopy(pbyTemp,nPos,pbyBuf,0,nBytes - nPos);

                nReceived = nBytes - nPos;
            }
            byte [] byFlag = new byte[1];

            byFlag[0] = 0;
            // The rest is read in rounds of at most 33792 bytes. After each round that leaves data
            // outstanding, a single zero byte is sent back before the next round begins.
            int iToGet = nLength - nReceived;

            if (iToGet >  (MAXIMUM_BUFFER_SIZE))
                iToGet = MAXIMUM_BUFFER_SIZE;

            // Example: Content-Length 70000 with 1000 bytes already buffered reads 33792, 33792
            // and then 1416 bytes, sending the zero byte twice, and returns 70000.
            while (nReceived < nLength)
            {
                int nLeft = nLength - nReceived;
                while (iToGet > 0)
                {
                    nBytes = NIDIO_Recv(pbyBuf, nReceived, iToGet);

                    // A failed or ended read returns its result unchanged.
                    if (nBytes <= 0)
                        return nBytes;

                    nLeft -= nBytes;
                    iToGet -= nBytes;
                    nReceived += nBytes;
                }

                iToGet = nLeft;

                if (iToGet > (MAXIMUM_BUFFER_SIZE))
                    iToGet = MAXIMUM_BUFFER_SIZE;

                if (nLeft <= 0)
                    return nLength;

                NIDIO_Send(byFlag, 0, byFlag.length);
            }
            return nLength;
        }

        // Chunked body: each chunk is a hex size line, the data and a CR LF, and a size of 0 ends
        // the body. Chunks are taken from pbyTemp, which is never compacted, so the headers and
        // the whole chunked body must fit in it together.
        if (strResult.toString().startsWith("Transfer-Encoding: chunked"))
        {
            // Restarts just after the header block rather than where the header scan stopped.
            nPos = findStringCrLfCrLf(pbyTemp, 0, nBytes) + 4;

            nReceived = 0;

            int nMoreBytes = 0;
            while( true )
            {

                // Makes sure at least three bytes are buffered, enough for a one-digit size and
                // its CR LF, before the size line is parsed.
                if( (nPos + 3) > nBytes )
                {
                    nMoreBytes = NIDIO_Recv(pbyTemp, nBytes, pbyTemp.length - 1 - nBytes);

                    if( nMoreBytes <= 0 )
                    {
                        return -1;
                    }

                    nBytes += nMoreBytes;
                    pbyTemp[nBytes] = 0;
                }

                int nDataPos = NifUtil.getStringCrLf(pbyTemp, nPos, strResult);

                // Example: a size line of 1a gives 26. A line that does not start with a hex digit
                // gives -1 and aborts.
                int nStrLen = hexToNumber(strResult.toString());
                if( nStrLen < 0 )
                    return -1;
                else if( nStrLen == 0 )
                    return nReceived;

                // A chunk must fit both in what is left of pbyBuf and in the unused part of
                // pbyTemp after its size line.
                if( nStrLen > nBufSize - nReceived || nStrLen > pbyTemp.length - 1 - nDataPos )
                    return -1;

                // Keeps reading until the whole chunk is buffered.
                while( (nDataPos + nStrLen) > nBytes )
                {
                    nMoreBytes = NIDIO_Recv(pbyTemp, nBytes, pbyTemp.length - 1 - nBytes);

                    if( nMoreBytes <= 0 )
                    {
                        return -1;
                    }

                    nBytes += nMoreBytes;
                    pbyTemp[nBytes] = 0;
                }

                System.arraycopy(pbyTemp,nDataPos,pbyBuf,nReceived,nStrLen);

                nPos = nDataPos + nStrLen;
                nReceived += nStrLen;

                // Makes sure the chunk's trailing CR LF is buffered before it is checked.
                if( (nPos + 2) > nBytes )
                {
                    nMoreBytes = NIDIO_Recv(pbyTemp, nBytes, pbyTemp.length - 1 - nBytes);

                    if( nMoreBytes <= 0 )
                    {
                        return -1;
                    }

                    nBytes += nMoreBytes;
                    pbyTemp[nBytes] = 0;

                }

                // every chunk ends with a CRLF
                if( !(pbyTemp[nPos] == 0x0D && pbyTemp[nPos + 1] == 0x0A) )
                {
                    return -1;
                }

                // Steps past the CR LF to the next size line.
                nPos += 2;

            }
        }

        // Reached when the headers named neither a length nor chunked encoding.
        return 0;
    }

    /**
     * Deletes the current directory m_curid from its parent m_curpid, with the local time as the
     * sync value; returns 1 on success, 0 otherwise.
     */
    int NIDIO_DirectoryDelete()
    {
        int[] idx = new int[1];

        if (removeDir(m_curpid, m_curid, getLocalTime(), idx) != NIFCLNT_SUCCESS)
            return 0;
        else
            return 1;
    }

    /**
     * Whole seconds since the Unix epoch by the local clock, cut to an int.
     */
    public static int getLocalTime()
    {
        return (int)(new Date().getTime() / 1000);
    }

    void convertToFileTime( int f_sec, byte [] pFileTime)
    {
    }

    /**
     * Closes and forgets the socket; a call with no socket open just returns success. Returns -1
     * only when close throws.
     */
    static int httpDisconnect()
    {
        try
        {
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
        }
        catch (IOException e)
        {
            return -1;
        }
        return NIFCLNT_SUCCESS;
    }

    /**
     * Space for n two-byte characters rounded up to a multiple of 8, which is the span passed to
     * the block cipher for names. For example, n = 5 gives 10 rounded to 16, and n = 4 gives 8.
     */
    final static int FM_ENC_LEN(int n)
    {
        return ((2 * (n) + 7) & (~7));
    }

    /**
     * Starts a request in cl_msgBuffer by writing msgtype at byte 4 and the 20-byte session id
     * after it, and returns the index where the request body begins. It first advances the session
     * id with updateSessionId, so every request carries a new id. Callers write the total length
     * at offset 0 once the body is complete.
     */
    public int setRequestSession(byte msgtype)
    {
        byte[] temp = new byte[HASH_SIZE];
        int index = 0;

        System.arraycopy(m_sessionId, 4, temp, 0, HASH_SIZE);
        updateSessionId();

        index = NifUtil.setInt1Byte(cl_msgBuffer, 4, msgtype);

        int nLength = m_sessionId.length;

        System.arraycopy(m_sessionId,0,cl_msgBuffer,index,nLength);

        index += nLength;

        return index;
    }

/**
  Returns the index of the first CR LF CR LF in buf before max, or -1.
  The search always starts at the beginning of the buffer.
 */
    private int findStringCrLfCrLf(byte[] buf, int n, int max)
    {
        n = 0;
        int value = -1;
        while (n + 3 < max)
        {
            if (buf[n] == 0x0D && buf[n + 1] == 0x0A &&
                buf[n + 2] == 0x0D && buf[n + 3] == 0x0A)
            {
                return n;
            }

            n++;
        }

        return value;
    }

    /**
     * Wraps getDirImage2 with the tree view's busy state: buttons are disabled and hidden and the
     * percentage starts at 0. On failure the percentage display is hidden again; on success it
     * stays visible.
     */
    public boolean GetDirImage(int [] arrIds)
    {
        NifAppView.m_tree.disableButtons();
        NifAppView.m_tree.hideButtons();
        NifAppView.m_tree.showBusyCursor(true);
        NifAppView.m_tree.showConnectPercentage(0);

        boolean  bRet = getDirImage2( arrIds );

        NifAppView.m_tree.showBusyCursor(false);
        if (!bRet)
            NifAppView.m_tree.hidePercentage();

        return bRet;
    }

    // Store the connection settings and check that the server can be reached
    public static int NIDIO_Init(Applet applet,
                                 String ipAddress,
                                 String portNumber,
                                 String userName,
                                 String passWord,
                                 String passPhrase,
                                 StringBuffer errorMsg)
    {
        // The applet is kept for the new-user dialog.
        m_applet = applet;

        // HTTPS is chosen when the applet page came over https. The check below drops it again
        // when ipAddress names another host, because httpsSendReqGetResp would then send the login
        // to httpsHost.
        bUseHTTPS = applet.getDocumentBase().getProtocol().equals("https");
        // A page loaded from a file URL never counts as that browser, so no preference file is
        // read for it.
        if (applet.getDocumentBase().getProtocol().equals("file"))
            bIsCommunicator = false;
        else
            bIsCommunicator = SecurityContext.isCommunicator();

        if (bIsCommunicator)
        {
            setNavigatorProxyProperties();
        }

        String tempProxyHost = null;
        String tempProxyPort = null;

        // System.getProperty may throw in a restricted applet. A failure leaves both values null,
        // and then no proxy is used.
        try
        {
            tempProxyHost = System.getProperty("http.proxyHost");
            tempProxyPort = System.getProperty("http.proxyPort");
        } catch (Throwable e) {}

        if (bUseHTTPS)
        {
            URL documentBase = applet.getDocumentBase();
            httpsPort = documentBase.getPort();

            // URL.getPort returns -1 when the URL has no explicit port.
            if (httpsPort < 0)
                httpsPort = SSL_PORT;
            httpsHost = documentBase.getHost();
            if (ipAddress != null && !ipAddress.toLowerCase().equals(httpsHost.toLowerCase()))
                bUseHTTPS = false;
        }

        // A null or empty ipAddress fails with -1; when it is empty, cl_HostIP has already been
        // stored.
        if (ipAddress == null)
            return -1;
        cl_HostIP = ipAddress;
        if (ipAddress.length() == 0)
            return -1;
        cl_userName = userName;
        cl_passWord = passWord;
        cl_passPhrase = (passPhrase != null) ? passPhrase : "";

        // A non-numeric port makes Integer.parseInt throw a NumberFormatException out of this
        // method.
        iPortNumber = Integer.parseInt(portNumber);

        cl_proxyHost = tempProxyHost;
        // An empty proxy port falls back to 80.
        if (cl_proxyHost == null || cl_proxyHost.length() == 0)
            cl_useProxy = false;
        else
        {
            cl_useProxy = true;
            if(tempProxyPort == null || tempProxyPort.length( ) == 0)
                iProxyPort = 80;
            else
                iProxyPort = Integer.parseInt(tempProxyPort);
        }

        // Opens and closes one connection to check that the server or proxy can be reached;
        // httpConnect makes up to three attempts.
        if (httpConnect() != NIFCLNT_SUCCESS)
            return -1;
        if (httpDisconnect() != NIFCLNT_SUCCESS)
            return -1;

        // The index returned by setString, less one, is used as the length, so the last byte it
        // writes is left out of the digest stored in cl_messageDigest.
        byte []outbuf = new byte[256];
        int nLength = NifUtil.setString(outbuf,0,new StringBuffer(cl_passPhrase)) - 1;
        md5Hash(outbuf, 0, nLength, cl_messageDigest, 0);

        return NIFCLNT_SUCCESS;
    }

    /**
     * Sends LOGOUT, marks the session as logged out whatever the reply, and returns the request's
     * status.
     */
    int httpLogout()
    {
        int nResult = setRequestSession(LOGOUT);

        nResult = NifUtil.setInt4Byte(cl_msgBuffer, 0, nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);
        bLoggedIn = false;;

        return nResult;
    }

    /**
     * Parsing stops at the first non-hex character once at least one digit has been read, so
     * 1a;ext gives 26. An empty string gives 0, which ends a chunked body.
     */
    int hexToNumber(String szStr)
    {
        // Converts a hexadecimal string to its value; -1 if it doesn't start with a hex digit

        int iVal = 0;
        char digit;
        int offset = 0;

        String newStr = szStr.toLowerCase();

        for ( offset = 0; offset < newStr.length(); )
        {
            digit = newStr.charAt(offset);
            if(digit >= 'a' && digit <= 'f')
                iVal = ( iVal * 16 ) + ( (digit - 'a') + 10 );
            else if((digit >= '0' && digit <= '9') )
                iVal = ( iVal * 16 ) + ( digit - '0') ;
            else
            {
                if ( offset  > 0 )
                    break; // Return anyway.
                else
                    return -1;
            }

            offset++;
        }
        return iVal;
    }

    /**
     * Size in bytes of a list of 4-byte ids ended by -1, counting the terminator: three ids and
     * then -1 give 16. The buffer must contain a -1 terminator after pos.
     */
    static int getIdArrayLength(byte  [] buf, int pos)
    {
        int ptr = pos;
        while (NifUtil.getInt4Byte(buf,ptr) != -1)
            ptr += 4;

        return (ptr + 4 - pos);
    }

    /**
     * Creates szDirName under the current directory m_curid, marked dirty. id[0] is sent as the
     * FILEMAP fid and is replaced by the server's id on success; returns 1 or 0.
     */
    int NIDIO_CreateDirectory(String szDirName, int [] id)
    {
        int [] time = new int [1];

        if ( createDir( m_curid, szDirName, getLocalTime( ), getLocalTime( ), true, id, time ) != NIFCLNT_SUCCESS )
            return 0;
        else
            return 1;
    }

    /**
     * Fetches the server's block hashes for one file. lockRefFile opens the file by parent id,
     * file id and name and puts its sync index in pSyncIdx; READ_HASH_DATA requests then ask for a
     * growing byte offset until every byte has arrived. The first reply gives the byte total at
     * offset 5, which sizes m_serverHashData and sets m_serverHashN. Each reply carries its piece
     * length at 9 and the data from 13. On any failure the server hashes are cleared and false is
     * returned.
     */
    boolean readServerHashData(int pid, int fid, String cl_filename, int [] pSyncIdx)
    {
        int offset = 0, amount = 1, len, idx, ptr, nLength = 0, nLength1 = 0;
        int [] refSyncIdx = new int [1];

        cleanHashData(true, false);

        if (lockRefFile(pid, fid, cl_filename, refSyncIdx))
        {
            pSyncIdx[0] = refSyncIdx[0];

            while (offset < amount)
            {
                nLength = setRequestSession(READ_HASH_DATA);

                nLength1 = 0;
                nLength = NifUtil.setInt4Byte(cl_msgBuffer, nLength, offset);

                // The body holds only the offset; the total message length goes to offset 0.
                nLength = NifUtil.setInt4Byte(cl_msgBuffer,nLength1,nLength);

                if ((nLength = sendRequestReceiveResponse(cl_msgBuffer)) != NIFCLNT_SUCCESS)
                {
                    // A missing file id is reported through alert 14 before the method fails.
                    if (nLength == NIFSRVR_FID_NOT_FOUND)
                        asm_int_3(14);
                    cleanHashData(true, false);
                    return false;
                }
                ptr = 5;
                if (offset == 0)
                {
                    amount = NifUtil.getInt4Byte(cl_msgBuffer, ptr);
                    nLength = amount;
                    m_serverHashData = new byte[nLength];
                    m_serverHashN = amount / HASH_SIZE;
                }

                ptr += 4;
                len = NifUtil.getInt4Byte(cl_msgBuffer, ptr);
                ptr += 4;
                idx = ptr;

                // Example: with a total of 32768 bytes, pieces of 20000 and then 12768 fill it
                // exactly. A piece that would go past the total aborts the fetch.
                if (offset + len > amount)
                {
                    asm_int_3(15);
                    cleanHashData(true, false);
                    return false;
                }

                System.arraycopy(cl_msgBuffer, idx, m_serverHashData, offset, len);
                offset += len;
            }

        }
        else
            return false;

        return true;
    }

    /**
     * Sends nCount client hashes in WRITE_HASH_DATA requests of at most 32 KiB each; every request
     * carries the total byte count, its own offset and its length. For example, 3000 hashes (48000
     * bytes) go as 32768 and 15232 bytes. The first nonzero status shows an alert and is returned;
     * 0 means every piece was accepted.
     */
    int  writeHashData( byte [] hashdata, int nCount )
    {
        int offset = 0;
        int nLength, i, j;
        int total = nCount * HASH_SIZE;
        offset = 0;

        while ( offset < total )
        {
            nLength = BUFFER_CHUNK;
            if ( offset + nLength > total )
                nLength = total - offset;

            i = setRequestSession( WRITE_HASH_DATA );
            i = NifUtil.setInt4Byte(cl_msgBuffer,i,total);
            i = NifUtil.setInt4Byte(cl_msgBuffer,i,offset);
            j = NifUtil.setInt4Byte(cl_msgBuffer,i,nLength);
            i = NifUtil.setByteArray(cl_msgBuffer,j,hashdata,offset,nLength);

            // The total message length goes to offset 0 once the body is written.
            NifUtil.setInt4Byte(cl_msgBuffer,0,i);

            i = sendRequestReceiveResponse(cl_msgBuffer);
            if(i != 0)
            {
                MessageBox.alertBox("WRITE_HASH","error = " + i);
                return i;
            }
            offset += nLength;

        }
        return 0;
    }

    /**
     * One read from the socket input; it may return fewer than max bytes, so callers loop. At end
     * of stream read returns -1. An IOException also returns -1 and leaves its message in
     * cl_recvExceptionMsg.
     */
    public static int NIDIO_Recv(byte[] buf, int nOff, int max)
    {
        try
        {
            cl_recvExceptionMsg = null;

            int nR = NIDIO.input.read(buf, nOff, max);
            NifUtil.ASSERT(nR > 0);

            return nR;
        }
        catch(IOException e)
        {
            cl_recvExceptionMsg = e.getMessage();

            if(!cl_recvExceptionMsg.startsWith("Connection reset by peer"))
            {

            }

           return -1;
        }
    }

    int nRandom()
    {
        return nRandomCount++;
    }

    /**
     * Uploads localPath into directory parentFId and returns 0 (NIFCLNT_SUCCESS) or a server or
     * client status. The sequence is CREATE_FILE to reserve space, WRITE_HASH_DATA with the client
     * block hashes, WRITE_FILE in 32 KiB pieces, and CLOSE_FILEW with a FILEMAP record that names
     * publicPath. pFid and pSyncIdx receive the new file id and sync index from the close reply.
     * The CREATE_FILE and CLOSE_FILEW replies refresh m_curUserSpace and m_maxUserSpace, and all
     * times are shifted to server time with m_timeDelta.
     */
    int addFile(String localPath, int parentFId, String publicPath, int fid,
                       int updateTime, int createTime, int modifyTime,
                       int length, int syncIdx, int [] pFid, int [] pFlags, int [] pSyncIdx)
    {
        int oldSyncIdx = pSyncIdx[0];

        int nResult, needed;
        int i, a, offset, isCopied, success;
        int [] serverSyncIdx = new int[1];

        byte []fileData = null;

        if (NifUtil.bIsNetscape)
        {
            if(SecurityContext.isCapableOf("UniversalFileAccess"))
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        // Opens and closes the file only to check that it can be read; a failure returns
        // NIFSRVR_FX_FAILED before anything is sent.
        try
        {
            RandomAccessFile file = new RandomAccessFile(localPath, "r");
            try
            {
                file.close();
            }
            catch(IOException e)
            {}
        }
        catch(IOException e)
        {
            return NIFSRVR_FX_FAILED;
        }

        NifAppView.m_tree.showUploadPercentage(0);
        serverSyncIdx[0] = 0;
        cleanHashData(true, true);

        // Larger files that may exist on the server first fetch the server's hash data
        if (length > 16384 && (fid != 0 || publicPath.length() != 0))
        {
            readServerHashData(parentFId, fid, publicPath, serverSyncIdx);
            // The space requested is length less the sync index from lockRefFile, floored at 0:
            // length 50000 with index 20000 asks for 30000. Files of 16384 bytes or less, and new
            // ones, ask for the full length.
            needed = length > serverSyncIdx[0] ? length - serverSyncIdx[0] : 0;
        }
        else
            needed = length;

        pFlags[0] = 0;

        // The CREATE_FILE body carries only the number of bytes needed.
        nResult = setRequestSession(CREATE_FILE);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer, nResult, needed);
        NifUtil.setInt4Byte(cl_msgBuffer, 0, nResult);
        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if(nResult != NIFCLNT_SUCCESS)
        {
            // On a space error the reply still carries the current and maximum space at offsets 5
            // and 9.
            if (nResult == NIFSRVR_NOT_ENOUGH_SPACE)
            {
                int  index = 5;
                m_curUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,index);
                index += 4;
                m_maxUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,index);
            }

            return nResult;
        }

        int  index1 = 5;
        m_curUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,index1);
        index1 += 4;
        m_maxUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,index1);

        success = 1;
        isCopied = 0;

        // File Defs
        RandomAccessFile file = null;

        // Hashes must be computed before writeHashData can send them; if hashing fails, success
        // becomes 0 and no file data is written.
        if (!computeHashData(localPath, length))
            success = 0;
        else if (m_serverHashN == 0 && m_serverHashN != 0 && compareHashData())
        {
            if ((nResult = writeHashData(m_clientHashData, m_clientHashN)) != 0)
                success = 0;
            else if (copyFileOnServer(parentFId, fid, length, 0) && writeSelectedData(localPath, length))
                isCopied = 1;
        }
        else if ((nResult = writeHashData(m_clientHashData, m_clientHashN)) != 0)
            success = 0;

        // Full upload path, taken unless the file was already copied on the server.
        if (success != 0 && isCopied == 0)
        {
                try
                {
                    file = new RandomAccessFile(localPath,"r");
                }
                catch( IOException e )
                {
                    return NIFSRVR_FX_FAILED;
                }

                fileData = new byte[BUFFER_CHUNK];
                int bytesToRead = BUFFER_CHUNK;
                int bytesRead;

                // Whole 32 KiB pieces go first, and the loop stops once fewer than BUFFER_CHUNK
                // bytes remain. A 70000-byte file sends pieces at 0 and 32768 and leaves 4464
                // bytes from offset 65536.
                for (offset = 0; (offset + BUFFER_CHUNK) <= length; offset += BUFFER_CHUNK)
                {
                    if ( offset != 0 && (offset % (1024 * 1024 * 2) == 0))
                    {
                    }

                    try
                    {
                        file.seek(offset);
                    }
                    catch (IOException exception )
                    {
                        success = 0;
                        break;
                    }

                    try
                    {
                        bytesRead = file.read(fileData, 0, bytesToRead );

                    }
                    catch (IOException exception )
                    {
                        bytesRead = -1;
                    }

                    // A short read counts as a failure, since the request states that bytesToRead
                    // bytes follow.
                    if (bytesRead != bytesToRead)
                    {
                        success = 0;
                        break;
                    }

                    // Whole pieces are a multiple of 8 bytes long, so they are encrypted in place
                    // without padding.
                    if(cl_encryptionStatus != 0 && cl_encryptFileContents)
                    {
                        NIDEncrypt encrypt = new NIDEncrypt();
                        encrypt.BlockCipher_EncryptBlock(cl_messageDigest, fileData, 0, fileData, 0, bytesToRead);
                    }

                    // WRITE_FILE body: the file offset, the data length, then the data.
                    i = setRequestSession(WRITE_FILE);
                    i = NifUtil.setInt4Byte(cl_msgBuffer,i,offset);
                    i = NifUtil.setInt4Byte(cl_msgBuffer,i,bytesToRead);
                    a = NifUtil.setByteArray(cl_msgBuffer,i,fileData,0,bytesToRead);

                    NifUtil.setInt4Byte(cl_msgBuffer, 0,a);

                    nResult=sendRequestReceiveResponse(cl_msgBuffer);

                    // A rejected piece shows an alert, and its status is returned after the file
                    // is closed.
                    if (nResult != 0)
                    {
                        MessageBox.alertBox("WRITE_FILE", "error = " + nResult );
                        try
                        {
                            file.close();
                        }
                        catch (IOException e) {}
                        return nResult;
                    }

                    // Progress uses long arithmetic, because offset * 100 overflows an int for
                    // offsets above 21474836 bytes.
                    i = (int)((offset * 100L) / length);
                    NifAppView.m_tree.showUploadPercentage(i);
                } // end for

                // The tail shorter than 32 KiB, if there is one, is sent last.
                if (success != 0 && offset != length)
                {

                    bytesToRead = length - offset;

                    try
                    {
                        file.seek(offset);
                    }
                    catch (IOException exception )
                    {
                    }

                    try
                    {
                        bytesRead = file.read(fileData, 0, bytesToRead );
                    }
                    catch (IOException exception )
                    {
                        bytesRead = -1;
                    }

                    if (bytesRead != bytesToRead)
                    {
                        success = 0;
                    }
                    else
                    {
                        bytesRead = bytesToRead;

                        if(cl_encryptionStatus != 0 && cl_encryptFileContents)
                        {
                            NIDEncrypt encrypt = new NIDEncrypt();
                            // With encryption the tail is zero-padded to a multiple of 8 and the
                            // padded length is sent: a 4464-byte tail stays 4464 bytes, while a
                            // 1001-byte tail becomes 1008 with 7 zero bytes.
                            bytesRead = (bytesToRead + 7) & ( ~7 );
                            NifUtil.fillByteArray(fileData, bytesToRead, (byte) 0, bytesRead - bytesToRead);

                            encrypt.BlockCipher_EncryptBlock(cl_messageDigest, fileData, 0, fileData, 0, bytesRead);
                        }

                        i = setRequestSession(WRITE_FILE);
                        i = NifUtil.setInt4Byte(cl_msgBuffer,i,offset);
                        i = NifUtil.setInt4Byte(cl_msgBuffer,i,bytesRead);
                        a = NifUtil.setByteArray(cl_msgBuffer,i,fileData,0,bytesRead);
                        NifUtil.setInt4Byte(cl_msgBuffer, 0,a);

                        nResult=sendRequestReceiveResponse(cl_msgBuffer);

                        if (nResult != 0)
                        {
                            MessageBox.alertBox("WRITE_FILE", "error = " + nResult );
                            success = 0;
                        }
                    }

                }

            try
            {
                file.close();
            }
            catch (IOException exception ) {}

            // Both hash caches are dropped once the data has been sent.
            cleanHashData(true,true);

            if (success != 0)
            {
                // Builds the FILEMAP for CLOSE_FILEW: fid and sync index 0, times shifted to
                // server time, the length, flags 0 and the encoded name.
                byte [] buffer = new byte[FM_MAX_NAME];
                int len = publicPath.length();
                int strLength = convertToServerName(buffer,0,publicPath);

                int dataLength = SIZEOFFILEMAP + strLength;
                byte [] data = new byte[dataLength];
                NifUtil.fillByteArray(data, 0,(byte) 0, dataLength);
                // The name length byte holds the character count, while the record size uses the
                // encoded byte count from convertToServerName.
                NifUtil.setInt1Byte(data, OFFSET_FM_NAMELEN, (byte)len);

                NifUtil.setInt4Byte(data, OFFSET_FM_FID, 0);
                NifUtil.setInt4Byte(data, OFFSET_FM_SYNCIDX,    0);
                NifUtil.setInt4Byte(data, OFFSET_FM_SYNCTIME, syncIdx + m_timeDelta);
                NifUtil.setInt4Byte(data, OFFSET_FM_CREATE,   createTime + m_timeDelta);
                NifUtil.setInt4Byte(data, OFFSET_FM_UPDATE,   modifyTime + m_timeDelta);
                NifUtil.setInt4Byte(data, OFFSET_FM_LENGTH,   length);

                NifUtil.setInt1Byte( data, OFFSET_FM_FLAGS, (byte) 0);

                if (cl_encryptionStatus != 0 && cl_encryptFileContents)
                {
                    NIDEncrypt encrypt = new NIDEncrypt();
                    // Only the FM_ENC_LEN(len) bytes of lowercase characters are encrypted; the
                    // case bits after them are left as they are.
                    encrypt.BlockCipher_EncryptBlock(cl_messageDigest, buffer, 0, buffer, 0, FM_ENC_LEN(len));
                }

                NifUtil.setByteArray(data,OFFSET_FM_NAME,buffer,0,strLength);

                a = setRequestSession(CLOSE_FILEW);
                a = NifUtil.setInt4Byte(cl_msgBuffer,a,parentFId);
                a = NifUtil.setInt4Byte(cl_msgBuffer,a,dataLength);
                a = NifUtil.setByteArray(cl_msgBuffer,a,data,0,dataLength);
                NifUtil.setInt4Byte(cl_msgBuffer,0,a);
                nResult=sendRequestReceiveResponse(cl_msgBuffer);

                // NO_CHANGE, SUPERCEEDED and DIR_FILE_CONFLICT pass this first check without an
                // alert. Of these, only NO_CHANGE goes on to read the reply; the next test returns
                // the other two.
                if (nResult != 0 && nResult != NIFSRVR_NO_CHANGE && nResult != NIFSRVR_SUPERCEEDED &&  nResult != NIFSRVR_DIR_FILE_CONFLICT)
                {
                    if (nResult == NIFSRVR_NOT_ENOUGH_SPACE)
                    {
                        int index2 = 5;
                        m_curUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,index2);
                        index2 += 4;
                        m_maxUserSpace = NifUtil.getInt4Byte(cl_msgBuffer, index2);
                    }
                    else
                        asm_int_3(1);
                    return nResult;
                }

                if (nResult != 0 && nResult != NIFSRVR_NO_CHANGE)
                    return nResult;

                // Close reply: current space at 5, maximum space at 9, a sync index at 13 and a
                // record count at 17, followed by that many records of SIZEOFFILEMAP bytes. The
                // first record gives the new file id and sync index.
                int index2 = 5;
                m_curUserSpace = NifUtil.getInt4Byte(cl_msgBuffer, index2);
                index2 += 4;
                m_maxUserSpace = NifUtil.getInt4Byte(cl_msgBuffer, index2);
                index2 += 4;
                int syncidx = NifUtil.getInt4Byte(cl_msgBuffer,index2);
                index2 += 4;
                int n = NifUtil.getInt4Byte(cl_msgBuffer,index2);
                if (n != 0)
                {
                    index2 += 4;
                    byte []pData = new byte[SIZEOFFILEMAP * n];
                    NifUtil.getByteArray(cl_msgBuffer,index2,pData,0,pData.length);
                    NifAppView.m_tree.showUploadPercentage(100);
                    pFid[0] = NifUtil.getInt4Byte(pData,OFFSET_FM_FID);
                    pSyncIdx[0] = NifUtil.getInt4Byte(pData,OFFSET_FM_SYNCIDX);
                    if (oldSyncIdx == pSyncIdx[0] - 1)
                    {
                    }
                    else
                    {
                    }
                    return nResult;
                }
                // A reply with no records is reported as alert 2 and fails.
                asm_int_3(2);
                return NIFSRVR_FX_FAILED;
            }
        }
        return nResult;
    }

    /**
     * Renames or moves file fid from directory pid into did under a new name and returns the
     * status; on success pSyncIdx receives the sync index at reply offset 5. The MOV_REN_FILE body
     * holds pid, fid and did, then the character count and the encoded byte count as two-byte
     * fields, the encoded name, and a zero int.
     */
    int renameFile(int did, int pid, int fid, String cl_filename, int syncIdx, int [] pSyncIdx)
    {
        int i, nResult;
        byte []local = new byte[FM_MAX_NAME];
        int len = cl_filename.length();

        i = convertToServerName(local,0,cl_filename);

        int oldSyncIdx = pSyncIdx[0];
        syncIdx +=  m_timeDelta;

        // With name encryption only the lowercase-character part is encrypted in place, while the
        // byte count i still covers the case bits that follow it.
        if( cl_encryptionStatus != 0 && cl_encryptFileNames)
        {
            NIDEncrypt encrypt = new NIDEncrypt();
            encrypt.BlockCipher_EncryptBlock(cl_messageDigest, local, 0, local, 0, FM_ENC_LEN(len));
        }

        int nLength;
        nLength = setRequestSession(MOV_REN_FILE);
        nLength = NifUtil.setInt4Byte(cl_msgBuffer,nLength,pid);
        nLength = NifUtil.setInt4Byte(cl_msgBuffer,nLength,fid);
        nLength = NifUtil.setInt4Byte(cl_msgBuffer,nLength,did);
        nLength = NifUtil.setInt2Byte(cl_msgBuffer,nLength,len);
        nLength = NifUtil.setInt2Byte(cl_msgBuffer,nLength,i);
        nLength = NifUtil.setByteArray(cl_msgBuffer,nLength,local,0,i);
        nLength = NifUtil.setInt4Byte(cl_msgBuffer,nLength,0);

        NifUtil.setInt4Byte(cl_msgBuffer,0,nLength);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if (nResult == NIFCLNT_SUCCESS)
        {
            pSyncIdx[0] = NifUtil.getInt4Byte(cl_msgBuffer,5);
            if (oldSyncIdx == pSyncIdx[0] - 1)
            {
            }
            else
            {
            }
        }
        return nResult;
    }

    /**
     * Sends ADD_DIR to create a directory named cl_filename under did, with isDirty sent as -1 or
     * 0. The request holds a FILEMAP built here with path_id[0] as its fid. On success, path_id
     * and path_time receive the fid and sync index of the FILEMAP that the reply returns after a
     * server time at offset 5.
     */
    int createDir(int did, String cl_filename, int syncIdx, int createTime, boolean isDirty, int []path_id, int []path_time)
    {
        int newlen, nResult;
        int len = cl_filename.length();
        // The record size is 32 header bytes plus the encoded name: a 5-character name gives 32 +
        // 16 + 1 = 49.
        byte []data=new byte[computeSizeofFILEMAP(len)];

        int syncTime = path_time[0];

        NifUtil.fillByteArray(data,0,(byte)0,computeSizeofFILEMAP(len));
        newlen=NifUtil.setInt4Byte(data, OFFSET_FM_NAMELEN, cl_filename.length());
        newlen=NifUtil.setInt4Byte(data, OFFSET_FM_FID, path_id[0]);
        newlen=NifUtil.setInt4Byte(data, OFFSET_FM_SYNCIDX, 0);
        newlen=NifUtil.setInt4Byte(data, OFFSET_FM_SYNCTIME,createTime+m_timeDelta);
        newlen=NifUtil.setInt4Byte(data,OFFSET_FM_CREATE,syncIdx+m_timeDelta);
        newlen=NifUtil.setInt4Byte(data, OFFSET_FM_FLAGS, 0);

        convertToServerName(data,OFFSET_FM_NAME,cl_filename);

        newlen = sizeofFILEMAP(data, 0);

        if (cl_encryptionStatus != 0 && cl_encryptFileNames)
        {
            NIDEncrypt encrypt = new NIDEncrypt();
            // Encrypts the lowercase name in place inside the record, just after the 32-byte
            // header.
            encrypt.BlockCipher_EncryptBlock(cl_messageDigest, data, OFFSET_FM_NAME, data, OFFSET_FM_NAME, FM_ENC_LEN(len));
        }

        nResult = setRequestSession(ADD_DIR);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,did);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,newlen);
        nResult = NifUtil.setByteArray(cl_msgBuffer,nResult,data,0,newlen);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,isDirty?-1:0);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if(nResult == NIFCLNT_SUCCESS)
        {
            int index = 5;
            int server_time = NifUtil.getInt4Byte(cl_msgBuffer,index);

            // the returned FILEMAP follows the server time
            index += 4;
            path_id[0] = NifUtil.getInt4Byte(cl_msgBuffer,index + OFFSET_FM_FID);
            path_time[0] = NifUtil.getInt4Byte(cl_msgBuffer,index + OFFSET_FM_SYNCIDX);

            if (syncTime == path_time[0] - 1)
            {
            }
            else
            {
            }
        }
        return nResult;
    }

    /**
     * Sends DELETE_DIR with parent pid, directory did and syncidx shifted to server time; on
     * success id[0] receives the int at reply offset 5.
     */
    int removeDir(int pid, int did, int syncidx, int []id)
    {
        int oldId = id[0];
        syncidx += m_timeDelta;

        int nResult  = setRequestSession(DELETE_DIR);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,pid);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,did);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,syncidx);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if (nResult == NIFCLNT_SUCCESS)
        {
            id[0] = NifUtil.getInt4Byte(cl_msgBuffer,5);

            if (oldId == id[0] - 1)
            {
            }
            else
            {
            }
        }
        return nResult;
    }

    /**
     * Returns the full path, id, parent id, size and local modification time of file number filIdx
     * in directory number dirIdx, along with filIdx + 1 for the next call; returns -1 when the
     * directory table or the file list ends. The path joins, with backslashes, each parent's name
     * up to the home entry, then the directory name, then the file name. Example: a.txt in docs
     * under the home entry H gives H\docs\a.txt, and a file directly in H gives H\a.txt.
     */
    public int EnumerateNextFile( int dirIdx,
                                   int filIdx,
                                   StringBuffer szFileName,
                                   int [] arrIds,
                                   int [] arrPDIds,
                                   int [] arrSize,
                                   int [] arrLastModified)
    {
        int did, pdid, filemap, start;
        int ptr = 4 * dirIdx;
        StringBuffer strBuffer;

        // A negative id marks the end of cl_dirTable.
        if (cl_dirTable[ptr] < 0)
            return -1;

        did = cl_dirTable[ptr++];
        pdid = cl_dirTable[ptr++];
        filemap = cl_dirTable[ptr++];

        start = cl_dirTable[ptr++];

        // A directory with no files has -1 as its first-file index.
        if (start < 0)
            return -1;

        ptr = start;
        ptr = cl_fileTable[ptr + filIdx];

        // The -1 that ends the directory's run of files stops the enumeration.
        if (ptr <= 0)
            return -1;

        strBuffer = new StringBuffer();
        NifUtil.getUnicodeStringN(cl_filemapTable, ptr + OFFSET_FM_NAME, strBuffer, (NifUtil.getInt1Byte(cl_filemapTable, ptr) & 0xFF));
        arrIds[0] = NifUtil.getInt4Byte(cl_filemapTable, ptr + OFFSET_FM_FID);
        arrPDIds[0] = did;
        arrSize[0] = NifUtil.getInt4Byte(cl_filemapTable, ptr + OFFSET_FM_LENGTH);
        // Stored times are server times; subtracting m_timeDelta turns them into local time.
        arrLastModified[0] = NifUtil.getInt4Byte(cl_filemapTable, ptr + OFFSET_FM_UPDATE) - m_timeDelta;


        szFileName.setLength(0);
        szFileName.append(strBuffer.toString()) ;


        strBuffer = new StringBuffer() ;
        NifUtil.getUnicodeStringN(cl_filemapTable, filemap + OFFSET_FM_NAME, strBuffer, (NifUtil.getInt1Byte(cl_filemapTable, filemap) & 0xFF));

        szFileName.insert( 0, "\\" );
        szFileName.insert( 0, strBuffer.toString() );

        // No parent names are needed for the home directory or for a directory that is its own
        // parent.
        if ((did == pdid) || (did == cl_nRootId))
        {
        }
        else
            do
            {
                start = pdid;
                int idx = 0;
                // Linear search for the parent's entry. It stops at the -1 end marker when the
                // parent is absent, and the path then ends there.
                do
                {
                    if ((cl_dirTable[idx * 4]) < 0
                        ||(cl_dirTable[idx * 4]== start ))
                    break;
                    idx++;
                } while (true);

                if (cl_dirTable[idx * 4] < 0)
                    break;

                filemap = cl_dirTable[idx * 4 + 2];	// start of the directory name
                strBuffer = new StringBuffer() ;
                NifUtil.getUnicodeStringN(cl_filemapTable, filemap + OFFSET_FM_NAME, strBuffer, (NifUtil.getInt1Byte(cl_filemapTable, filemap) & 0xFF));

                szFileName.insert( 0, "\\" );
                szFileName.insert( 0, strBuffer.toString() );

                pdid = cl_dirTable[idx * 4 + 1];
                filemap = cl_dirTable[idx * 4 + 2];

        } while (start != cl_nRootId);
        filIdx++;

        return filIdx;
    }

    /**
     * Hashes the file in 4096-byte blocks into m_clientHashData, 16 bytes per block, and sets
     * m_clientHashN to the block count; returns false if the file cannot be opened or read.
     * Example: 10000 bytes give 3 blocks, and the last holds 1808 file bytes followed by 2288 zero
     * bytes. A zero-length file gives no hashes and returns true.
     */
    boolean computeHashData(String cl_filename, int length)
    {
        int ix, blocksize = BLOCK_SIZE;

        m_clientHashN = (length + BLOCK_SIZE - 1) / BLOCK_SIZE ;
        if ( m_clientHashData != null )
        {}
        m_clientHashData = (new byte [ m_clientHashN * HASH_SIZE ]);
        if (m_clientHashData == null )
            return false;
        byte [] data = (new byte [ blocksize ] );
        if (data == null )
            return false;

        RandomAccessFile file;

        try
        {
            file = new RandomAccessFile(cl_filename,"r");
        }
        catch(IOException e)
        {
            return false;
        }

        for (ix = 0; ix < m_clientHashN; ix++)
        {
            try
            {
                file.read(data, 0, blocksize);
            }
            catch(IOException e)
            {
                try
                {
                    file.close();
                }
                catch(IOException e1) {};
                return false;
            }

            if (ix == (m_clientHashN - 1))
            {
                int tail = length % blocksize;
                if (tail != 0)
                NifUtil.fillByteArray(data, tail, (byte)0 , (blocksize - tail));
            } // trailing bytes filling
            md5Hash(data, 0, blocksize, m_clientHashData, ix * HASH_SIZE);
            // After each hash the block buffer is refilled with 0xFF. On a partial last block the
            // zero fill of the tail replaces those bytes, so the final hash covers only file bytes
            // and zeros.
            NifUtil.fillByteArray(data, 0, (byte)0xFF, blocksize);
        }

        try
        {
            file.close();
        }
        catch(IOException e1) {};
        return true;
    }

    /**
      Writes the lower-case name followed by a bit array marking the upper-case characters.
      Returns the number of bytes written.
     */
    int convertToServerName(byte [] buf, int pos, String szStr)
    {
        // Example: ReadMe has 6 characters. They take 12 bytes of lowercase characters, padded to
        // FM_ENC_LEN(6) = 16, then FM_UCV_LEN(6) = 1 byte of case bits with bits 0 and 4 set
        // (0x11); the method returns 17.
        int i, len, comp_len, uppv_len;

        String lowerName = szStr.toLowerCase();

        for ( i = 0; i < szStr.length(); i++)
        { // lower-case name, two bytes per character
            NifUtil.setInt2Byte( buf, (i * 2 + pos), lowerName.charAt(i) );
        }

        len = szStr.length();
        comp_len = FM_ENC_LEN(len);
        uppv_len = FM_UCV_LEN(len);

        int ixs = len * 2;
        int pad = comp_len - ixs;
        if (pad != 0)
        {
            NifUtil.fillByteArray(buf, ixs + pos, (byte)0, (pad));
            ixs += pad;
        }
        NifUtil.fillByteArray(buf, ixs + pos ,(byte)0, (uppv_len));

        for (i = 0; i < len; i++)
        {
            // A bit is set for each character that toLowerCase changes, at bit i & 7 of the
            // current byte; after every eighth character the bits move on to the next byte.
            if ( szStr.charAt(i) != lowerName.charAt(i) )
                buf[pos + ixs] |= (0x01 << (i & 7));
            if ((i & 7) == 7)			/* move to next byte */
                ixs++;
        }

        return (comp_len + uppv_len);
    }

    /**
     * Sends only the blocks whose client hash differs from the server hash at the same index; in
     * addFile it runs after copyFileOnServer. Each changed block is framed as a 4-byte file offset
     * followed by its data. Framed blocks go out eight at a time in WRITE_SELECTED requests that
     * carry a start offset and their byte total, and any remainder is sent after the last block.
     * Returns true when the final request succeeds or nothing was left to send.
     */
    boolean  writeSelectedData(String localPath, int length)
    {
        int startOffset = 0;
        byte [] clientHash = m_clientHashData;
        int clientPtr = 0;
        byte [] serverHash = m_serverHashData;
        int serverPtr = 0;
        int bytesRead = BLOCK_SIZE;
        int n = 0;
        byte [] buf = null;
        int src_ptr = 0;
        int nBlocks = 0;
        int src_size = 0;
        int a;
        boolean result = false;

        RandomAccessFile file;

        try
        {
            file = new RandomAccessFile(localPath, "r");
        }
        catch(IOException e)
        {
            return false;
        }


        byte [] data = new byte [ BLOCK_SIZE ];

        int offset = 0;
        while (true)
        {
            if (offset < length)
            {
                // A block is sent when no server hash matches it at the same index.
                if (n > m_serverHashN || (NifUtil.compareByteArray(clientHash, clientPtr, serverHash, serverPtr, HASH_SIZE) != 0))
                {
                    // The last block's length is the remaining byte count rounded up to a multiple
                    // of 8, so 1810 remaining bytes are read as 1816.
                    if (offset + BLOCK_SIZE > length)
                        bytesRead = (length - offset + 7) & 0xFFF8;

                    if (nBlocks == 0)
                    {
                        buf = data;
                        src_ptr = 0;
                        src_size = 0;
                    }
                    else
                    {
                        src_ptr += BLOCK_SIZE + NIDIO_MESSAGE_HEADER_LEN;
                    }

                    NifUtil.setInt4Byte(buf, src_ptr, offset);

                    try
                    {
                        file.seek(offset);
                        file.read(buf, src_ptr + 4, bytesRead);
                    }
                    catch(IOException e)
                    {
                        break;
                    }
                    if (cl_encryptionStatus != 0 && cl_encryptFileContents)
                    {
                        if (offset + BLOCK_SIZE > length)
                        {
                            int padded = bytesRead + 7 & 0xFFF8;
                            NifUtil.fillByteArray(buf, 4 + bytesRead, (byte)0, padded - bytesRead);
                            bytesRead = padded;
                        }
                        NIDEncrypt encrypt = new NIDEncrypt();
                        encrypt.BlockCipher_EncryptBlock(cl_messageDigest, buf, 4, buf, 4, bytesRead);
                    }

                    // Each framed block adds its data length plus the 4-byte offset to the batch
                    // size.
                    src_size += bytesRead + NIDIO_MESSAGE_HEADER_LEN;

                    // Send the changed blocks eight at a time
                    if (++nBlocks == 8)
                    {
                        nBlocks = 0;
                        a = setRequestSession(WRITE_SELECTED);
                        a = NifUtil.setInt4Byte(cl_msgBuffer, a, startOffset);
                        a = NifUtil.setInt4Byte(cl_msgBuffer, a, src_size);
                        a = NifUtil.setByteArray(cl_msgBuffer, a, data, 0, src_size);
                        NifUtil.setInt4Byte(cl_msgBuffer, 0, a);

                        int nResult = sendRequestReceiveResponse(cl_msgBuffer);
                        // The next batch's start offset is the block after the one that filled
                        // this batch.
                        startOffset = offset + BLOCK_SIZE;
                        if (nResult != NIFCLNT_SUCCESS)
                            break;
                    }
                } /* compare serverhashdata with clienthashdata */
                clientPtr += HASH_SIZE;
                serverPtr += HASH_SIZE;
                n++;
                offset += BLOCK_SIZE;
                continue;
            }

            // Sends a partial batch once the end of the file is reached.
            if (nBlocks != 0)
            {
                a = setRequestSession(WRITE_SELECTED);
                a = NifUtil.setInt4Byte(cl_msgBuffer,a,startOffset);
                a = NifUtil.setInt4Byte(cl_msgBuffer,a,src_size);
                a = NifUtil.setByteArray(cl_msgBuffer,a,data,0,src_size);
                NifUtil.setInt4Byte(cl_msgBuffer,0,a);

                result = sendRequestReceiveResponse(cl_msgBuffer) == NIFCLNT_SUCCESS;
            }
            else
                result = true;
            break;
        }

        if (file != null)
        {
            try
            {
                file.close();
            }
            catch(IOException e) {};
        }
        return result;
    }

    /**
     * Downloads the current file m_curid to the local path cl_filename through copyDown; returns 1
     * on success, 0 otherwise.
     */
    public int NIDIO_DownLoad_File(String cl_filename)
    {
        if (copyDown(cl_filename, m_curid) != NIFCLNT_SUCCESS)
            return 0;
        else
            return 1;
    }

    /**
     * Size of the FILEMAP at pos, taking its first byte as an unsigned name length: a length byte
     * of 5 gives 49 bytes.
     */
    final static int sizeofFILEMAP(byte [] pData, int pos)
    {
        int a = pData[pos];

        return computeSizeofFILEMAP(a  & 0xFF);
    }

    /**
     * Offset of the record that follows the one at pos.
     */
    final static int nextFILEMAP(byte [] Data, int pos)
    {
        pos += sizeofFILEMAP(Data, pos);
        return pos;
    }

    /**
     * String length rounded up to a multiple of 8, so 9 gives 16.
     */
    final static int MAP_LEN( String s)
    {
        return((((s.length())) + 7) & ~7);
    }

    /**
     * Bytes of case bits for n characters at one bit each: 1 to 8 characters take 1 byte, 9 take
     * 2, and 0 take none.
     */
    final static int FM_UCV_LEN(int n)
    {
        return( ((n) + 7) >> 3 );
    }

    /**
     * Logs out when a session is open, reconnecting first if no socket is held; then drops the
     * message digest field, closes the socket and always reports success.
     */
    public int NIDIO_Close()
    {
        if(bLoggedIn)
        {
            if(socket == null)
                httpConnect();
            httpLogout();
        }
        cl_msgDigest = null;
        httpDisconnect();
        return NIFCLNT_SUCCESS;
    }

    /**
     * Wraps the message in an HTTP/1.1 POST and writes it with one send; returns the message
     * length on success, or 0 when the send is short or fails. The length is read from the
     * message's first four bytes, so the caller must have written it there. A direct connection
     * uses a relative path and a proxied one an absolute http URL, each with a new number from
     * nRandom.
     */
    public int NIDIO_SendBufferRequestMessage(byte[] pbyBuf)
    {
        int ndx = 0;
        byte []nBuff = new byte[NIDIO_MESSAGE_HEADER_LEN];
        int nBuffLength = NifUtil.getInt4Byte(pbyBuf,0);
        int nbytes = nBuffLength;
        int pos = 0;

        // 1024 bytes are reserved for the request line and headers.
        byte [] pTemp = new byte[1024 + nBuffLength + 2];

        if ( !cl_useProxy )
        {
            pos = NifUtil.setStringCrLf( pTemp, pos, new StringBuffer( "POST /iFolderServer/" + nRandom() + " HTTP/1.1" ) );
        }
        else
        {
            pos = NifUtil.setStringCrLf( pTemp, pos, new StringBuffer("POST http://" + cl_HostIP + ":" + iPortNumber + "/iFolderServer/" + nRandom() + " HTTP/1.1") );
        }

        pos = NifUtil.setStringCrLf( pTemp, pos, new StringBuffer("Content-Type: application/octet-stream"));
        pos = NifUtil.setStringCrLf( pTemp, pos, new StringBuffer("Content-Length: " + nBuffLength));
        pos = NifUtil.setStringCrLf(pTemp,pos, new StringBuffer("User-Agent: iFolder/0.304 (Java Applet)"));
        pos = NifUtil.setStringCrLf(pTemp,pos, new StringBuffer("Host: " + cl_HostIP));
        pos = NifUtil.setStringCrLf(pTemp,pos, new StringBuffer(""));
        pos = NifUtil.setByteArray(pTemp,pos,pbyBuf,ndx,nBuffLength);

        if((ndx = NIDIO_Send(pTemp, ndx, pos)) != pos )
        {
            return 0;
        }
        else
            return nbytes;
    }

    /**
     * Sends SYNC_BEGIN with two zero ints and returns its status.
     */
    int syncBegin()
    {
        int nResult = setRequestSession(SYNC_BEGIN);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,0);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,0);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);
        return sendRequestReceiveResponse(cl_msgBuffer);
    }

    /**
     * Renames the current file in place by passing m_curpid as both the source and the destination
     * directory; returns 1 or 0.
     */
    int NIDIO_FileRename(String szNewName)
    {
        int [] id = new int[1];
        if (renameFile(m_curpid,m_curpid,m_curid,szNewName,getLocalTime(),id)
            != NIFCLNT_SUCCESS)
            return 0;
        else
            return 1;
    }

    /**
     * Replaces bytes 4 to 19 of m_sessionId with the digest of their old value followed by the
     * 4-byte shared secret hash, keeping bytes 0 to 3 as login set them. setRequestSession runs it
     * before each request, so the id moves one step per request.
     */
    void updateSessionId()
    {
        byte[] temp = new byte[512];

        System.arraycopy(m_sessionId,4, temp, 0, HASH_SIZE);
        System.arraycopy(cl_userMachineSharedSecretHash,0, temp, HASH_SIZE, 4);

        md5Hash(temp, 0, HASH_SIZE + 4, m_sessionId, 4);
    }

    /**
     * Opens the static socket to the proxy when one is configured and to the server otherwise, and
     * stores its streams. It makes up to three attempts and returns -1 when all of them fail.
     */
    static int httpConnect()
    {
        int numTrys = 3;
        while(true)
        {
            try
            {
                if(cl_useProxy)
                    socket = new Socket(cl_proxyHost, iProxyPort);
                else
                    socket = new Socket(cl_HostIP, iPortNumber);
                output = socket.getOutputStream();
                input  = socket.getInputStream();
                return NIFCLNT_SUCCESS;
            }
            catch (IOException e)
            {
                if (--numTrys == 0)
                    return -1;
            }
        }
    }

    /**
     * Downloads file fid into localPath and returns the status. OPEN_FILE gives the file length at
     * reply offset 5. READ_FILE requests for 32 KiB pieces at increasing offsets are then written
     * to the local file until a piece shorter than 32 KiB arrives, after which CLOSE_FILE ends the
     * transfer. A file whose length is a multiple of 32 KiB therefore ends with an empty piece.
     */
    int copyDown(String localPath, int fid)
    {
        int nResult,nbytes,ptr, offset;
        int length,a;
        RandomAccessFile file;

        if (!NifUtil.bIsNetscape)
        {}
        if (NifUtil.bIsNetscape)
        {
            if(SecurityContext.isCapableOf("UniversalFileAccess"))
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        nResult = setRequestSession(OPEN_FILE);
        ptr = NifUtil.setInt4Byte(cl_msgBuffer,nResult,fid);
        NifUtil.setInt4Byte(cl_msgBuffer,0,ptr);

        if((nResult = sendRequestReceiveResponse(cl_msgBuffer)) != NIFCLNT_SUCCESS)
           return nResult;

        length = NifUtil.getInt4Byte(cl_msgBuffer,5);
        ptr += 4;
        int nCreateTime = NifUtil.getInt4Byte(cl_msgBuffer,ptr);
        ptr += 4;
        int nModifiedTime = NifUtil.getInt4Byte(cl_msgBuffer,ptr);

        // Server times are converted to local time.
        int nCreationTime = nCreateTime - m_timeDelta;
        nModifiedTime -= m_timeDelta;

        File ff = new File(localPath);
        // Any existing local file is deleted first, so a shorter download cannot leave old bytes
        // behind the new end.
        if(ff.exists())
            ff.delete();
        ff = null;

        try
        {
            file = new RandomAccessFile(localPath, "rw");
        }
        catch (IOException e)
        {
            return NIFCLNT_ERROR;
        }

        NifAppView.m_tree.showDownloadPercentage(0);
        a = BUFFER_CHUNK;

        for (offset = 0; ; offset += BUFFER_CHUNK)
        {
            if (offset != 0 && offset % (1024 * 1024 * 2) == 0)
            {
            }

            // READ_FILE body: the offset and the requested size, which is always 32 KiB.
            nResult = setRequestSession(READ_FILE);
            nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,offset);
            nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,a);
            NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

            if (sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
            {
                 asm_int_3(3);
                 try
                 {
                     file.close();
                 }
                 catch (IOException e ) {};
                 return NIFCLNT_ERROR;
            }

            // READ_FILE reply: the byte count at 5, and the data from 9.
            ptr = 5;
            nbytes = NifUtil.getInt4Byte(cl_msgBuffer,ptr);
            ptr += 4;

            if(cl_encryptionStatus != 0 && cl_encryptFileContents)
            {
                NifUtil.ASSERT((nbytes & 7) == 0);
                NIDEncrypt cipher = new NIDEncrypt();
                // Decrypts the piece in place over its length rounded up to 8, then removes the
                // padding from the last piece: a 1001-byte file arrives as 1008 bytes and is cut
                // back to 1001.
                cipher.BlockCipher_DecryptBlock(cl_messageDigest, cl_msgBuffer, ptr, cl_msgBuffer, ptr, nbytes + 7 & ~7);
                // drop the padding of the last block
                if ((offset + BUFFER_CHUNK) > length)
                    if((length & 7) != 0)
                        nbytes -= (8 - (length % 8));
            }

            try
            {
                nResult = nbytes;
                file.write(cl_msgBuffer, ptr, nbytes);
            }
            catch (IOException e)
            {
                nResult = -1;
            }

            // A failed local write ends the loop and the download.
            if (nResult != nbytes)
            {
                break;
            }

            // A short piece is the last one.
            if (nResult != BUFFER_CHUNK)
            {
                NifUtil.ASSERT( offset + nbytes == length );
                byte []pCreationTime = new byte[8];
                byte []pModifiedTime = new byte[8];

                convertToFileTime( nCreationTime, pCreationTime);
                convertToFileTime( nModifiedTime & ~1, pModifiedTime);

                NifAppView.m_tree.showDownloadPercentage(100);

                try
                {
                    file.close();
                }
                catch (IOException e ) {}

                nResult = setRequestSession(CLOSE_FILE);
                NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

                if((nResult = sendRequestReceiveResponse(cl_msgBuffer)) != NIFCLNT_SUCCESS)
                {
                    asm_int_3(6);
                }
                return nResult;
            }

            // Progress uses long arithmetic so that offset * 100 cannot overflow.
            int percent = (int)( (offset * 100L) / length );
            NifAppView.m_tree.showDownloadPercentage(percent);
        }

        // Reached only when a local write fails; reported as alert 4.
        asm_int_3(4);
        try
        {
            file.close();
        }
        catch (IOException e ) {}
        return NIFCLNT_ERROR;
    }

    // Send the number of bytes specified.  Returns the bytes sent, or -1 on an I/O error.
    public static int NIDIO_Send ( byte[] buf, int nOff, int max)
    {
        try
        {
            cl_sendExceptionMsg = null;

            NIDIO.output.write(buf, nOff, max);
            return max;
        }
        catch (IOException e)
        {
            cl_sendExceptionMsg = e.getMessage();

            if(cl_sendExceptionMsg.startsWith("Connection reset by peer"))
            {

            }

            return -1;
        }
    }
    /**
     * True when the byte at pos is 0xFF: the byte widens to -1, which equals 0xFFFFFFFF as an int.
     */
    static final boolean FM_EOF(byte [] pData, int pos)
    {
        return ((pData[pos]) != 0xFFFFFFFF ? false : true);
    }

    /**
     * Sends COPY_FILE with the directory id, the file id and a length split into two ints (addFile
     * passes the length and 0). A failed status shows alert 7 and returns false.
     */
    boolean copyFileOnServer(int localDid, int localFid, int length_hi, int length_lo)
    {
        int nResult;
        nResult = setRequestSession(COPY_FILE);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,localDid);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,localFid);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,length_hi);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,length_lo);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        if(sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
        {
            asm_int_3(7);
            return false;
        }
        else
            return true;
    }

    /**
     * Counts the blocks whose client and server hashes match at the same index, over the shorter
     * list, and returns true when more than eight match: 20 blocks with 9 matches give true, and 8
     * matches give false.
     */
    boolean compareHashData()
    {
        int i, hit = 0, min;
        int n1 = 0;

        min = Math.min( m_clientHashN, m_serverHashN);
        for (i = 0; i < min; i++)
        {
            if ((NifUtil.compareByteArray(m_clientHashData, n1, m_serverHashData, n1, HASH_SIZE)) == 0)
                hit++;
            n1 += HASH_SIZE;
        }

        if (hit <= 8)
        {
            return false;
        }
        else
            return true;
    }

    /**
     * Writes a zeroed directory FILEMAP at pos with the name length, id did, the FM_DIR flag and
     * the encoded name, and returns the offset just after it. getDirImage2 uses it for the home
     * entry, whose size, time and sync fields stay 0.
     */
    int createDirmap(byte [] buf, int pos, String szStr, int did )
    {

        NifUtil.fillByteArray(buf,pos,(byte)0,computeSizeofFILEMAP(szStr.length()));
        NifUtil.setInt4Byte(buf,pos,szStr.length());
        NifUtil.setInt4Byte(buf,pos + OFFSET_FM_FID, did);
        NifUtil.setInt4Byte(buf,pos + OFFSET_FM_SYNCIDX,0);
        NifUtil.setInt4Byte(buf,pos + OFFSET_FM_SYNCTIME, 0);
        NifUtil.setInt4Byte(buf,pos + OFFSET_FM_CREATE, 0);
        NifUtil.setInt4Byte(buf,pos + OFFSET_FM_FLAGS, FM_DIR);

        convertToServerName(buf,(pos + OFFSET_FM_NAME ), szStr);

        pos = nextFILEMAP( buf, pos );
        return pos;
    }

    // Ask the server whether the user exists; retries with version 10 on a protocol version error
    public int httpIsUser(String szUsername)
    {
        int nResult;
        short version = PROTOCOL_VERSION;

        // IS_USER carries no session id: after the type byte come the hashed user folder string,
        // the two-byte protocol version and a zero int.
        nResult = NifUtil.setInt1Byte(cl_msgBuffer,4,IS_USER);
        nResult = NifUtil.setString(cl_msgBuffer,nResult,new StringBuffer(getHashedUserFolder(szUsername)));

        nResult = NifUtil.setInt2Byte(cl_msgBuffer,nResult,version);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,0);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);
        if (nResult == NIFSRVR_PROTOCOL_VER_ERROR)
        {
            int nResult1 = NifUtil.setInt1Byte(cl_msgBuffer,4,IS_USER);
            nResult1 = NifUtil.setString(cl_msgBuffer,nResult1,new StringBuffer(getHashedUserFolder(szUsername)));

            version = 10;
            nResult1 = NifUtil.setInt2Byte(cl_msgBuffer,nResult1,version);
            nResult1 = NifUtil.setInt4Byte(cl_msgBuffer,nResult1,0);
            NifUtil.setInt4Byte(cl_msgBuffer,0,nResult1);

            nResult = sendRequestReceiveResponse(cl_msgBuffer);
        }

        // Returns 0 or the server status, such as NIFSRVR_UNKNOWN_USER, which getDirImage2 answers
        // with the new-user dialog.
        if (nResult != NIFCLNT_SUCCESS )
        {
            return nResult;
        }
        return 0;
    }

    /**
     * Works like renameFile, for a directory: the MOV_REN_DIR body holds did, cl_ddid and fid in
     * that order, then the two lengths, the encoded name and a zero int. pSyncIdx receives the int
     * at reply offset 5.
     */
    int renameDir(int cl_ddid, int did, int fid, String cl_filename, int syncIdx, int [] pSyncIdx)
    {
        int i, nResult, a;
        byte [] local = new byte[FM_MAX_NAME];
        int len = cl_filename.length();

        i = convertToServerName(local,0,cl_filename);

        int oldSyncIdx = pSyncIdx[0];

        syncIdx += m_timeDelta;

        if( cl_encryptionStatus != 0 && cl_encryptFileNames)
        {
            NIDEncrypt encrypt = new NIDEncrypt();
            encrypt.BlockCipher_EncryptBlock(cl_messageDigest, local, 0, local, 0, FM_ENC_LEN(len));
        }

        a = setRequestSession(MOV_REN_DIR);
        a = NifUtil.setInt4Byte(cl_msgBuffer,a,did);
        a = NifUtil.setInt4Byte(cl_msgBuffer,a,cl_ddid);
        a = NifUtil.setInt4Byte(cl_msgBuffer,a,fid);
        a = NifUtil.setInt2Byte(cl_msgBuffer,a,len);
        a = NifUtil.setInt2Byte(cl_msgBuffer,a,i);
        a = NifUtil.setByteArray(cl_msgBuffer,a,local,0,i);
        a = NifUtil.setInt4Byte(cl_msgBuffer,a,0);
        NifUtil.setInt4Byte(cl_msgBuffer,0,a);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if (nResult == NIFCLNT_SUCCESS)
        {
            pSyncIdx[0] = NifUtil.getInt4Byte(cl_msgBuffer,5);
            if (oldSyncIdx == pSyncIdx[0] - 1)
            {
            }
            else
            {
            }
        }
        return nResult;
    }

    /**
     * Lowercases the name, encodes it with setUnicodeString into a 200-byte buffer, and returns
     * the 16-byte digest as 32 uppercase hex digits, high nibble first; a digest byte of 0x3A
     * gives 3A. The encoded name must fit in the 200-byte buffer.
     */
    String getHashedUserName(String szUserName)
    {
        final int     MSG_BUFFER_LEN = 200;
        byte  [] msgBuffer = new byte[MSG_BUFFER_LEN];
        byte  [] messageDigest = new byte [HASH_SIZE];

        int nLength = NifUtil.setUnicodeString(msgBuffer,0,new StringBuffer(szUserName.toLowerCase()));

        md5Hash(msgBuffer,0,nLength,messageDigest,0);

        StringBuffer szBuffer = new StringBuffer(33);
        String szHex = "0123456789ABCDEF";

        for (int i=0; ; )
        {
            szBuffer.append( szHex.charAt(((messageDigest[i] >> 4) & 0xF)) );
            szBuffer.append( szHex.charAt((messageDigest[i] & 0xF)) );
            if (++i >= HASH_SIZE)
                break;
        }
        return(szBuffer.toString());
    }

    /**
     * Keeps m_timeDelta as server time minus local time. When an offset already exists, a server
     * time that still falls within one second of the local request window leaves it alone, and a
     * zero-length window (t_begin equal to t_end) sets it directly. Otherwise the offset is
     * averaged over three GET_SERVER_TIME round trips.
     */
    void checkTime(boolean cl_existing, int serverTime, int t_begin, int t_end)
    {
        int i, nIndex;
        int total_delta = 0;

        if (cl_existing)
        {
            int delta = serverTime - m_timeDelta;
            if ( delta >= t_begin - 1 && delta <= t_end + 1)
            {
                return;
            }
            else if (t_begin == t_end)
            {
                m_timeDelta = serverTime - t_begin;
                return;
            }
        }

        // Average the difference to the server time over three requests
        i = 0;
        do
        {
            t_begin = getLocalTime();

            nIndex = setRequestSession(GET_SERVER_TIME);
            NifUtil.setInt4Byte(cl_msgBuffer,0,nIndex);

            if (sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
            {
                // A failed round leaves m_timeDelta unchanged.
                return;
            }
            t_end = getLocalTime();

            // Each round adds twice the gap between the server time and the midpoint of the local
            // window, so dividing by 6 averages three rounds, with the +3 rounding to nearest.
            // Example: server 1000 and window 990..992 each time add 18 per round; the total is
            // 54, and (54 + 3) / 6 = 9, which is 1000 - 991.
            total_delta += (2 * NifUtil.getInt4Byte(cl_msgBuffer,5) - (t_begin + t_end));
        } while (++i < 3);

        m_timeDelta = (total_delta + 3) / 6;
    }

    /**
     * md5Hash with the digest written at offset 0.
     */
    void md5Hash2(byte []buf, int nOff, int nBufLength, byte []bDigest )
    {
        md5Hash( buf, nOff, nBufLength, bDigest , 0 );
    }

    long ConvertTime( int x )
    {
        return 0L;
    }

    /**
     * Header plus encoded name and case bits: n = 5 gives 32 + 16 + 1 = 49 bytes.
     */
    final static int computeSizeofFILEMAP(int n)
    {
        return(FM_SIZE + FM_MAP_LEN(n));
    }

    /**
     * Copies proxy settings from the browser's prefs.js in the user's home directory (or
     * preferences.js when that file is absent) into Java system properties, which NIDIO_Init then
     * reads. It does nothing when network.proxy.type is already a system property; since it stores
     * that property itself, later calls return at once. Any error, such as a missing file, is
     * swallowed.
     */
    public static void setNavigatorProxyProperties()
    {
        try
        {
            if(System.getProperty("network.proxy.type") != null)
                return; // if proxy type is set no need to do the rest

            String szHomeDir = System.getProperty("user.home");
            // Adds a trailing separator to the home directory when it lacks one.
            if (szHomeDir.charAt(szHomeDir.length() - 1) != File.separatorChar)
                szHomeDir += File.separator;

            String szPrefName = "prefs.js";
            File file = new File(szHomeDir + szPrefName);
            if(!file.exists())
            {
                szPrefName = "preferences.js";
                file = new File(szHomeDir + szPrefName);
            }

            BufferedReader br = new BufferedReader(new FileReader(file));
            String sNextLine;
            String sParName, sParValue;
            int tbpos, tepos;

            Properties pref_props = new Properties();

            // Read the Proxy Data into a properties object
            while ((sNextLine = br.readLine()) != null)
            {
                // Is it a config line?
                if(sNextLine.indexOf("user_pref") >= 0)
                {
                    // Extract the parameter name : first quoted string
                    tbpos = sNextLine.indexOf('"') + 1;
                    if(tbpos < 1)
                        continue;
                    tepos = sNextLine.indexOf('"', tbpos);
                    if(tepos < 0)
                        continue;
                    // For a line such as user_pref("network.proxy.http_port", 8080); the name is
                    // the first quoted string, and the value is the trimmed text between the
                    // following comma and the last closing parenthesis, with surrounding quotes
                    // removed; here that gives 8080.
                    sParName = sNextLine.substring(tbpos, tepos);
                    tbpos = sNextLine.indexOf(',', tepos) + 1;
                    if(tbpos < 1)
                        continue;
                    // Get position of the last right parenthesis
                    tepos = sNextLine.lastIndexOf(')');
                    if(tepos < tbpos)
                        continue;
                    sParValue = sNextLine.substring(tbpos, tepos);
                    sParValue = sParValue.trim();
                    tepos = sParValue.length() - 1;
                    // Is it a quoted string?
                    if(tepos > 0 && sParValue.charAt(0) == '"' && sParValue.charAt(tepos) == '"')
                        sParValue = sParValue.substring(1, tepos);

                    pref_props.put(sParName, sParValue);
                }
            }

            // Add into System properties
            Properties props = System.getProperties();
            String sProxyType = pref_props.getProperty("network.proxy.type");
            if(sProxyType == null)
                sProxyType = "0";
            props.put("network.proxy.type", sProxyType);
            // Only proxy type 1 copies hosts and ports; any other type records just the type.
            if(sProxyType.equals("1"))
            {
                if (pref_props.getProperty("network.hosts.socks_server") != null)
                    props.put("socksProxyHost", pref_props.getProperty("network.hosts.socks_server"));
                if (pref_props.getProperty("network.hosts.socks_serverport") != null)
                    props.put("socksProxyPort", pref_props.getProperty("network.hosts.socks_serverport"));
                if (pref_props.getProperty("network.proxy.http") != null)
                    props.put("http.proxyHost", pref_props.getProperty("network.proxy.http"));
                if (pref_props.getProperty("network.proxy.http_port") != null)
                    props.put("http.proxyPort", pref_props.getProperty("network.proxy.http_port"));
                if (pref_props.getProperty("network.proxy.ssl") != null)
                    props.put("https.proxyHost", pref_props.getProperty("network.proxy.ssl"));
                if (pref_props.getProperty("network.proxy.ssl_port") != null)
                    props.put("https.proxyPort", pref_props.getProperty("network.proxy.ssl_port"));
                if (pref_props.getProperty("network.proxy.ftp") != null)
                    props.put("ftpProxyHost", pref_props.getProperty("network.proxy.ftp"));
                if (pref_props.getProperty("network.proxy.ftp_port") != null)
                    props.put("ftpProxyPort", pref_props.getProperty("network.proxy.ftp_port"));
            }

            // Save the properties.
            System.setProperties( props );

        }
        catch(Throwable t)
        {}
    }

    /**
     * Encoded name plus case bits.
     */
    final static int FM_MAP_LEN(int n)
    {
        return(FM_ENC_LEN((n)) + FM_UCV_LEN((n)));
    }

    /**
     * Shows the new-user frame and blocks until one character can be read from the pipe connected
     * to frameNewUser.pipeOut; a 0 character or the frame's cancel flag returns false. Otherwise
     * the frame's passphrase becomes cl_passPhrase and is copied to the login frame, and its
     * digest replaces cl_messageDigest. An IOException on the pipe is ignored, and the passphrase
     * is still taken.
     */
    boolean newUserDialog()
    {
        if ( frameNewUser == null )
            frameNewUser = new FrameNewUser(m_applet);

        frameNewUser.setVisible(true);
        try
        {
            frameNewUser.pipeOut = new PipedWriter();
            frameNewUser.pipeIn = new PipedReader(frameNewUser.pipeOut);
            char []cChar = new char[1];
            frameNewUser.pipeIn.read(cChar, 0, 1);
            if(cChar[0] == 0 || frameNewUser.cancel)
                return false;
        }
        catch (IOException except) { }

        // assign the passphrase from NewUserDlg into cl_passPhrase
        cl_passPhrase = frameNewUser.passPhrase1;

        NifAppView.framelogin.PassPhrase = cl_passPhrase;

        byte []outbuf = new byte[256];
        int nLength = NifUtil.setString(outbuf,0,new StringBuffer(cl_passPhrase)) - 1;

        md5Hash(outbuf,0,nLength,cl_messageDigest,0);
        return(true);
    }

    /**
     * Renames the current directory in place by passing m_curpid as both directories; returns 1 or
     * 0.
     */
    int NIDIO_DirectoryRename(String szNewName)
    {
        int [] id = new int[1];

        if (renameDir( m_curpid, m_curpid, m_curid, szNewName, getLocalTime(), id ) != NIFCLNT_SUCCESS)
            return 0;
        else
            return 1;
    }

    /**
     * Sends SYNC_QUERY for m_root_did and syncIdx, timing the round trip in local seconds. The
     * reply gives the server time at 5, the sync object count at 9, and the current and maximum
     * space at 13 and 17. checkTime then updates m_timeDelta, which syncTime receives when it is
     * not null; returns 0 or the failed status.
     */
    int syncQuery(int syncIdx, int [] syncObjects, int [] syncTime)
    {
        int begin, end, nResult;
        begin = getLocalTime();

        nResult = setRequestSession(SYNC_QUERY);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,m_root_did);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,syncIdx);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if (nResult != NIFCLNT_SUCCESS)
            return(nResult);

        end = getLocalTime();
        int nIndex = 5;
        int serverTime = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        nIndex+=4;
        syncObjects[0] = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        nIndex+=4;
        m_curUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        nIndex +=4;
        m_maxUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);

        checkTime(true, serverTime, begin, end);

        if ( syncTime != null)
            syncTime[0] = m_timeDelta;

        return 0;
    }

    /**
     * Downloads FID to filename through copyDown.
     */
    int getFile( String filename, int FID, int didParent, String cl_filename)
    {
        return copyDown(filename, FID);
    }

    /**
     * Sends OPEN_REF_FILE for file fid in pid, naming the file by its encoded name, which is also
     * encrypted when names are encrypted. Unlike the rename requests, the two lengths are 4-byte
     * fields here. On success pSyncIdx receives the int at reply offset 5.
     */
    boolean lockRefFile(int pid, int fid, String cl_filename, int [] pSyncIdx)
    {
        int i, nResult;
        byte [] local = new byte[FM_MAX_NAME];
        int len = cl_filename.length();

        i = convertToServerName(local,0,cl_filename);

        if ( cl_encryptionStatus != 0 && cl_encryptFileNames )
        {
            NIDEncrypt encrypt = new NIDEncrypt();
            encrypt.BlockCipher_EncryptBlock(cl_messageDigest, local, 0, local, 0, FM_ENC_LEN(len));
        }

        nResult = setRequestSession(OPEN_REF_FILE);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,pid);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,fid);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,len);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,i);
        nResult = NifUtil.setByteArray(cl_msgBuffer,nResult,local,0,i);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        if (sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
            return false;

        pSyncIdx[0] = NifUtil.getInt4Byte(cl_msgBuffer,5);

        return true;
    }

    /**
     * Hashes the user name, a slash and the folder name: Bob gives the hash of bob/home once
     * getHashedUserName has lowercased it.
     */
    String getHashedUserFolder(String UserName)
    {
        StringBuffer inStr=new StringBuffer(UserName);
        inStr.append("/");
        inStr.append(cl_folderName);
        return(getHashedUserName(inStr.toString()));
    }

    /**
     * Sends the message through URLConnection as a POST body, either to the HTTPS document host or
     * to the plain server, and reads the reply back into pbyMesg. It reads the 4-byte length
     * first, then the rest up to that length, which counts the 4 length bytes. Returns the status
     * byte at offset 4, -1 on an I/O error (after an alert), or -2 for a bad URL; only httpLogin
     * calls it.
     */
    int httpsSendReqGetResp(byte[] pbyMesg)
    {
        URL                     urlServer;
        URLConnection           conn;
        BufferedOutputStream    bufTXDataStream;
        BufferedInputStream     bufRXDataStream;

        int nBuff = 0;

        nBuff = NifUtil.getInt4Byte(pbyMesg, 0);
        byte byBuff[] = new byte[1024];

        int nReceiveLength = 0;

        try
        {
            if (bUseHTTPS)
                urlServer = new URL("https://" + httpsHost + ":" + httpsPort + "/iFolderServer/1/");
            else
                urlServer = new URL("http://" + cl_HostIP + ":" + iPortNumber + "/iFolderServer/1/");

            try
            {

                conn = urlServer.openConnection();

                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", " application/octet-stream");
                conn.setRequestProperty("Content-Length", "" + nBuff);

                bufTXDataStream = new BufferedOutputStream(conn.getOutputStream(), MAXIMUM_BUFFER_SIZE);

                bufTXDataStream.write(pbyMesg, 0, nBuff);
                bufTXDataStream.close();

                bufRXDataStream = new BufferedInputStream(conn.getInputStream());

                // Reads exactly four bytes unless the stream ends early.
                while (nReceiveLength != 4)
                {
                    int nReceivedInLoop = bufRXDataStream.read(pbyMesg, nReceiveLength, (4 - nReceiveLength));
                    if (nReceivedInLoop < 0)
                        break;

                    nReceiveLength += nReceivedInLoop;
                }

                // the length read in the first four bytes includes those bytes
                nBuff = NifUtil.getInt4Byte(pbyMesg, 0);

                while (nReceiveLength < nBuff)
                {
                    int nReceivedInLoop = bufRXDataStream.read(pbyMesg, nReceiveLength, (nBuff - nReceiveLength));
                    if (nReceivedInLoop < 0)
                        break;

                    nReceiveLength += nReceivedInLoop;
                }

                bufRXDataStream.close();
            }
            catch (IOException e ) {   MessageBox.alertBox(NifUtil.str("MSG_IO_EXCEPTION_TITLE"),"[" + e.getMessage() + "] "+ NifUtil.str("MSG_IO_EXCEPTION"));  return -1;}
        }
        catch (MalformedURLException mu)
        {
            MessageBox.alertBox("MalformedURLException:",mu.getMessage());
            return -2;
        }
        return(pbyMesg[4] & 0x00FF);
    }

    /**
     * True when the current login used a passphrase.
     */
    public static boolean encryptedAccount()
    {
        if(cl_encryptionStatus == 0)
            return false;
        return true;
    }

    /**
     * Logs in and sets up the session state, returning 0 on success and -1 for any failed status.
     * With a passphrase, the request carries a 4-byte tag read from a fixed string and an 8-byte
     * test word encrypted with the passphrase digest and split into two ints; without one, those
     * three ints are 0 and encryption stays off. The reply supplies the machine id, the server
     * time and the 20-byte session id, and the shared secret used by updateSessionId is derived
     * from that id and the hashed folder.
     */
    public int httpLogin(String  szUserName , String  szPassword , String  szPassPhrase)
    {
        int nResult;
        int i;

        int messageBlock0 = 0, messageBlock1 = 0, testBlock1 = 0;

        // Example: user bob with password secret gives 2 * (3 + 4 + 6 + 7) + 8 = 48, where 4 is
        // the length of the folder name Home.
        int nApproximateSize = 2 * (szUserName.length()  +
                                        cl_folderName.length()   +
                                        szPassword.length()   +  7 ) + 8;

        if( szPassPhrase == null || szPassPhrase.length() == 0)
        {
            cl_encryptionStatus = 0;
        }
        else
        {
            byte []data = new byte[80];

            NifUtil.setString(data,0,new StringBuffer("BLWF"));
            // The tag is also stored as cl_encryptionStatus, which the rest of the code treats as
            // encryption on whenever it is nonzero.
            cl_encryptionStatus = NifUtil.getInt4Byte(data,0);
            messageBlock0 = NifUtil.getInt4Byte(data,0);

            NifUtil.setString(data,0,new StringBuffer("TESTWORD"));

            NIDEncrypt encrypt = new NIDEncrypt();
            byte []pData = new byte[8];

            encrypt.BlockCipher_EncryptBlock(cl_messageDigest, pData, 0, data, 0, pData.length);
            messageBlock1= NifUtil.getInt4Byte(pData,0);
            testBlock1 = NifUtil.getInt4Byte(pData,4);
        }

        String  szHashFolder  = getHashedUserFolder(szUserName);

        // LOGIN carries no session id. After the type byte come the hashed folder, a zero int and
        // the size estimate; then the user name, folder and password, each as a wide string ended
        // by two zero bytes; the machine name in the same form; and finally the machine id, the
        // server database id and the three encryption ints.
        int nIndex = NifUtil.setInt1Byte(cl_msgBuffer,4,LOGIN);
        nIndex = NifUtil.setString(cl_msgBuffer,nIndex,new StringBuffer(szHashFolder));
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,0);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,nApproximateSize);
        nIndex = NifUtil.setUnicodeString(cl_msgBuffer,nIndex,new StringBuffer(szUserName.toLowerCase()));
        nIndex = NifUtil.setInt2Byte(cl_msgBuffer,nIndex,0);
        nIndex = NifUtil.setUnicodeString(cl_msgBuffer,nIndex,new StringBuffer(cl_folderName.toLowerCase()));
        nIndex = NifUtil.setInt2Byte(cl_msgBuffer,nIndex,0);
        nIndex = NifUtil.setUnicodeString(cl_msgBuffer,nIndex,new StringBuffer(szPassword));
        nIndex = NifUtil.setInt2Byte(cl_msgBuffer,nIndex,0);
        nIndex = NifUtil.setUnicodeString(cl_msgBuffer,nIndex,new StringBuffer(cl_machineName));
        nIndex = NifUtil.setInt2Byte(cl_msgBuffer,nIndex,0);
        nIndex = NifUtil.setInt2Byte(cl_msgBuffer,nIndex,cl_machineId);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,cl_serverDbId);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,messageBlock0);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,messageBlock1);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,testBlock1);
        NifUtil.setInt4Byte(cl_msgBuffer,0,nIndex);

        i = httpsSendReqGetResp(cl_msgBuffer);

        if (i != NIFCLNT_SUCCESS)
        {
            switch (i)
            {
                default:
                    return -1;
            }
        }

        if (i == NIFCLNT_SUCCESS)
        {
            if( cl_encryptionStatus == 0 )
            {
                cl_encryptFileContents = false;
                cl_encryptFileNames = false;
            }
            else
            {
                cl_encryptFileContents = true;
                cl_encryptFileNames = true;
            }
        }

        // Login reply: the 2-byte machine id at 5, the server time at 7, four skipped bytes, then
        // the 20-byte session id at 15.
        nIndex = 5;
        cl_machineId = NifUtil.getInt2Byte(cl_msgBuffer,nIndex);
        nIndex+=2;
        cl_serverTime = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        nIndex+=4;
        // skip four bytes
        nIndex+=4;
        // now get the sessionID
        System.arraycopy(cl_msgBuffer,nIndex,m_sessionId,0,20);
        nIndex+=20;

        // derive the shared secret from the key, szHashFolder and the session ID
        StringBuffer passedWord;
        // The input is a fixed string, the hashed folder and 65536 plus the first int of the
        // session id, all lowercased. The four ints of its digest are summed, with int wraparound,
        // into cl_userMachineSharedSecretHash: digest ints 1, 2, 3 and 4 give 10.
        StringBuffer originalWord = new StringBuffer();
        originalWord.append("SECRET_KEY_PLACEHOLDER");
        originalWord.append(szHashFolder);
        nResult = NifUtil.getInt4Byte(m_sessionId,0);
        originalWord.append(65536 + nResult);

        passedWord = new StringBuffer(originalWord.toString().toLowerCase());
        byte[] pData = new byte[200];
        int nLength = NifUtil.setString(pData,0,passedWord) - 1;

        byte [] messageDigest = new byte[HASH_SIZE];

        md5Hash2(pData,0, nLength, messageDigest);

        NifUtil.setInt4Byte(cl_userMachineSharedSecretHash,0,0);

        for (int count=0;count<4; count++)
        {
            int val = NifUtil.getInt4Byte(cl_userMachineSharedSecretHash,0);
            val += NifUtil.getInt4Byte(messageDigest,(count*4));
            NifUtil.setInt4Byte(cl_userMachineSharedSecretHash,0,val);
        }

        bLoggedIn = true;

        return NIFCLNT_SUCCESS;
    }

    // Send buffer of specified length to server and wait for reply
    public static int NIDIO_SendBuffer(byte[] pbyBuffer)
    {
        // Reads the length from the first four bytes, low byte first, and sends the whole buffer
        // in pieces of at most 33792 bytes. Between pieces it reads up to four bytes and stops
        // with 0 unless the first of them is 0. Example: 70000 bytes go as 33792, 33792 and 2416,
        // with two acknowledgements. Returns the length, 0 on a failed send or a refusal, or the
        // receive result when it is not positive.
        int ndx = 0;
        int offset = 0;
        final byte []nBuff= new byte[NIDIO_MESSAGE_HEADER_LEN];
        int nByte = pbyBuffer[ndx++]&0xFF;
        nByte+=(pbyBuffer[ndx++]&0xFF)<<8;
        nByte+=(pbyBuffer[ndx++]&0xFF)<<16;
        nByte+=(pbyBuffer[ndx]&0xFF)<<24;
        int nBytes = nByte;

        int nSend = 0;

        int len = nBytes;
        nBuff[0] = (byte)(0);

        while (len > 0)
        {
            if (len > MAXIMUM_BUFFER_SIZE)
                nSend = MAXIMUM_BUFFER_SIZE;
            else
                nSend = len;
            if( NIDIO_Send(pbyBuffer, offset, nSend) != nSend )
                return 0;
            len -= nSend;
            offset += nSend;

            if( len > 0 )
            {
                int nReceiveBuff = NIDIO_Recv( nBuff, 0, nBuff.length );

                if( nReceiveBuff <= 0)
                    return nReceiveBuff;
                if (nBuff[0] != 0)
                    return 0;
            }
        }
        return nBytes;
    }

    /**
     * Digests nBufLength bytes of inbuf from nOffset with MD5 and copies the 16-byte result into
     * outbuf at nBufferOffset.
     */
    public static void md5Hash( byte [] inbuf, int nOffset, int nBufLength, byte [] outbuf, int nBufferOffset)
    {
        MD5 lmd = new MD5();
        lmd.update( inbuf, nOffset, nBufLength );
        byte midbuf []= new byte[HASH_SIZE];
        lmd.md5final( midbuf );
        System.arraycopy( midbuf, 0, outbuf, nBufferOffset, midbuf.length);
    }

    /**
     * Performs one request on a new connection: connects, sends pbyBuffer as a POST, reads the
     * reply body back into pbyBuffer, and disconnects whatever happened. Returns the status byte
     * at offset 4 (0 to 255, with 0 meaning success), NIFSRVR_SERVER_IO_ERROR when no connection
     * opened, or NIFSRVR_SEND_FAILED or NIFSRVR_RECV_FAILED. Callers read the reply data from
     * offset 5 of the same buffer.
     */
    public int sendRequestReceiveResponse(byte[] pbyBuffer)
    {
        int nResult;
        cl_recvExceptionMsg = null;
        cl_sendExceptionMsg = null;

        if(httpConnect() != NIFCLNT_SUCCESS)
        {
            nResult = NIFSRVR_SERVER_IO_ERROR ;
        }
        else
        {
            if (NIDIO_SendBufferRequestMessage(pbyBuffer) <= 0)
            {
                nResult = NIFSRVR_SEND_FAILED;
            }
            else if (NIDIO_RecvBufferResponseMessage(pbyBuffer, pbyBuffer.length) <= 0)
            {
                nResult = NIFSRVR_RECV_FAILED;
            }
            else
            {
                nResult = (NifUtil.getInt1Byte(pbyBuffer,4)) & 0x00FF;
            }
        }
        httpDisconnect();
        return nResult;

    }

    /**
     * Receives a length-prefixed message into pbyBuffer. One read of up to four bytes comes first,
     * and the buffer's first four bytes are then taken as the total length, low byte first. The
     * rest arrives in rounds of at most 33792 bytes, with a one-byte zero sent after each round
     * that leaves data outstanding. Returns the total length, or the result of a failing read.
     */
    public static int NIDIO_RecvBuffer(byte[] pbyBuffer, int piLength)
    {
        int ndx=0;
        byte []nBuff = new byte[NIDIO_MESSAGE_HEADER_LEN];
        nBuff[0] = 0;
        int nBytes = NIDIO_Recv( pbyBuffer, 0, nBuff.length );
        ndx += nBytes;
        int nByte = (pbyBuffer[0] & 0xFF);
        nByte += (pbyBuffer[1] & 0xFF) << 8;
        nByte += (pbyBuffer[2] & 0xFF) << 16;
        nByte += (pbyBuffer[3] & 0xFF) << 24;
        // The bytes already read count toward the total, so len is what remains.
        int len = nByte - nBytes;
        if (len > MAXIMUM_BUFFER_SIZE)
            nBytes = MAXIMUM_BUFFER_SIZE;
        else
            nBytes = len;

        while (len > 0)
        {
            while (nBytes > 0)
            {
                int tmp = NIDIO_Recv( pbyBuffer, ndx, nBytes);
                if (tmp <= 0)
                    return tmp;
                len -= tmp;
                nBytes -= tmp;
                ndx += tmp;
            }

            if( len > MAXIMUM_BUFFER_SIZE)
                nBytes = MAXIMUM_BUFFER_SIZE;
            else
                nBytes = len;

            // No acknowledgement follows the final round.
            if( len > 0 )
                NIDIO_Send(nBuff, 0, 1);
        }
        return nByte;
    }

    // Delete cached hash-data of the server, the client or both
    void cleanHashData(boolean server, boolean client)
    {
        if(server)
        {
            m_serverHashN= 0;
            m_serverHashData = null;
        }
        if(client)
        {
            m_clientHashN= 0;
            m_clientHashData = null;
        }
    }

    /**
     * Fetches the sync records for dirID from syncID as one array, returning null when there are
     * none or a request fails. The first reply gives the total size at 5 and this piece's size at
     * 9, with data from 13. When that piece is short, more GET_SYNC_DATA requests follow, and
     * their replies give the piece size at 5. Example: a 100000-byte total arriving as 60000 and
     * 40000 takes two requests; a final total that does not match shows alert 13 and returns null.
     */
    byte [] getSyncData(int dirID, int syncID, boolean fileBit)
    {
        int offset = 0;

        int nIndex = setRequestSession(GET_SYNC_DATA);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,dirID);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,syncID);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,offset);
        nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,fileBit?-1:0);

        NifUtil.setInt4Byte(cl_msgBuffer,0,nIndex);

        if (sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
            return null;

        nIndex = 5;

        int n = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        nIndex+=4;
        int count = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        nIndex+=4;

        if (n == 0)
            return null;
        byte [] mptr = new byte[n];

        NifUtil.getByteArray(cl_msgBuffer,nIndex,mptr,0,count);
        if (n != count)
        {
            int xn = count;      // bytes received so far
            int dest = 0;
            offset = 1;
            while (true)
            {
                dest += count;
                nIndex = setRequestSession( GET_SYNC_DATA);
                nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,dirID);
                nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,syncID);
                nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,offset);
                nIndex = NifUtil.setInt4Byte(cl_msgBuffer,nIndex,fileBit?-1:0);
                NifUtil.setInt4Byte(cl_msgBuffer,0,nIndex);

                if (sendRequestReceiveResponse(cl_msgBuffer) != NIFCLNT_SUCCESS)
                    return null;

                nIndex = 5;
                count = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
                nIndex += 4;
                int iDontCare = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
                nIndex+=4;

                NifUtil.getByteArray(cl_msgBuffer,nIndex,mptr,dest,count);
                xn += count;
                if (xn >= n)
                    break;
                offset += count;
            }

            if (xn != n)
            {
                asm_int_3(13);
                return null;
            }
        }
        return mptr;
    }

    /**
     * Reports an unexpected protocol state as an alert; the numbered form tells which site raised
     * it.
     */
    public static void asm_int_3( )
    {
        MessageBox.alertBox("Alert", "asm_int_3");
    }

    public static void asm_int_3(int code)
    {
        MessageBox.alertBox("Alert", "asm_int_3 #"+code);
    }

    /**
     * Sends SYNC_END; on success it refreshes the current and maximum space from reply offsets 5
     * and 9.
     */
    int syncEnd()
    {
        int nResult;
        nResult = setRequestSession(SYNC_END);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if (nResult == NIFCLNT_SUCCESS)
        {
            int nIndex = 5;
            m_curUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
            nIndex+=4;
            m_maxUserSpace = NifUtil.getInt4Byte(cl_msgBuffer,nIndex);
        }

        return nResult;
    }

    /**
     * Returns the path, id, parent id, size and local update time of directory number dirIdx,
     * along with dirIdx + 1 for the next call, or -1 past the last entry. The path runs down from
     * the home entry, so docs under H gives H\docs. The home entry itself gives H, with size 0 and
     * a time of -m_timeDelta, because its record is zeroed.
     */
    public int EnumerateNextDirectory(int dirIdx, StringBuffer szFileName, int [] arrIds, int [] arrPDIds, int [] arrSize, int [] arrLastModified)
    {
        int did, pdid, filemap, unique;

        if (cl_dirTable[dirIdx*4] < 0)
            return -1;

        did = cl_dirTable[dirIdx*4];
        pdid = cl_dirTable[dirIdx*4+1];
        filemap = cl_dirTable[dirIdx*4+2];
        unique = cl_dirTable[dirIdx*4+3];

        StringBuffer strBuffer = new StringBuffer();
        NifUtil.getUnicodeStringN(cl_filemapTable, filemap + OFFSET_FM_NAME, strBuffer, (NifUtil.getInt1Byte(cl_filemapTable, filemap) & 0xFF));
        arrIds[0] = did;
        arrPDIds[0] = pdid;
        arrSize[0] = NifUtil.getInt4Byte(cl_filemapTable, filemap + OFFSET_FM_LENGTH);
        arrLastModified[0] = NifUtil.getInt4Byte(cl_filemapTable, filemap + OFFSET_FM_UPDATE) - m_timeDelta;
        szFileName.setLength( 0 );
        szFileName.append( strBuffer.toString() );

        int iPosition;
        // Parent names are added until the home id is reached or a parent is missing from the
        // table.
        if ( (did == pdid) || (did==cl_nRootId))
        {
        } else
            do
        {
            iPosition = pdid;

            int idx = 0;
            do
            {
                if ((cl_dirTable[idx*4]) < 0
                    ||(cl_dirTable[idx*4]== iPosition ))
                    break;
                idx++;
            } while (true);

            if (cl_dirTable[idx * 4] < 0)
                break;

            filemap = cl_dirTable[idx * 4 + 2];	// start of the directory name
            strBuffer = new StringBuffer() ;

            NifUtil.getUnicodeStringN(cl_filemapTable, filemap + OFFSET_FM_NAME, strBuffer, (NifUtil.getInt1Byte(cl_filemapTable, filemap) & 0xFF));

            szFileName.insert( 0, "\\" );
            szFileName.insert( 0, strBuffer.toString() );

            pdid = cl_dirTable[idx * 4 + 1];
            filemap = cl_dirTable[idx * 4 + 2];

        } while (iPosition != cl_nRootId);
        dirIdx++;								// next

        return dirIdx;
    }

    /**
     * Deletes the current file; returns 1 or 0.
     */
    int NIDIO_FileDelete()
    {
        int [] id = new int[1];

        if (removeFile(m_curpid, m_curid, getLocalTime(), id) != NIFCLNT_SUCCESS)
            return 0;
        else
            return 1;
    }

    /**
     * Connects the user and builds the directory image. It logs out any open session, checks the
     * user (running the new-user dialog for an unknown one), logs in, queries the sync state and
     * fetches all sync data from directory 1. The records are then walked twice: the first pass
     * counts files, directories and FILEMAP bytes to size cl_filemapTable, cl_dirTable and
     * cl_fileTable, and the second fills them. On failure cl_bAuthenticationFailed records the
     * stage (1 to 3) and false is returned; on success syncQueryResults[0] holds the directory
     * count.
     */
    boolean getDirImage2(int [] syncQueryResults)
    {
        if( bLoggedIn )
        {
            httpLogout();
        }

        int nReturn;

        nReturn = httpIsUser(cl_userName);
        if (nReturn != 0)
        {
            switch (nReturn)
            {
                // An unknown user who completes the dialog goes on to log in; cancelling falls
                // through to the failure below.
                case NIFSRVR_UNKNOWN_USER:
                    if(newUserDialog())
                        break;
                default:
                    cl_bAuthenticationFailed = 1;
                    return false;
            }
        }

        // Show that we got a Connection Successful
        NifAppView.m_tree.showConnectPercentage(1);

        nReturn = httpLogin(cl_userName, cl_passWord , cl_passPhrase );

        if ( nReturn != NIFCLNT_SUCCESS )
        {
            cl_bAuthenticationFailed = 2;
            return false;
        }

        // Called for its effect on m_timeDelta and the space fields; its outputs are discarded.
        syncQuery(0,new int[1],new int[1]);

        // Show that we've Synchronized With the Base
        NifAppView.m_tree.showConnectPercentage(5);

        byte [] ptr = getSyncData(1, 0, true);

        if (ptr == null)
        {
            cl_bAuthenticationFailed = 3;
            return false;
        }

        int SizeAddition = 0,
        did      = 0,
        nFiles   = 0,
        nDirs    = 0,
        nSize    = 0;

        int pos1;

        // pre-analyze sync data
        for (pos1 = 0; (pos1 < ptr.length) && (ptr[pos1] != SO_END); pos1 += SizeAddition)
        {
            // Each record is a tag byte followed by a body; the tag is consumed here, and
            // SizeAddition skips the body. FILEMAP records are counted as directories or files by
            // their FM_DIR bit, and their sizes are summed.
            switch (ptr[pos1++])
            {
                case SO_OBJ:
                    NifUtil.getInt4Byte(ptr, pos1 + OFFSET_SO_SYNCIDX);
                    NifUtil.getInt4Byte(ptr, pos1 + OFFSET_SO_SPACE);
                    NifUtil.getInt4Byte(ptr, pos1 + OFFSET_SO_MAXSPACE);
                    SizeAddition = sizeofSOBJ;
                    break;

                case SO_DIR:
                    SizeAddition = sizeofSDIR;
                    did = NifUtil.getInt4Byte(ptr, pos1 + SD_DID);
                    break;

                case SO_DIR_IDS:
                case SO_FILE_IDS:
                    SizeAddition = getIdArrayLength(ptr, pos1);
                    break;

                case SO_FILEMAP:
                    SizeAddition = sizeofFILEMAP(ptr, pos1);
                    if ((NifUtil.getInt1Byte(ptr,pos1 + OFFSET_FM_FLAGS) & FM_DIR) != 0)
                        nDirs++;
                    else nFiles++;
                    nSize+= SizeAddition;
                    break;

                default:
                    asm_int_3(16);
                    break;
            }
        }

        int nDirCount = 0, nFileCount = 0, mapPos = 0, curDir = 0;
        int i, dirPos;

        // The 1024 spare bytes leave room for the home entry. Beyond nDirs entries, the directory
        // table holds the home entry and the end marker, and the file table holds one -1 per
        // directory plus the final one.
        cl_filemapTable = new byte[nSize + 1024];
        cl_dirTable = (new int[((nDirs + 2) * 4)]);
        cl_fileTable = (new int[((nFiles + nDirs + 2))]);

        boolean firsttime = true;

        for (i = 0; i < ptr.length && ptr[i] != SO_END; i += SizeAddition)
        {
            switch (ptr[i++])
            {
                case SO_OBJ:
                    SizeAddition = sizeofSOBJ;
                    break;

                case SO_DIR:
                {
                    int pdid = NifUtil.getInt4Byte(ptr, i + SD_PDID);
                    did = NifUtil.getInt4Byte(ptr, i + SD_DID);
                    // A later SO_DIR record switches the current directory: the previous run of
                    // files is ended with -1, and curDir is found by id. The first SO_DIR, or one
                    // that is its own parent, instead adds the home entry, named by
                    // NifUtil.str("MSG_HOME") and placed in cl_filemapTable at the current offset.
                    if (pdid != did && !firsttime)
                    {
                        // end the file list of the previous directory
                        cl_fileTable[nFileCount++] = -1;
                        for (curDir = 0; curDir < nDirCount && did != cl_dirTable[curDir * 4]; curDir++) {}
                    }
                    else
                    {
                        // the first directory is the home (root) directory
                        firsttime = false;
                        cl_nRootId = did;
                        int mapSize = createDirmap(cl_filemapTable, mapPos, NifUtil.str("MSG_HOME"), cl_nRootId) - mapPos;
                        curDir = nDirCount;
                        dirPos = nDirCount++ * 4;
                        cl_dirTable[dirPos++] = did;
                        cl_dirTable[dirPos++] = pdid;
                        cl_dirTable[dirPos++] = mapPos;
                        cl_dirTable[dirPos++] = -1;
                        mapPos += mapSize;
                    }
                    SizeAddition = sizeofSDIR;
                    break;
                }

                case SO_DIR_IDS:
                case SO_FILE_IDS:
                    SizeAddition = getIdArrayLength(ptr, i);
                    break;

                case SO_FILEMAP:
                {
                    int nameLen = NifUtil.getInt1Byte(ptr, i) & 0xFF;
                    // With encryption on, names arrive encrypted and are decrypted in place in ptr
                    // before the record is copied.
                    if (cl_encryptionStatus != 0)
                    {
                        NIDEncrypt cipher = new NIDEncrypt();
                        cipher.BlockCipher_DecryptBlock(cl_messageDigest, ptr, i + OFFSET_FM_NAME, ptr, i + OFFSET_FM_NAME, FM_ENC_LEN(nameLen));
                    }
                    SizeAddition = sizeofFILEMAP(ptr, i);
                    System.arraycopy(ptr, i, cl_filemapTable, mapPos, SizeAddition);
                    int id = NifUtil.getInt4Byte(ptr, i + OFFSET_FM_FID);
                    // A directory FILEMAP adds a table entry whose parent is the current did. A
                    // file FILEMAP records its offset and, when it is the directory's first file,
                    // sets the first-file index.
                    if ((NifUtil.getInt1Byte(ptr, i + OFFSET_FM_FLAGS) & FM_DIR) != 0)
                    {
                        dirPos = nDirCount++ * 4;
                        cl_dirTable[dirPos++] = id;
                        cl_dirTable[dirPos++] = did;
                        cl_dirTable[dirPos++] = mapPos;
                        cl_dirTable[dirPos++] = -1;
                    }
                    else
                    {
                        if (cl_dirTable[curDir * 4 + 3] < 0)
                            cl_dirTable[curDir * 4 + 3] = nFileCount;
                        cl_fileTable[nFileCount++] = mapPos;
                    }
                    NifUtil.getUnicodeStringN(ptr, i + OFFSET_FM_NAME, new StringBuffer(nameLen), nameLen);
                    mapPos += SizeAddition;
                    break;
                }

                default:
                    asm_int_3(17);
                    break;
            }
        }

        // Ends the last file run and the directory table.
        cl_fileTable[nFileCount++] = -1;
        int end = nDirCount++ * 4;
        cl_dirTable[end] = -1;

        // Build the path of each directory up to the root; the paths are not kept
        int j = 0;
        while (cl_dirTable[j] >= 0)
        {
            int dirId = cl_dirTable[j++];
            int pdid = cl_dirTable[j++];
            int filemap = cl_dirTable[j++];
            int firstFile = cl_dirTable[j++];
            StringBuffer strBuffer = new StringBuffer();
            NifUtil.getUnicodeStringN(cl_filemapTable, filemap + OFFSET_FM_NAME, strBuffer,
                    (NifUtil.getInt1Byte(cl_filemapTable, filemap) & 0xFF));
            StringBuffer strPath = new StringBuffer(strBuffer.toString());
            while (pdid != cl_nRootId)
            {
                int idx;
                for (idx = 0; idx < nDirCount && cl_dirTable[idx * 4] != pdid; idx++) {}
                if (idx >= nDirCount)
                    break;
                pdid = cl_dirTable[idx * 4 + 1];
                int parentMap = cl_dirTable[idx * 4 + 2];
                strBuffer = new StringBuffer();
                NifUtil.getUnicodeStringN(cl_filemapTable, parentMap + OFFSET_FM_NAME, strBuffer,
                        (NifUtil.getInt1Byte(cl_filemapTable, parentMap) & 0xFF));
                strPath.insert( 0, "\\" );
                strPath.insert( 0, strBuffer.toString() );
            }
        }

        NifAppView.m_tree.showConnectPercentage(10);
        syncQueryResults[0] = nDirs;
        return true;
    }

    /**
     * Sends DELETE_FILE with parent pid, file fid and a zero path length; on success pSyncIdx
     * receives the int at reply offset 5.
     */
    int removeFile(int pid, int fid, int syncidx, int [] pSyncIdx)
    {
        int nResult;

        int oldSyncIdx = pSyncIdx[0];
        syncidx +=  m_timeDelta;

        nResult = setRequestSession(DELETE_FILE);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,pid);
        nResult = NifUtil.setInt4Byte(cl_msgBuffer,nResult,fid);
        nResult = NifUtil.setInt2Byte(cl_msgBuffer,nResult,0); // no path
        NifUtil.setInt4Byte(cl_msgBuffer,0,nResult);

        nResult = sendRequestReceiveResponse(cl_msgBuffer);

        if (nResult == NIFCLNT_SUCCESS)
        {
            pSyncIdx[0] = NifUtil.getInt4Byte(cl_msgBuffer,5);
            if (oldSyncIdx == pSyncIdx[0] - 1)
            {
            }
            else
            {
            }
        }
        return nResult;
    }

}
