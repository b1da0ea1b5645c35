package fr.daldetro.exception;

/**
 * Keys identifying information stored within report data.
 */
public class ExceptionConstants {

    /** ANDROID_VERSION builds entry key */
    public static final String ANDROID_VERSION = "ANDROID_VERSION";
    /** APPLICATION_VERSION builds entry key */
    public static final String APPLICATION_VERSION = "APPLICATION_VERSION";
    /** PHONE_MODEL builds entry key */
    public static final String PHONE_MODEL = "PHONE_MODEL";
    /** APPLICATION_PACKAGE builds entry key */
    public static final String APPLICATION_PACKAGE = "APPLICATION_PACKAGE";
    /** APPLICATION_STACKTRACE builds entry key */
    public static final String APPLICATION_STACKTRACE = "APPLICATION_STACKTRACE";
    /** SECURITY_TOKEN builds entry key */
    public static final String SECURITY_TOKEN = "SECURITY_TOKEN";
    /** ADDITIONAL_DATA builds entry key */
    public static final String ADDITIONAL_DATA = "ADDITIONAL_DATA";

}
