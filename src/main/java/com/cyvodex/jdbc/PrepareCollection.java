/*
 * Caches prepared statements by integer id and also indexes them by SQL text plus extra parameter
 * info, so a statement can be found again from its text. Each entry is either free or owned by one
 * statement; unownedCnt counts the free ones, and every method that changes ownership adjusts it.
 * One read-write lock guards the map, the text index and the count together: lookups take the read
 * lock and changes take the write lock. writeLock and releaseWriteLock let a caller hold the write
 * lock across several calls.
 */
package com.cyvodex.jdbc;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class PrepareCollection extends HashMap<Integer, IRISConnection.CachedPrepare> {
  final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  /**
   * The key is sqlText followed by additionalParameterInfo.toString(), and the value is the id;
   * put keeps both ids and keys unique.
   */
  HashMap<String, Integer> sqlToId;
  private int unownedCnt = 0;
  private static final long serialVersionUID = 1L;

  PrepareCollection() {
    sqlToId = new HashMap<String, Integer>();
  }

  public void clear() {
    rwl.writeLock().lock();
    try {
      super.clear();
      sqlToId.clear();
      unownedCnt = 0;
    } finally {
      rwl.writeLock().unlock();
    }
  }

  public IRISConnection.CachedPrepare remove(Object key) {
    rwl.writeLock().lock();
    try {
      IRISConnection.CachedPrepare cp = super.get(key);
      if (cp == null)
        return null;
      sqlToId.remove(cp.sqlText + cp.additionalParameterInfo.toString());
      if (cp.ownedBy == null)
        --unownedCnt;
      return super.remove(key);
    } finally {
      rwl.writeLock().unlock();
    }
  }

  public IRISConnection.CachedPrepare get(Object key) {
    rwl.readLock().lock();
    try {
      return super.get(key);
    } finally {
      rwl.readLock().unlock();
    }
  }

  public IRISConnection.CachedPrepare put(Integer key,
      IRISConnection.CachedPrepare value) {
    rwl.writeLock().lock();
    try {
      // Rejects an id that is taken or an SQL key already cached. Every path returns null, since
      // super.put runs only for a new id, so callers must use get to see whether the entry went
      // in.
      if (super.containsKey(key))
        return null;
      String sqlKey = value.sqlText + value.additionalParameterInfo.toString();
      if (sqlToId.containsKey(sqlKey))
        return null;
      sqlToId.put(sqlKey, key);
      if (value.ownedBy == null)
        ++unownedCnt;
      return super.put(key, value);
    } catch (Exception ex) {
      return null;
    } finally {
      rwl.writeLock().unlock();
    }
  }

  IRISConnection.CachedPrepare GetStatement(String key) {
    rwl.readLock().lock();
    try {
      Integer id = sqlToId.get(key);
      return super.get(id);

    } catch (Exception ex) {
      return null;
    } finally {
      rwl.readLock().unlock();
    }
  }

  IRISConnection.CachedPrepare GetStatement(String key, IRISStatement cmd) {
    // Claims a free entry for cmd under the write lock, so two statements cannot both claim it.
    // Returns null when the text is unknown or another statement owns the entry; otherwise
    // refCount rises by one.
    rwl.writeLock().lock();
    try {
      Integer id = sqlToId.get(key);
      IRISConnection.CachedPrepare cp = super.get(id);
      if (cp == null)
        return null;
      if (cp.ownedBy != null) // Already owned by a statement
        return null;
      cp.ownedBy = cmd;
      --unownedCnt;
      ++cp.refCount;
      return cp;
    } catch (Exception ex) {
      return null;
    } finally {
      rwl.writeLock().unlock();
    }
  }

  /**
   * A missing id counts as having no owner.
   */
  boolean noOwner(int id) {
    rwl.readLock().lock();
    try {
      IRISConnection.CachedPrepare cp = super.get(id);
      if (cp == null)
        return true;
      if (cp.ownedBy == null)
        return true;
      return false;
    } catch (Exception ex) {
      return false;
    } finally {
      rwl.readLock().unlock();
    }
  }

  boolean isOwner(int id, IRISStatement cmd) {
    rwl.readLock().lock();
    try {
      IRISConnection.CachedPrepare cp = super.get(id);
      if (cp == null)
        return false;
      if (cmd == cp.ownedBy)
        return true;
      return false;
    } catch (Exception ex) {
      return false;
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Takes ownership only if the entry is free; an entry owned by another statement is left as it
   * is.
   */
  void markAsBeingExecuted(int id, IRISStatement cmd) {
    rwl.writeLock().lock();
    try {
      IRISConnection.CachedPrepare cp = super.get(id);
      if (cp == null)
        return;
      if (null == cp.ownedBy) {
        cp.ownedBy = cmd;
        --unownedCnt;
      }
    } catch (Exception ex) {
    } finally {
      rwl.writeLock().unlock();
    }
  }

  /**
   * Only the current owner can release the entry; calls from any other statement change nothing.
   */
  void markAsNotBeingExecuted(int id, IRISStatement cmd) {
    rwl.writeLock().lock();
    try {
      IRISConnection.CachedPrepare cp = super.get(id);
      if (cp == null)
        return;
      if (cmd == cp.ownedBy) {
        cp.ownedBy = null;
        ++unownedCnt;
      }
    } catch (Exception ex) {
    } finally {
      rwl.writeLock().unlock();
    }
  }

  /**
   * Pairs with writeLock so a caller can hold the write lock across several calls; the same thread
   * must unlock. Being reentrant, the lock still lets that thread use this class's locked
   * methods meanwhile.
   */
  void releaseWriteLock() {
    rwl.writeLock().unlock();
  }

  int getUnownedCount() {
    rwl.readLock().lock();
    try {
      return unownedCnt;
    } finally {
      rwl.readLock().unlock();
    }
  }

  void writeLock() {
    rwl.writeLock().lock();
  }
};
