package com.weldabex.gcp;

/**
 * SSML voice gender of a voice.
 */
public enum VoiceGender {
    SSML_VOICE_GENDER_UNSPECIFIED,

    MALE,

    FEMALE,

    NEUTRAL,

    /** Used when a string matches none of the other values. */
    NONE;

    /**
     * Exact, case-sensitive match on the constant name; null throws NullPointerException.
     */
    public static VoiceGender fromString(String s) {
        if (s.compareTo(SSML_VOICE_GENDER_UNSPECIFIED.toString()) == 0)
            return SSML_VOICE_GENDER_UNSPECIFIED;
        if (s.compareTo(MALE.toString()) == 0)
            return MALE;
        if (s.compareTo(FEMALE.toString()) == 0)
            return FEMALE;
        if (s.compareTo(NEUTRAL.toString()) == 0)
            return NEUTRAL;
        // Unknown strings map to NONE instead of throwing.
        return NONE;
    }
}
