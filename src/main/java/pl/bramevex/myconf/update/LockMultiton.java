/*
 * Hands out one fair ReentrantReadWriteLock per string id for the whole process, so work on the
 * same database name is coordinated. MakeChangesOnDBAT holds the read lock while extracting
 * images. UpdateCongressAT holds the write lock while replacing the database file.
 */
package pl.bramevex.myconf.update;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockMultiton {
	private LockMultiton(){};
	/**
	 * Stores futures rather than locks, so racing callers for a new id all end up with the single
	 * lock built by whoever registered first.
	 */
	private static final ConcurrentMap<String, Future<ReentrantReadWriteLock>> multitons = 
	                              new ConcurrentHashMap<String, Future<ReentrantReadWriteLock>>();
	                      private static final Callable<ReentrantReadWriteLock> creator =
	                         new Callable<ReentrantReadWriteLock>() {
	                            @Override
								public ReentrantReadWriteLock call() {
	                                 // Fair mode grants the lock in roughly arrival order, so a
	                                 // waiting writer is not starved by a stream of readers.
	                                 return new ReentrantReadWriteLock(true);
	                            }
	                      };
	
	
	/**
	 * Only the thread whose putIfAbsent succeeds runs the task; the others get its future and
	 * block in get until the lock exists. For example, two threads asking for "abc" may both build
	 * a FutureTask, but only one is stored and both return the same lock. If get throws, the fresh
	 * lock made at the start is returned, which is not in the map.
	 */
	public static ReentrantReadWriteLock getInstance(String id) {
	    ReentrantReadWriteLock instance=new ReentrantReadWriteLock(true);
	    try
	    {
	    Future<ReentrantReadWriteLock> valueF = multitons.get(id);     // Quick check
	    if (valueF == null) {                              // May be a new multiton...
	        FutureTask<ReentrantReadWriteLock> task = 
	                                      new FutureTask<ReentrantReadWriteLock>(creator);
	        valueF = multitons.putIfAbsent(id, task);      // Guess not...
	        if (valueF == null) {
	            valueF = task;                             // Put successful
	            task.run();
	        } 
	    }
	    instance = valueF.get();
	    } catch (Exception e) {
			e.printStackTrace();
		}
	    return instance;
	}
}
