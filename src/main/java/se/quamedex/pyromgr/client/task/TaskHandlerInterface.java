package se.quamedex.pyromgr.client.task;

/**
 * Every method takes a group argument, and ids are looked up by the integer task value.
 */
public interface TaskHandlerInterface {
	public abstract TaskInterface add(Object group, int type, int task);

	public abstract TaskInterface add(Object group, int type, int task, Object data);

	public abstract void addTaskHandlerListener(TaskHandlerListener listener);

	/**
	 * Returns the task identified by id
	 * 
	 * @param group
	 * @param task
	 * @return the TaskInterface object identified by <task>, or null if non-existent
	 */
	public abstract TaskInterface get(Object group, int task);

	public abstract TaskInterface getAt(int idx);

	public abstract TaskInterface getAt(Object group, int idx);

	/**
	 * Returns the removed task, or null if no task had this id.
	 */
	public abstract TaskInterface delete(Object group, int task);

	/**
	 * Returns task if it was removed, or null if it was null or not held.
	 */
	public abstract TaskInterface delete(Object group, TaskInterface task);

	public abstract void removeTaskHandlerListener(TaskHandlerListener listener);

	public abstract int size();

	public abstract int size(Object group);
}
