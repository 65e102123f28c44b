/*
 * Holds the change listener given to setOnFileChangedListener; each call replaces the earlier one,
 * and null is accepted.
 */
package gr.dorbeno.sfa.utils.files;

import java.io.File;

public class DirectoryWatcher {
    private OnFileChangedListener mListener;

    public void setDir(File dir) {
    }

    public void setOnFileChangedListener(OnFileChangedListener listener) {
        this.mListener = listener;
    }

    public void start(){
    }

    public interface OnFileChangedListener{}
}
