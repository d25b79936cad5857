/*
 * Callbacks, registered via addTaskHandlerListener, for tasks added to or removed from a handler.
 */
package se.quamedex.pyromgr.client.task;

public interface TaskHandlerListener {
	public abstract void taskAdded(TaskInterface task);

	public abstract void taskRemoved(TaskInterface task);
}
