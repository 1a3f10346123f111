/*
 * Shares one read-write lock pair across the process: many readers may hold the read lock
 * together, while the write lock is exclusive.
 */
package app.core;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLocks {
  private final ReadWriteLock lockPair = new ReentrantReadWriteLock();
  private final Lock readLock = lockPair.readLock();
  private final Lock writeLock = lockPair.writeLock();

  private static final ReadWriteLocks INSTANCE = new ReadWriteLocks();

  public static ReadWriteLocks getInstance() {
    return INSTANCE;
  }

  /**
   * Each unlock must follow a matching lock on the same thread; otherwise the reentrant lock
   * throws IllegalMonitorStateException.
   */
  public void unlockRead() {
    readLock.unlock();
  }

  public void unlockWrite() {
    writeLock.unlock();
  }

  public void lockRead() {
    readLock.lock();
  }

  public void lockWrite() {
    writeLock.lock();
  }
}
