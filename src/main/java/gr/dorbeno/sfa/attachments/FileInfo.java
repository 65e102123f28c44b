package gr.dorbeno.sfa.attachments;

/**
 * A file written for an attachment: its size in bytes and its absolute path.
 */
class FileInfo {
    private final long mSize;
    private final String mPath;

    FileInfo(long size, String path) {
        mSize = size;
        mPath = path;
    }

    long getSize() {
        return mSize;
    }

    String getPath() {
        return mPath;
    }
}
