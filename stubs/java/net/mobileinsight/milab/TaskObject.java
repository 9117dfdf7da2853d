// Stand-in for the host app's task description: what a task hands the host.
package net.mobileinsight.milab;

/**
 * Not Parcelable here, though AIDL can pass the host's TaskObject only as one.
 */
public class TaskObject
{
    private String taskName;
    private String taskDescription;
    private String pathOutputFolder;
    private String pluginNameMI;

    public String getTaskName() { return taskName; }

    public void setTaskName(String taskName) { this.taskName = taskName; }

    public String getTaskDescription() { return taskDescription; }

    public void setTaskDescription(String taskDescription) { this.taskDescription = taskDescription; }

    public String getPathOutputFolder() { return pathOutputFolder; }

    public void setPathOutputFolder(String pathOutputFolder) { this.pathOutputFolder = pathOutputFolder; }

    public String getPluginNameMI() { return pluginNameMI; }

    public void setPluginNameMI(String pluginNameMI) { this.pluginNameMI = pluginNameMI; }
}
