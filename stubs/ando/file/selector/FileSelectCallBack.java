// Stand-in for ando.file.selector.FileSelectCallBack (file.core selector module, not served): receives the selection result.
package ando.file.selector;

import java.util.List;

public interface FileSelectCallBack {
    void onSuccess(List<FileSelectResult> results);

    void onError(Throwable e);
}
