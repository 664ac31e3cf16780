/*
 * Receives project lifecycle events, each identified by the project's ObjectKey. Every method has
 * an empty default, so implementers override only the events they need.
 */
package egr.eai.project;

import egr.generic.ObjectKey;

public interface IProjectListener
{
	public default void projectLoaded(ObjectKey projectKey) {}
	public default void projectSaved(ObjectKey projectKey) {}
	public default void projectClosed(ObjectKey projectKey) {}
	public default void projectStateChanged(ObjectKey projectKey) {}
	public default void projectNameChanged(ObjectKey projectKey) {}
	public default void aboutToCloseProject(ObjectKey projectKey) {}
	public default void aboutToSaveProject(ObjectKey projectKey) {}
}
