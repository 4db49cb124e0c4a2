/*
 * Public string fields that Gson reads and writes directly, with null for any left unset.
 */
package tech.welridex.tuner.tuner.model;

/**
 * What the previous version of the app kept, handed to Dart as JSON under these field names.
 */
public class TuningConfig {
    public String custom_tuning;
    public String sort_list;
}
