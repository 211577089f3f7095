package com.selrivia.phone.tuikit.tuichat.config;

/**
 * The chat's settings.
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

    public static class GeneralConfig {

        /** Whether sent messages ask for read receipts; off. */
        private boolean showRead;

        public boolean isShowRead() {
            return showRead;
        }
    }
}
