/**
 * Abstract start and stop hooks for subclasses to implement.
 */
public abstract class Task {

  public abstract void onStart();

  public abstract void onStop();
}
