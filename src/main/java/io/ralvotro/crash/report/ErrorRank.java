package io.ralvotro.crash.report;

/**
 * Written by name as the report's "rank" value, for example "Unhandle".
 */
public enum ErrorRank {
    Unhandle, Critical
}
