/*
 * Defines the integer error codes and one shared McraftError per code, and maps a received code
 * back to its McraftError. Each constant links its code to a message and a resolution string
 * resource, except the entries built with -1 ids, whose text comes out empty. getError walks the
 * errors table in order and returns the first entry whose code matches, falling back to
 * COULD_NOT_GET_ERROR when none does. The table must list every constant that getError should
 * find, since lookups never consult the individual fields.
 */
package com.lormebex.creationsharefree.util;

import com.lormebex.creationsharefree.R;

public class McraftErrors {
    /**
     * -1, 0 and 1 are reserved for lookup failure, a generic error and success; specific failures
     * start at 1000, and two special cases sit at 9998 and 9999.
     */
    public static final int MCRAFT_COULD_NOT_GET_ERROR                  = -1;
    public static final int MCRAFT_ERROR                                = 0;
    public static final int MCRAFT_OK                                   = 1;

    /**
     * Codes 1000 to 1019 run in steps of one; a new code should not reuse an existing value,
     * because getError returns only the first matching entry in the errors table.
     */
    public static final int MCRAFT_ERROR_EMAIL_EXISTS                   = 1000;
    public static final int MCRAFT_ERROR_EMAIL_INVALID                  = 1001;
    public static final int MCRAFT_ERROR_NICKNAME_EXISTS                = 1002;
    public static final int MCRAFT_ERROR_NICKNAME_INVALID               = 1003;
    public static final int MCRAFT_ERROR_CANNOT_GET_KEY                 = 1004;
    public static final int MCRAFT_ERROR_INSERT_USER_FAILED             = 1005;
    public static final int MCRAFT_ERROR_USER_NOT_FOUND                 = 1006;
    public static final int MCRAFT_ERROR_USER_UPDATE_FAILED             = 1007;
    public static final int MCRAFT_ERROR_CREATION_NOT_FOUND             = 1008;
    public static final int MCRAFT_ERROR_INVALID_RATING                 = 1009;
    public static final int MCRAFT_ERROR_ALREADY_RATED                  = 1010;
    public static final int MCRAFT_ERROR_INVALID_FUNCTION               = 1011;
    public static final int MCRAFT_ERROR_NO_CREATION_NAME               = 1012;
    public static final int MCRAFT_ERROR_NO_CREATION_DESCRIPTION        = 1013;
    public static final int MCRAFT_ERROR_NO_CREATION_CATEGORY           = 1014;
    public static final int MCRAFT_ERROR_INSERT_CREATION_FAILED         = 1015;
    public static final int MCRAFT_ERROR_INSERT_UPLOAD_QUEUE_FAILED     = 1016;
    public static final int MCRAFT_ERROR_UPLOAD_FILE_MISSING            = 1017;
    public static final int MCRAFT_ERROR_CREATION_NOT_DELETED           = 1018;
    public static final int MCRAFT_ERROR_PERMISSION_DENIED              = 1019;

    /**
     * These two sit at the top of the range, leaving 1020 through 9997 free for further numbered
     * codes.
     */
    public static final int MCRAFT_ERROR_CUSTOM                         = 9998;
    public static final int MCRAFT_ERROR_BAD_USER_KEY                   = 9999;

    /**
     * Returned by getError for an unknown code; with both ids -1 its message and resolution are
     * empty strings, and its code equals MCRAFT_COULD_NOT_GET_ERROR, so getError(-1) also yields
     * it.
     */
    public static final McraftError COULD_NOT_GET_ERROR = new McraftError(
            MCRAFT_COULD_NOT_GET_ERROR,
            -1, -1);

    /**
     * Generic failure with code 0, the only one of the three reserved codes that has text
     * resources.
     */
    public static final McraftError ERROR =
            new McraftError(
                    MCRAFT_ERROR,
                    R.string.ERROR_MESSAGE,
                    R.string.ERROR_RESOLUTION);

    /**
     * Success carries no text: both ids are -1, so getErrorMessage and getErrorResolution return
     * empty strings.
     */
    public static final McraftError OK =
            new McraftError(
                    MCRAFT_OK,
                    -1, -1);

    /**
     * Each constant from here on follows the same pattern: the code plus the ERROR_MESSAGE_ and
     * ERROR_RESOLUTION_ string resources with the same suffix.
     */
    public static final McraftError ERROR_EMAIL_EXISTS =
            new McraftError(
                    MCRAFT_ERROR_EMAIL_EXISTS,
                    R.string.ERROR_MESSAGE_EMAIL_EXISTS,
                    R.string.ERROR_RESOLUTION_EMAIL_EXISTS);

    public static final McraftError ERROR_EMAIL_INVALID =
            new McraftError(
                    MCRAFT_ERROR_EMAIL_INVALID,
                    R.string.ERROR_MESSAGE_EMAIL_INVALID,
                    R.string.ERROR_RESOLUTION_EMAIL_INVALID);

    public static final McraftError ERROR_NICKNAME_EXISTS =
            new McraftError(
                    MCRAFT_ERROR_NICKNAME_EXISTS,
                    R.string.ERROR_MESSAGE_NICKNAME_EXISTS,
                    R.string.ERROR_RESOLUTION_NICKNAME_EXISTS);

    public static final McraftError ERROR_NICKNAME_INVALID =
            new McraftError(
                    MCRAFT_ERROR_NICKNAME_INVALID,
                    R.string.ERROR_MESSAGE_NICKNAME_INVALID,
                    R.string.ERROR_RESOLUTION_NICKNAME_INVALID);

    public static final McraftError ERROR_CANNOT_GET_KEY =
            new McraftError(
                    MCRAFT_ERROR_CANNOT_GET_KEY,
                    R.string.ERROR_MESSAGE_CANNOT_GET_KEY,
                    R.string.ERROR_RESOLUTION_CANNOT_GET_KEY);

    public static final McraftError ERROR_INSERT_USER_FAILED =
            new McraftError(
                    MCRAFT_ERROR_INSERT_USER_FAILED,
                    R.string.ERROR_MESSAGE_INSERT_USER_FAILED,
                    R.string.ERROR_RESOLUTION_INSERT_USER_FAILED);

    public static final McraftError ERROR_USER_NOT_FOUND =
            new McraftError(
                    MCRAFT_ERROR_USER_NOT_FOUND,
                    R.string.ERROR_MESSAGE_USER_NOT_FOUND,
                    R.string.ERROR_RESOLUTION_USER_NOT_FOUND);

    public static final McraftError ERROR_USER_UPDATE_FAILED =
            new McraftError(
                    MCRAFT_ERROR_USER_UPDATE_FAILED,
                    R.string.ERROR_MESSAGE_USER_UPDATE_FAILED,
                    R.string.ERROR_RESOLUTION_USER_UPDATE_FAILED);

    public static final McraftError ERROR_CREATION_NOT_FOUND =
            new McraftError(
                    MCRAFT_ERROR_CREATION_NOT_FOUND,
                    R.string.ERROR_MESSAGE_CREATION_NOT_FOUND,
                    R.string.ERROR_RESOLUTION_CREATION_NOT_FOUND);

    public static final McraftError ERROR_INVALID_RATING =
            new McraftError(
                    MCRAFT_ERROR_INVALID_RATING,
                    R.string.ERROR_MESSAGE_INVALID_RATING,
                    R.string.ERROR_RESOLUTION_INVALID_RATING);

    public static final McraftError ERROR_ALREADY_RATED =
            new McraftError(
                    MCRAFT_ERROR_ALREADY_RATED,
                    R.string.ERROR_MESSAGE_ALREADY_RATED,
                    R.string.ERROR_RESOLUTION_ALREADY_RATED);

    public static final McraftError ERROR_INVALID_FUNCTION =
            new McraftError(
                    MCRAFT_ERROR_INVALID_FUNCTION,
                    R.string.ERROR_MESSAGE_INVALID_FUNCTION,
                    R.string.ERROR_RESOLUTION_INVALID_FUNCTION);

    public static final McraftError ERROR_NO_CREATION_NAME =
            new McraftError(
                    MCRAFT_ERROR_NO_CREATION_NAME,
                    R.string.ERROR_MESSAGE_NO_CREATION_NAME,
                    R.string.ERROR_RESOLUTION_NO_CREATION_NAME);

    public static final McraftError ERROR_NO_CREATION_DESCRIPTION =
            new McraftError(
                    MCRAFT_ERROR_NO_CREATION_DESCRIPTION,
                    R.string.ERROR_MESSAGE_NO_CREATION_DESCRIPTION,
                    R.string.ERROR_RESOLUTION_NO_CREATION_DESCRIPTION);

    public static final McraftError ERROR_NO_CREATION_CATEGORY =
            new McraftError(
                    MCRAFT_ERROR_NO_CREATION_CATEGORY,
                    R.string.ERROR_MESSAGE_NO_CREATION_CATEGORY,
                    R.string.ERROR_RESOLUTION_NO_CREATION_CATEGORY);

    public static final McraftError ERROR_INSERT_CREATION_FAILED =
            new McraftError(
                    MCRAFT_ERROR_INSERT_CREATION_FAILED,
                    R.string.ERROR_MESSAGE_INSERT_CREATION_FAILED,
                    R.string.ERROR_RESOLUTION_INSERT_CREATION_FAILED);

    public static final McraftError ERROR_INSERT_UPLOAD_QUEUE_FAILED =
            new McraftError(
                    MCRAFT_ERROR_INSERT_UPLOAD_QUEUE_FAILED,
                    R.string.ERROR_MESSAGE_INSERT_UPLOAD_QUEUE_FAILED,
                    R.string.ERROR_RESOLUTION_INSERT_UPLOAD_QUEUE_FAILED);

    public static final McraftError ERROR_UPLOAD_FILE_MISSING =
            new McraftError(
                    MCRAFT_ERROR_UPLOAD_FILE_MISSING,
                    R.string.ERROR_MESSAGE_UPLOAD_FILE_MISSING,
                    R.string.ERROR_RESOLUTION_UPLOAD_FILE_MISSING);

    public static final McraftError ERROR_CREATION_NOT_DELETED =
            new McraftError(
                    MCRAFT_ERROR_CREATION_NOT_DELETED,
                    R.string.ERROR_MESSAGE_CREATION_NOT_DELETED,
                    R.string.ERROR_RESOLUTION_CREATION_NOT_DELETED);

    public static final McraftError ERROR_PERMISSION_DENIED =
            new McraftError(
                    MCRAFT_ERROR_PERMISSION_DENIED,
                    R.string.ERROR_MESSAGE_PERMISSION_DENIED,
                    R.string.ERROR_RESOLUTION_PERMISSION_DENIED);


    /**
     * No resources are attached, so getErrorMessage and getErrorResolution on this shared instance
     * give empty strings and it carries only the code.
     */
    public static final McraftError ERROR_CUSTOM =
            new McraftError(
                    MCRAFT_ERROR_CUSTOM,
                    -1,
                    -1);

    public static final McraftError ERROR_BAD_USER_KEY =
            new McraftError(
                    MCRAFT_ERROR_BAD_USER_KEY,
                    R.string.ERROR_MESSAGE_BAD_USER_KEY,
                    R.string.ERROR_RESOLUTION_BAD_USER_KEY);

    /**
     * Lookup table for getError, searched front to back; a constant left out of it cannot be
     * reached by code, and an earlier entry with the same code would shadow a later one. Its order
     * follows the code values, but nothing depends on that order besides which duplicate wins.
     */
    public static final McraftError[] errors = {
            COULD_NOT_GET_ERROR,
            ERROR,
            OK,
            ERROR_EMAIL_EXISTS,
            ERROR_EMAIL_INVALID,
            ERROR_NICKNAME_EXISTS,
            ERROR_NICKNAME_INVALID,
            ERROR_CANNOT_GET_KEY,
            ERROR_INSERT_USER_FAILED,
            ERROR_USER_NOT_FOUND,
            ERROR_USER_UPDATE_FAILED,
            ERROR_CREATION_NOT_FOUND,
            ERROR_INVALID_RATING,
            ERROR_ALREADY_RATED,
            ERROR_INVALID_FUNCTION,
            ERROR_NO_CREATION_NAME,
            ERROR_NO_CREATION_DESCRIPTION,
            ERROR_NO_CREATION_CATEGORY,
            ERROR_INSERT_CREATION_FAILED,
            ERROR_INSERT_UPLOAD_QUEUE_FAILED,
            ERROR_UPLOAD_FILE_MISSING,
            ERROR_CREATION_NOT_DELETED,
            ERROR_PERMISSION_DENIED,
            ERROR_CUSTOM,
            ERROR_BAD_USER_KEY
    };

    /**
     * Linear search over the 25 entries. Example: getError(1009) checks COULD_NOT_GET_ERROR,
     * ERROR, OK and the next nine entries, then returns ERROR_INVALID_RATING at index 12;
     * getError(1020) matches nothing and returns COULD_NOT_GET_ERROR.
     */
    public static McraftError getError(int errCode){
        for (McraftError err : errors){
            // isErrorCode compares with ==, so the match is exact; negative or zero codes are
            // looked up like any other.
            if (err.isErrorCode(errCode))
                return err;
        }
        // Reached only when no entry matched; the caller gets an entry with code -1 rather than
        // null, so results can be used without a null check.
        return COULD_NOT_GET_ERROR;
    }
}
