// Stand-in for the profiling service's message catalogue: each message with its code.
package com.valmeto.profiling.services.util.exception;

public enum IdpMsg {
    MAPPING_GENERATION_STARTED("IDP_1001", "Mapping generation started."),
    MAPPING_GENERATION_COMPLETED("IDP_1002", "Mapping generation completed."),
    TIME_MAPPING_GENERATION("IDP_1003", "Time taken for mapping generation: "),
    MAPPING_GENERATION_FOR_PROFILE_EXPORT("IDP_1004", "Generating the mapping for a profile export."),
    FILTER_CONDITION("IDP_1005", "Filter condition: "),
    FILTER_LIVE_DRILLDOWN("IDP_1006", "Filter condition of the live drill-down: "),
    DATABASE_UNSUPPORTED("IDP_1007", "Sampling is not supported for this database.");

    private final Message message;

    IdpMsg(String code, String text) {
        this.message = new Message(code, text);
    }

    public Message getInfaMessage() {
        return message;
    }

    /** a message text with its code */
    public static final class Message {
        private final String code;
        private final String text;

        Message(String code, String text) {
            this.code = code;
            this.text = text;
        }

        public String getMessageWithCode() {
            return code + ": " + text;
        }
    }
}
