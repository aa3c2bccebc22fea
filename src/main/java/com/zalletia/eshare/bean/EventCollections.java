/*
 * Holds event types; FinishActivityEvent carries an int type, and FINISH_DEFAULT is 0.
 */
package com.zalletia.eshare.bean;

public class EventCollections {

    public static class FinishActivityEvent {
        public static final int FINISH_DEFAULT = 0;

        private final int type;

        public FinishActivityEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
