package ch.hin.hinac2.ui;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.utils.I18NUtil;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkMigrationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SdkMigrationHelper.class);

    private SdkMigrationHelper() {
    }

    /**
     * Tells the person that sign-in uses the legacy identities again, after the environment left
     * the migrated mode.
     */
    public static void rollbackMigration() {
        LOGGER.info("Migration rolled back: sign-in uses the legacy identities again");
        new AlertBuilder(null, I18NUtil.loadStrings(ServiceLocator.instance().getConfiguration().getConfig()),
                Alert.AlertType.INFORMATION)
                .titles("migration.rollback.title", null)
                .message("migration.rollback.message")
                .show();
    }
}
