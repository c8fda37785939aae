// Stand-in for ando.file.selector.FileSelectCondition (file.core selector module, not served): decides which chosen files are kept.
package ando.file.selector;

import android.net.Uri;

public interface FileSelectCondition {
    boolean accept(IFileType fileType, Uri uri);
}
