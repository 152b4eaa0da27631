/*
 * isAlive reports false once a file named live in the given directory is missing, or once its
 * modification time has not changed for more than 10 seconds, timed from the first call that saw
 * it unchanged.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.io.File;

public final class LiveFileWatcher {

  private final File liveFile;
  private long lastModifiedTime;
  private long staleSince;

  public LiveFileWatcher(String s){
    this.liveFile = new File(s,"live");
    if(!liveFile.exists()){
      return;
    }
    this.lastModifiedTime = this.liveFile.lastModified();
    this.staleSince = 0L;
  }

  public final boolean isAlive() {
    try {
      if(!this.liveFile.exists()) {
        return false;
      }
      long ll = this.liveFile.lastModified();
      if (this.lastModifiedTime == ll) {
        if (this.staleSince == 0L) {
          this.staleSince = System.currentTimeMillis();
        } else if (System.currentTimeMillis() > (this.staleSince + 10000L)) {
          return false;
        }
      } else {
        this.staleSince = 0L;
      }
      this.lastModifiedTime = ll;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return true;
  }
}
