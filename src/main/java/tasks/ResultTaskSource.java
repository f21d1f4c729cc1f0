package tasks;

/**
 * Completes its {@link #task}; only the first completion counts.
 */
public final class ResultTaskSource {

    public final ResultTask<String> task = new ResultTask<>();

    /**
     * Completes with no exception, so isSuccessful becomes true even for a null result.
     */
    public void setResult(String result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
