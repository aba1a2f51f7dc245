/*
 * Holds the two results a font family resource can be parsed into. ProviderResult carries a
 * FontRequest for a provider along with a status code, a timeout and a system family name, and
 * FileResult carries only the resource id of a font file. Both implement the empty FontResult
 * marker, so a caller tells them apart by their runtime type.
 */
package unnamed;

import android.provider.FontRequest;

/**
 * What a font family resource describes: a font from a provider, or a font file of the app.
 */
public final class FontFamilyParser {
    public interface FontResult {
    }

    public static final class ProviderResult implements FontResult {
        private final FontRequest request;
        private final int statusCode;
        private final int timeout;
        private final String systemFamily;

        public ProviderResult(FontRequest request, int statusCode, int timeout, String systemFamily) {
            this.request = request;
            this.statusCode = statusCode;
            this.timeout = timeout;
            this.systemFamily = systemFamily;
        }

        public FontRequest getRequest() {
            return request;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getTimeout() {
            return timeout;
        }

        public String getSystemFamily() {
            return systemFamily;
        }
    }

    public static final class FileResult implements FontResult {
        /**
         * Resource id of the font file, exposed as a public final field rather than through a
         * getter as ProviderResult's values are.
         */
        public final int resourceId;

        public FileResult(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
