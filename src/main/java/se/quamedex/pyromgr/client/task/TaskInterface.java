package se.quamedex.pyromgr.client.task;

/**
 * A unit of work with a fixed id, type and data, and a description and progress that may change.
 */
public interface TaskInterface {
	public abstract void addTaskListener(TaskListener listener);

	public abstract void removeTaskListener(TaskListener listener);

	public abstract String getDescription();

	/**
	 * Setting this notifies every TaskListener added to this task.
	 */
	public abstract void setDescription(String desc);

	public abstract Object getData();

	public abstract int getID();

	public abstract int getType();

	/**
	 * @return the current progress of this Task.
	 */
	public abstract double getProgress();

	/**
	 * @param progress
	 *            The progress to set.
	 */
	public abstract void setProgress(double progress);
}
