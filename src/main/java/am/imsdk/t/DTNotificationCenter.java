/*
 * Process-wide registry that lets code subscribe to named notifications and broadcast to every
 * subscriber of a name, with delivery on the main thread. Each name maps to a DTObservable that
 * keeps its observers both in java.util.Observable and in its own ordered list. postNotification
 * hands the payload to Observable on the main thread, queuing it on the main handler when called
 * elsewhere and returning at once. postSyncNotification calls each observer's update itself and,
 * off the main thread, blocks the caller until the main thread has run them. The single instance
 * comes from getInstance.
 */
package am.imsdk.t;

import app.context.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 一个通知中心。
 */
public final class DTNotificationCenter {
	
	/**
	 * 单例。
	 */
	private static volatile DTNotificationCenter sSingleton = null;
	
	/**
	 * Raw map from notification name to its DTObservable; the remove paths drop a name once its
	 * observer count falls to zero, so posting to that name then does nothing.
	 */
	private HashMap mMapObservables = new HashMap();
	
	/**
	 * 添加一个观察者。
	 * @param notification: 添加到通知
	 * @param observer: 对应通知的观察者列表
	 */
	public final void addObserver(String notification, Observer observer) {
		// Observable.addObserver throws NullPointerException on null, so a null observer is logged
		// and ignored here instead.
		if (observer == null) {
			DTLog.e("addObserver , observer == null");
			return;
		}
		
		DTObservable observable = (DTObservable) mMapObservables.get(notification);
		if (observable == null) {
			// Created lazily on the first observer for a name.
			observable = new DTObservable();
			mMapObservables.put(notification, observable);
		}
		// Adding the same observer twice leaves one registration, since both Observable and
		// mAryObservers skip duplicates.
		observable.addObserver(observer);
	}
	
	/**
	 * 移除一个观察者。
	 * @param notification: 从这个通知移除
	 * @param observer: 从通知中移除这个观察者
	 */
	public final void removeObserver(String notification, Observer observer) {
		Observable observable = (Observable) mMapObservables.get(notification);
		if (observable != null) {
			observable.deleteObserver(observer);
			if (observable.countObservers() == 0) {
				mMapObservables.remove(notification);
			}
		}
	}
	
	/**
	 * 移除所有观察者。
	 * @param notification: 从这个通知移除
	 */
	public final void removeObservers(String notification) {
		Observable observable = (Observable) mMapObservables.get(notification);
		if (observable != null) {
			// Drops the whole entry; a post already queued on the main handler still holds the old
			// DTObservable and reaches its observers.
			mMapObservables.remove(notification);
		}
	}
	
	/**
	 * 从所有通知中移除这个观察者。
	 * @param observer: 要移除的对象
	 */
	public final void removeObserver(Observer observer) {
		// Uses the iterator's remove so emptied entries can be dropped mid-iteration without a
		// ConcurrentModificationException.
		Iterator iter = mMapObservables.entrySet().iterator(); 
		while (iter.hasNext()) { 
		    Map.Entry entry = (Map.Entry) iter.next(); 
		    DTObservable observable = (DTObservable) entry.getValue();
		    observable.deleteObserver(observer);
		    if (observable.countObservers() == 0) {
		    	iter.remove();
		    }
		}
	}
	
	/**
	 * 发送一个通知。
	 * @param notification: 通知
	 */
	public final void postNotification(String notification) {
		postNotification(notification, null);
	}
	
	/**
	 * 发送一个同步通知。
	 * @param notification: 通知
	 */
	public final void postSyncNotification(String notification) {
		postSyncNotification(notification, null);
	}
	
	/**
	 * 发送一个通知。
	 * @param notification: 通知，o: 这个通知包含的一些信息
	 */
	public final void postNotification(final String notification, final Object o) {
		// DTLog.d has an empty body, so this line logs nothing.
		DTLog.d("post Notification:" + notification);
		final DTObservable observable = (DTObservable) mMapObservables.get(notification);
		if (observable != null) {
			// On the main thread, observers run before this call returns; from any other thread it
			// returns immediately and delivery happens later.
			if (AppContext.isOnMainThread()) {
				observable.post(o);
			} else {
				AppContext.getMainHandler().post(new Runnable() {
					
					@Override
					public void run() {
						observable.post(o);
					}
				});
			}
		}
	}

	/**
	 * 发送一个同步通知。
	 * @param notification: 通知，o: 这个通知包含的一些信息
	 */
	public final void postSyncNotification(final String notification, final Object o) {
		DTLog.d("post Sync Notification:" + notification);
		final DTObservable observable = (DTObservable) mMapObservables.get(notification);
		if (observable != null) {
			if (AppContext.isOnMainThread()) {
				// Calls update directly on a copy of the list in add order, bypassing Observable's
				// changed flag; each observer gets the DTObservable and the payload.
				for (Observer observer : (ArrayList<Observer>) observable.getObservers()) {
					observer.update(observable, o);
				}
			} else {
				// done is a one-element array so the runnable, which can capture only final
				// locals, can still set it.
				final Object syncObject = new Object();
				final boolean[] done = new boolean[1];
				AppContext.getMainHandler().post(new Runnable() {
					
					@Override
					public void run() {
						for (Observer observer : (ArrayList<Observer>) observable.getObservers()) {
							observer.update(observable, o);
						}
				    	synchronized(syncObject) {
				    		done[0] = true;
				    		syncObject.notify();
						}
					}
				});
				// An interrupt ends the wait and the method returns, possibly before the observers
				// have run.
				try {
					synchronized(syncObject) {
						// 主线程可能在开始等待前就已执行完毕
						while (!done[0]) {
							syncObject.wait();
						}
					}
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	/**
	 * 移除消息队列中的所有通知。
	 */
	public final void removeAllCallbacksAndMessages() {
		// A null token removes every pending callback and message on the shared main handler, not
		// only those queued by postNotification.
		AppContext.getMainHandler().removeCallbacksAndMessages(null);
	}
	
	/**
	 * 内部类，Observable的子类。
	 */
	class DTObservable extends Observable {
		
		/**
		 * Second record of the observers, kept for postSyncNotification in the order they were
		 * added; it follows every add and delete of the base list.
		 */
		private ArrayList mAryObservers = new ArrayList();
		
		private DTObservable() {
		}
		
		public void post(Object o) {
			// Observable.notifyObservers does nothing unless the changed flag is set and clears it
			// afterwards, so it is set again on every post.
			setChanged();
			notifyObservers(o);
		}

		@Override
		public void addObserver(Observer observer) {
			// Checked so this list stays free of duplicates, matching Observable, which ignores an
			// observer already present.
			if (!mAryObservers.contains(observer)) {
				mAryObservers.add(observer);
			}
			super.addObserver(observer);
		}

		@Override
		public synchronized void deleteObserver(Observer observer) {
			// Removed from both lists so the synchronous and asynchronous paths see the same
			// observers.
			mAryObservers.remove(observer);
			super.deleteObserver(observer);
		}
		
		/**
		 * Returns a copy, so observers may remove themselves while a post walks the list.
		 */
		public ArrayList getObservers() {
			return new ArrayList(mAryObservers);
		}
	}
	
	private DTNotificationCenter() {
	}
	
	/**
	 * 获取单例。
	 * @return 返回一个DTNotificationCenter实例
	 */
	public static DTNotificationCenter getInstance() {
		// Double-checked locking: the volatile field lets a thread that sees a non-null value also
		// see the constructed instance, and the lock ensures only one thread creates it.
		if (sSingleton == null) {
			synchronized (DTNotificationCenter.class) {
				if (sSingleton == null) {
					sSingleton = new DTNotificationCenter();
				}
			}
		}
		return sSingleton;
	}
}
