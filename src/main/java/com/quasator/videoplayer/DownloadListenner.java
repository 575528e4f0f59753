package com.quasator.videoplayer;

/**
 * Callbacks keyed by video id; handleProcess receives bytes downloaded and total bytes.
 */
public interface DownloadListenner
{
  void handleException(Exception ex,String vid);

  void handleProcess(long downloaded, long total,String vid);

  void handleFinish(String vid);

  void handleStatus(String vid,int status);

  void handleDelete(String vid);
}
