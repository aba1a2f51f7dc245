/*
 * Checked IOException subtype that adds no fields, constructors or methods.
 */
package unnamed;

import java.io.IOException;

public class NetworkException extends IOException {
}
