/*
 * Carries a one-byte error code with a fixed message; messages is indexed by the ERROR_ constants,
 * so the two must stay in the same order. A wrapped store or I/O exception adds its own text after
 * a prefix message and has its stack trace printed when it is wrapped.
 */
package unnamed;

import java.io.IOException;

public final class FileSystemException extends Exception {
    public final byte code;
    
    
    /**
     * The message for code n is messages[n], with one entry for each of the sixteen constants.
     */
    private static final String[] messages;
    public static final byte ERROR_UNKNOWN = 0;
    public static final byte ERROR_UNKNOWN_FILE_SYSTEM = 1;
    public static final byte ERROR_NOT_MOUNTED = 2;
    public static final byte ERROR_EXISTING_FILE_SYSTEM = 3;
    public static final byte ERROR_FULL = 4;
    public static final byte ERROR_CORRUPTED_FILE = 5;
    public static final byte ERROR_BAD_FILE_SYSTEM = 6;
    public static final byte ERROR_BAD_PATH = 7;
    public static final byte ERROR_BAD_NODE_NAME = 8;
    public static final byte ERROR_NO_DIRECTORY = 9;
    public static final byte ERROR_NO_FILE = 10;
    public static final byte ERROR_EXISTING_NODE = 11;
    public static final byte ERROR_DIRECTORY_NOT_EMPTY = 12;
    public static final byte ERROR_DELETE_ROOT = 13;
    public static final byte ERROR_RECORD_STORE = 14;
    public static final byte ERROR_IO = 15;
    
    static  {
        messages = new String[] { "File system error.", "File system not found.", "File system not mounted.", "File system already exists.", "File system is full.", "File system is corrupted.", "Bad file system name.", "Bad path.", "Bad file / directory name.", "Path not found.", "File not found.", "File / directory already exists.", "Path is not empty.", "Can't delete root directory.", "RecordStore related error:", "InputOutput related error:" };
    }
    
    public FileSystemException(int errorCode) {
        // A code outside 0 to 15 gets the generic message at index 0 but is still stored, cut down
        // to a byte.
        super((errorCode >= 0 && errorCode <= 15) ? messages[errorCode] : messages[0]);
        code = (byte) errorCode;
    }
    
    public FileSystemException(RecordStoreException e) {
        super(new StringBuffer().append(messages[14]).append(e.toString()).toString());
        code = ERROR_RECORD_STORE;
        e.printStackTrace();
    }
    
    public FileSystemException(IOException e) {
        super(new StringBuffer().append(messages[15]).append(e.toString()).toString());
        code = ERROR_IO;
        e.printStackTrace();
    }
}
