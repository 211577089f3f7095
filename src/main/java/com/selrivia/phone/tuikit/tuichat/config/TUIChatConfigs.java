package com.selrivia.phone.tuikit.tuichat.config;

/**
 * The chat module's settings.
 */
public class TUIChatConfigs {
    private static final TUIChatConfigs CONFIGS = new TUIChatConfigs();
    private final GeneralConfig generalConfig = new GeneralConfig();

    public static TUIChatConfigs getConfigs() {
        return CONFIGS;
    }

    public GeneralConfig getGeneralConfig() {
        return generalConfig;
    }

    /**
     * How messages are sent: no avatar in the pushes, the system's sound, counted as unread and as last message,
     * asking for no read receipts.
     */
    public static class GeneralConfig {
        private String userFaceUrl;
        private boolean showRead;
        private boolean androidPrivateRing;
        private boolean excludedFromUnreadCount;
        private boolean excludedFromLastMessage;

        public String getUserFaceUrl() {
            return userFaceUrl;
        }

        public boolean isAndroidPrivateRing() {
            return androidPrivateRing;
        }

        public boolean isExcludedFromUnreadCount() {
            return excludedFromUnreadCount;
        }

        public boolean isExcludedFromLastMessage() {
            return excludedFromLastMessage;
        }

        public boolean isShowRead() {
            return showRead;
        }
    }
}
