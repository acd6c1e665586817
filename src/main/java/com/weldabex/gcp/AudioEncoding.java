package com.weldabex.gcp;

/**
 * Audio encoding of a synthesize request; the name is the JSON value.
 */
public enum AudioEncoding {
    /**
     * The name is sent as the audioEncoding value, so renaming a constant changes requests.
     */
    LINEAR16
}
