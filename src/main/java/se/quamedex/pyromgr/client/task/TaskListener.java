/*
 * Callbacks, registered on a task via addTaskListener, for its description or progress changing.
 */
package se.quamedex.pyromgr.client.task;

public interface TaskListener {
	public abstract void taskDescChanged(TaskInterface task);

	public abstract void taskProgressChanged(TaskInterface task);
}
