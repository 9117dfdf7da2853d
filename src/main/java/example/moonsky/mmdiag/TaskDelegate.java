/*
 * Callback through which MainActivity learns that a collection run has finished.
 */
package example.moonsky.mmdiag;

public interface TaskDelegate
{
    void TaskCompletionResult(final String logFilePath);
}
