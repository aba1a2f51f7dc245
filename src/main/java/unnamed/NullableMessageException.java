/*
 * Unchecked exception whose message may be null.
 */
package unnamed;

import org.jetbrains.annotations.Nullable;

public final class NullableMessageException extends RuntimeException {
	public NullableMessageException() {
		super();
	}
	
	public NullableMessageException(@Nullable String message) {
		super(message);
	}
}
