// Stand-in for Huawei ML Kit: MessageBuilder, which strings log message parts together.
package com.huawei.hms.mlsdk.net;

public final class MessageBuilder {
    private final StringBuilder text;

    private MessageBuilder(String start) {
        text = new StringBuilder(start);
    }

    public static MessageBuilder start(String start) {
        return new MessageBuilder(start);
    }

    public MessageBuilder append(Object part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
