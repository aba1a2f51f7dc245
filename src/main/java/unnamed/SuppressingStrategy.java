/*
 * Attaches a secondary exception to a primary one with addSuppressed, after null checks on both
 * arguments.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

public class SuppressingStrategy extends BaseStrategy {

  @Override
  public void suppress(@NotNull Throwable cause, @NotNull Throwable exception) {
    Intrinsics.checkNotNullParameter(cause, "cause");
    Intrinsics.checkNotNullParameter(exception, "exception");
    cause.addSuppressed(exception);
  }
}
