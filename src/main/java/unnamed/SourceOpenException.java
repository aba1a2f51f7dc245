/*
 * An IOException subclass with no added state, created only through its default constructor.
 */
package unnamed;

import java.io.IOException;

public class SourceOpenException extends IOException {
}
