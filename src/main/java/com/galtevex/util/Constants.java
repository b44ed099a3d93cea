package com.galtevex.util;

public class Constants {

    /**
     * Outcome of a restore: nothing to do, a failure, a wrong password, a restore into the current
     * vault folder, or a merge into the folder of another name.
     */
    public enum MergeStatus {
        DO_NOTHING,
        ERROR,
        PASSWORD_ERROR,
        DIRECT_DOWNLOAD,
        MERGE_DOWNLOADING
    }
}
