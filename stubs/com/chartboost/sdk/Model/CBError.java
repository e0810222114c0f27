package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's error types: only the impression errors that the ad stand-in
 * reports.
 */
public class CBError {
    public enum CBImpressionError {
        SESSION_NOT_STARTED,
        NO_AD_FOUND
    }
}
