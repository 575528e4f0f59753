package com.quasator.videoplayer;

/**
 * Callbacks keyed by video id; handleProcess receives bytes done and total bytes.
 */
public abstract interface DownloadListenner
{
  public abstract void handleException(Exception ex,String vid);

  public abstract void handleProcess(long l1, long l2,String vid);

  public abstract void handleFinish(String vid);

  public abstract void handleStatus(String vid,int status);

  public abstract void handleDelete(String vid);
}
