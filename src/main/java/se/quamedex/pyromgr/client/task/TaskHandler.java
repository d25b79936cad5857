/*
 * Keeps one shared list of tasks, each with a type, an id, optional data, a description and a
 * progress value, and tells registered listeners when tasks are added or removed. Callers reach
 * the handler through getInstance. add returns any task already holding the same id rather than
 * creating another, and delete removes a task found by id or given as an object. The task list is
 * guarded by locking on itself, and each listener list stays locked while its callbacks run.
 */
package se.quamedex.pyromgr.client.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class TaskHandler implements TaskHandlerInterface {
	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static TaskHandler sInstance = null;
	private ArrayList mTaskList = new ArrayList(20);
	private LinkedList mListeners;

	/**
	 * Protected, so instances come from getInstance or from subclasses.
	 */
	protected TaskHandler() {
	}

	public static TaskHandler getInstance() {
		if (sInstance == null) {
			sInstance = new TaskHandler();
		}

		return sInstance;
	}

	public TaskInterface add(Object owner, int type, int id) {
		return add(owner, type, id, null);
	}

	/**
	 * If a task with this id already exists, it is returned and no listener is notified; for
	 * example, calling add(o, 1, 7) twice yields the same Task and fires taskAdded once.
	 */
	public TaskInterface add(Object owner, int type, int id, Object data) {
		TaskInterface task = get(owner, id);
		if (task != null) {
			return task;
		}

		final Task newTask = new Task(type, id, data);
		synchronized (mTaskList) {
			mTaskList.add(newTask);
		}

		// Listeners are called after the task-list lock is released, so a listener may call get or
		// size without holding that lock.
		if (mListeners != null) {
			synchronized (mListeners) {
				Iterator iterator = mListeners.iterator();

				while (iterator.hasNext()) {
					TaskHandlerListener listener = (TaskHandlerListener) iterator.next();
					listener.taskAdded(newTask);
				}
			}
		}

		return newTask;
	}

	public void addTaskHandlerListener(TaskHandlerListener listener) {
		// Created lazily; removeTaskHandlerListener sets it back to null after the last listener
		// leaves.
		if (mListeners == null) {
			mListeners = new LinkedList();
		}

		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	/**
	 * Scans the whole list in order and returns the first task whose id matches, or null. getAt
	 * and size take the same lock again, which Java's reentrant monitors allow.
	 */
	public TaskInterface get(Object owner, int id) {
		TaskInterface current;
		synchronized (mTaskList) {
			for (int i = 0, size = size(owner); i < size; i++) {
				current = getAt(owner, i);

				if (current.getID() == id) {
					return current;
				}
			}
		}

		return null;
	}

	public TaskInterface getAt(int pos) {
		return getAt(null, pos);
	}

	/**
	 * An out-of-range pos makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public TaskInterface getAt(Object owner, int pos) {
		Task task;

		synchronized (mTaskList) {
			task = (Task) mTaskList.get(pos);
		}

		return task;
	}

	public TaskInterface delete(Object owner, int id) {
		return delete(owner, get(owner, id));
	}

	/**
	 * Task does not override equals, so remove matches by identity. taskRemoved fires, and the
	 * task is returned, only if it was actually in the list.
	 */
	public TaskInterface delete(Object owner, TaskInterface task) {
		if (task == null) {
			return null;
		}

		boolean removed = false;

		synchronized (mTaskList) {
			removed = mTaskList.remove(task);
		}

		if (removed && (mListeners != null)) {
			synchronized (mListeners) {
				Iterator iterator = mListeners.iterator();

				while (iterator.hasNext()) {
					TaskHandlerListener listener = (TaskHandlerListener) iterator.next();
					listener.taskRemoved(task);
				}
			}
		}

		return removed ? task : null;
	}

	public void removeTaskHandlerListener(TaskHandlerListener listener) {
		if (mListeners != null) {
			synchronized (mListeners) {
				mListeners.remove(listener);

				// Resetting to null lets add and delete skip notification entirely when nobody is
				// listening.
				if (mListeners.size() == 0) {
					mListeners = null;
				}
			}
		}
	}

	public int size() {
		return size(null);
	}

	public int size(Object owner) {
		synchronized (mTaskList) {
			return mTaskList.size();
		}
	}

	class Task implements TaskInterface {
		/**
		 * Never empty: setDescription replaces null or "" with a single space.
		 */
		private String mDescription = " ";
		/**
		 * Stays -1 until setProgress is first called.
		 */
		private double mProgress = -1;
		private int mID = -1;
		private int mType = -1;
		private Object mData = null;

		private LinkedList mMyListeners;

		public Task() {
			this(-1, -1);
		}

		public Task(int type, int id) {
			this(type, id, null);
		}

		public Task(int type, int id, Object data) {
			mType = type;
			mID = id;
			mData = data;
			mMyListeners = new LinkedList();
		}

		public void addTaskListener(TaskListener listener) {
			synchronized (mMyListeners) {
				if (!mMyListeners.contains(listener)) {
					mMyListeners.add(listener);
				}
			}
		}

		public void removeTaskListener(TaskListener listener) {
			synchronized (mMyListeners) {
				mMyListeners.remove(listener);
			}
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String desc) {
			mDescription = (desc != null) && (desc.length() > 0) ? desc : " ";

			synchronized (mMyListeners) {
				Iterator iterator = mMyListeners.iterator();

				while (iterator.hasNext()) {
					TaskListener listener = (TaskListener) iterator.next();
					if (listener != null) {
						listener.taskDescChanged(this);
					}
				}
			}
		}

		public double getProgress() {
			return mProgress;
		}

		public void setProgress(double progress) {
			// Stored without a range check, and listeners are notified even when the value is
			// unchanged.
			mProgress = progress;

			synchronized (mMyListeners) {
				Iterator iterator = mMyListeners.iterator();

				while (iterator.hasNext()) {
					TaskListener listener = (TaskListener) iterator.next();
					if (listener != null) {
						listener.taskProgressChanged(this);
					}
				}
			}
		}

		public Object getData() {
			return mData;
		}

		public int getID() {
			return mID;
		}

		public int getType() {
			return mType;
		}
	}
}
