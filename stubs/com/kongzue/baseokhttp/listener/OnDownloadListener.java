// Stand-in for com.kongzue.baseokhttp.listener.OnDownloadListener (BaseOkHttp, not served): download progress and outcome.
package com.kongzue.baseokhttp.listener;

import java.io.File;

public interface OnDownloadListener {
    void onDownloadSuccess(File file);

    void onDownloading(int progress);

    void onDownloadFailed(Exception e);
}
