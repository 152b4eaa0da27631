/*
 * Copies the code execution timer settings out of the service settings into a new timer-settings
 * message. It falls back to the default message when the settings carry none or when copying
 * throws.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.common.messages.AppProto;
import com.welbezo.common.messages.ParallaxTimerProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallaxManager {
    private static final Logger logger = LoggerFactory.getLogger(ParallaxManager.class);

    /**
     * Any exception from the copy is logged and swallowed, so callers receive a message rather
     * than an exception.
     */
    public static ParallaxTimerProto.PParallaxTimerSettings updateParallaxSettingsSafe(AppProto.PServiceFaceSettings settings) {
        try {
            return updateParallaxSettings(settings);
        } catch (Exception e) {
            logger.error("Error updating settings for code execution timers.", e);
            return ParallaxTimerProto.PParallaxTimerSettings.getDefaultInstance();
        }
    }

    private static ParallaxTimerProto.PParallaxTimerSettings updateParallaxSettings(AppProto.PServiceFaceSettings settings) {
        if (!settings.hasParallaxTimerSettings()) {
            return ParallaxTimerProto.PParallaxTimerSettings.getDefaultInstance();
        }

        ParallaxTimerProto.PParallaxTimerSettings.Builder result = ParallaxTimerProto.PParallaxTimerSettings.newBuilder();

        // Each timer is rebuilt field by field. Only service id, id, timer data and enabled are
        // carried over, so any other field set on the incoming timer is left out of the result.
        for (ParallaxTimerProto.PParallaxTimer parallaxTimer : settings.getParallaxTimerSettings().getParallaxTimersList()) {
            ParallaxTimerProto.PParallaxTimerData parallaxData = parallaxTimer.getParallaxTimerData();

            result.
                    addParallaxTimers(ParallaxTimerProto.PParallaxTimer.newBuilder()
                            .setServiceId(parallaxTimer.getServiceId())
                            .setId(parallaxTimer.getId())
                            .setParallaxTimerData(parallaxData)
                            .setEnabled(parallaxTimer.getEnabled()));
        }

        return result.build();
    }
}
