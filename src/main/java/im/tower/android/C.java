package im.tower.android;

/**
 * The app's constants: Microsoft Office mime types and file extensions that
 * the web view can show (JsInterface.couldMimeTypeDisplayInWebView).
 */
public final class C {

    /**
     * Exact mime strings, matched in full. A type that carries parameters, such as a charset
     * suffix, equals none of them.
     */
    public static final String[] MS_OFFICE_MIMES = {
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    };

    /** Extensions with the leading dot, compared case-sensitively. */
    public static final String[] MS_OFFICE_TYPE = {
            ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"
    };

    /**
     * Holds constants only, so it is never instantiated.
     */
    private C() {
    }
}
